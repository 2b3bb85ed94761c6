/*
 * Browses folders starting at the external storage root. show() rebuilds two parallel lists, the
 * File objects in entries and their row labels, so a clicked row's position picks the matching
 * File. Folders are always listed; files are listed only when their name ends with one of the
 * extensions from the launching intent. Clicking a folder re-lists the screen in place, and
 * clicking a file finishes with RESULT_OK and the file's absolute path. Subclasses change only the
 * extra names, through extensionsExtra() and resultExtra().
 */
package com.sollavel.FileChooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband.OtaSollavelStartUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files with the accepted extensions (extra "filterFileExtension") of
 * the external storage; a folder opens, a file is returned as its absolute path ("fileSelected").
 */
public class FileChooser extends ListActivity {

    /**
     * Its index matches the adapter position of each row, and it is cleared on every show().
     */
    private final List<File> entries = new ArrayList<File>();
    private List<String> extensions;

    /**
     * Overridden by FileChooser2 so the same screen reads a second filter extra.
     */
    protected String extensionsExtra() {
        return "filterFileExtension";
    }

    protected String resultExtra() {
        return "fileSelected";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OtaSollavelStartUpdate.fileChoosing = true;
        extensions = getIntent().getStringArrayListExtra(extensionsExtra());
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        entries.clear();
        List<String> names = new ArrayList<String>();
        // A ".." row leads to the parent folder. It is left out at the filesystem root, where
        // getParentFile() is null.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles() returns null for a folder it cannot read, so such a folder shows only the
        // ".." row.
        File[] files = folder.listFiles();
        if (files != null) {
            // File sorts lexicographically by path, which orders a folder's entries by name.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || accepted(f.getName())) {
                    entries.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        setTitle(folder.getPath());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepted(String name) {
        for (String extension : extensions) {
            // Plain suffix match, e.g. the extension ".bin" accepts "fw.bin".
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            show(f);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(resultExtra(), f.getAbsolutePath()));
            finish();
        }
    }
}
