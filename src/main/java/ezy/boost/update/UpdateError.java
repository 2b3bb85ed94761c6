package ezy.boost.update;

import android.content.Context;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * A failed update check: 2004 network error, 2005 HTTP status other than 200, 2006 unreadable
 * update info. The message is the user's text when a context is given.
 */
public class UpdateError extends Throwable {

    public final int code;

    public UpdateError(Context context, int code) {
        // Any code other than 2004 or 2005 gets the unreadable-info text. Without a context, the
        // message is plain text carrying the code.
        super(context == null ? "update check error " + code
                : context.getString(code == 2004 ? R.string.update_error_network
                        : code == 2005 ? R.string.update_error_http : R.string.update_error_info));
        this.code = code;
    }
}
