package com.sollavel.FileChooser;

/**
 * FileChooser for the second file of a two-file update: extra "filterFileExtension2", result
 * "fileSelected2".
 */
public class FileChooser2 extends FileChooser {

    /**
     * Distinct keys let one screen tell the two picks apart.
     */
    @Override
    protected String extensionsExtra() {
        return "filterFileExtension2";
    }

    @Override
    protected String resultExtra() {
        return "fileSelected2";
    }
}
