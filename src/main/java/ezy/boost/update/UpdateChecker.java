/*
 * Fetches update information over HTTP and hands the result to an ICheckAgent. A 200 response
 * gives the body text, any other status gives an UpdateError with code 2005, and an IOException
 * gives code 2004. Without post data the request is a GET; with post data the bytes are sent as a
 * POST labeled form-encoded.
 */
package ezy.boost.update;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker implements IUpdateChecker {

    final byte[] mPostData;
	private Context	context;

    public UpdateChecker(Context context) {
        this.context	= context;
        mPostData		= null;
    }

    /**
     * Leaves context null, so any UpdateError built in check gets a null Context.
     */
    public UpdateChecker(byte[] data) {
        mPostData = data;
    }
    
    @Override
    public void check(ICheckAgent agent, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setRequestProperty("Accept", "application/json");
            if(mPostData == null){
                conn.setRequestMethod("GET");
                conn.connect();
            }else{
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", Integer.toString(mPostData.length));
                conn.getOutputStream().write(mPostData);
            }
            if (conn.getResponseCode() == 200) {
                agent.setInfo(UpdateUtil.readString(conn.getInputStream()));
            } else {
                agent.setError(new UpdateError(context, 2005));
            }
        } catch (IOException e) {
            e.printStackTrace();
            agent.setError(new UpdateError(context, 2004));
        } finally {
            // The disconnect runs on success and failure alike, as soon as a connection object
            // exists.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
