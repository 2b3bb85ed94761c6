/*
 * create(), setUrl and setManual configure a check. check() then runs an UpdateChecker on a new
 * thread, with this object as its ICheckAgent for setInfo or setError. Both callbacks post to
 * mHandler, so the dialog and toasts are built on the main thread even when the checker calls from
 * its worker thread. setInfo compares the JSON versionCode with the installed app's versionCode.
 * Any exception while parsing, looking up the version or building the dialog becomes error 2006.
 */
package ezy.boost.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.R;

import org.json.JSONObject;

/**
 * Checks the app-update info at a URL off the main thread. The info is the JSON object
 * {"versionCode", "versionName", "url", "updateContent"}; a versionCode above the app's own is
 * offered in a dialog whose positive button opens the url. A manual check that finds nothing newer
 * says so; errors are shown as a toast.
 */
public class UpdateManager implements ICheckAgent {

    private final Context mContext;
    /**
     * Bound to the main looper so callbacks arriving on the worker thread can touch the UI.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUrl;
    /**
     * When true, a check that finds no newer version shows a toast; when false, it stays silent.
     */
    private boolean mManual;

    private UpdateManager(Context context) {
        mContext = context;
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }

    public UpdateManager setUrl(String url) {
        mUrl = url;
        return this;
    }

    public UpdateManager setManual(boolean manual) {
        mManual = manual;
        return this;
    }

    public void check() {
        final IUpdateChecker checker = new UpdateChecker(mContext);
        // A new thread on every call keeps the network fetch off the main thread, where Android
        // does not allow network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checker.check(UpdateManager.this, mUrl);
            }
        }).start();
    }

    @Override
    public void setInfo(final String info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(info);
                    // The running app's own versionCode. E.g. a JSON versionCode of 12 against an
                    // installed 11 offers the update; 11 or lower does not.
                    int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    if (json.getInt("versionCode") > current) {
                        final String url = json.getString("url");
                        // AlertDialog needs a window token, so mContext must be an Activity for
                        // this dialog to show.
                        new AlertDialog.Builder(mContext)
                                .setTitle(mContext.getString(R.string.update_new_version, json.getString("versionName")))
                                .setMessage(json.optString("updateContent"))
                                .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, null)
                                .show();
                    } else if (mManual) {
                        Toast.makeText(mContext, R.string.update_latest, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Malformed JSON, a missing versionCode, versionName or url, or a failed
                    // package lookup all land here.
                    showError(new UpdateError(mContext, 2006));
                }
            }
        });
    }

    @Override
    public void setError(final UpdateError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showError(error);
            }
        });
    }

    private void showError(UpdateError error) {
        // The message is the localized text whenever the UpdateError was built with a context.
        Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
