/*
 * Fetches a URL on a background thread and writes the response body to a file path, then
 * broadcasts success or error to this app's own package. doInBackground returns true only when the
 * server answered HTTP 200 and the stream was copied to its end. Any exception becomes false.
 * onPostExecute runs on the main thread with that result and picks the broadcast action from it.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a firmware file and tells the result by the broadcast
 * smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS or ..._ERROR.
 */
public class DownloadFile extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "DownloadFile";
    private Context context;
    private String url;
    private String file;

    public DownloadFile(Context context, String url, String file)
    {
        this.context = context;
        this.url = url;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as failure; the finally block still disconnects.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return false;
            }
            InputStream is = con.getInputStream();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            // Copies the body in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream.
            while ((len = is.read(buffer)) != -1)
            {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            return true;
        }
        catch (Exception e)
        {
            // An exception from connecting, reading or writing the file ends up here and yields
            // false, so the error broadcast follows.
            Log.e(TAG, "download " + url + " failed", e);
            return false;
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        Intent intent = new Intent(success ? "smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
            : "smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        // Limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
