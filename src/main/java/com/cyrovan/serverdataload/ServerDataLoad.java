/*
 * Sends one JSON order to an HTTP endpoint and delivers the parsed reply to a single listener.
 * sendOrderThread checks connectivity, runs sendOrder on a new thread, and posts the raw text and
 * the order name in a Message to handlerOrderData, whose callback parses it and calls the
 * listener. The listener is one field, read when the reply is handled, so a caller sets it just
 * before each send and keeps one request in flight per instance. No network, a failed request and
 * a bad reply all end in one attempt to call the listener.
 */
package com.cyrovan.serverdataload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerDataLoad {
    public final String SERVER_URL = "http://api.datasync.example:8081/";
    private final String IPSVR_VERSION = "1.0";
    public final String IPSVR_URL = "ronaldo-ipsvr";
    public final String IPSVR_URL_MEMBER = "ronaldo-member";
    public final String IPSVR_URL_GEAR = "ronaldo-gearcenter";
    public final String IPSVR_URL_GPS = "ronaldo-dc";

    private Context context;
    private onSendOrderListener listener;
    private String TAG = "ServerDataLoad";
    /**
     * Static, so setLog turns request and reply logging on or off for every instance at once.
     */
    private static boolean bLog = true;

    public interface onSendOrderListener {
        public void onSendOrderSuccess(int error_code, JSONObject body) throws Exception;
    }

    public void setOnSendOrderListener(onSendOrderListener listener) {
        this.listener = listener;
    }

    public ServerDataLoad(Context context) {
        this.context = context;
    }

    public static void setLog(boolean bLog) {
        ServerDataLoad.bLog = bLog;
    }

    /**
     * Returns true only when an active network exists and reports the CONNECTED state; a missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public void sendOrderThread(final String server, final String order, final JSONObject body) {
        if (!isNetworkAvailable(context)) {
            // With no network, a message of the same shape is posted with an empty result, so the
            // Handler's parse fails and the listener receives code -1 and an empty body.
            Bundle failBundle = new Bundle();
            failBundle.putString("result", "");
            failBundle.putString("order", order);
            Message failMsg = new Message();
            failMsg.setData(failBundle);
            handlerOrderData.sendMessage(failMsg);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String result = sendOrder(server, order, body);
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                bundle.putString("order", order);
                Message msg = new Message();
                msg.setData(bundle);
                handlerOrderData.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Built without an explicit Looper, so replies are handled on the thread that created this
     * ServerDataLoad, which must have a Looper; the worker thread never calls the listener
     * directly.
     */
    private Handler handlerOrderData = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            String order = msg.getData().getString("order");
            boolean notified = false;
            try {
                JSONObject mainJson = new JSONObject(result);
                int error_code_head = mainJson.getInt("error_code");
                int error_code_body = mainJson.getInt("error_code");
                JSONObject bodyJson = mainJson.getJSONObject("body");
                if (bLog) {
                    Log.w(TAG, order + " code: " + error_code_head);
                    Log.i(TAG, order + " body: " + bodyJson.toString());
                }
                // Set before the callback, so an exception thrown by the listener itself is only
                // printed and does not trigger a second, failure callback.
                notified = true;
                listener.onSendOrderSuccess(error_code_body, bodyJson);
            } catch (Exception e) {
                e.printStackTrace();
                if (!notified) {
                    try {
                        // Reached for an empty result, invalid JSON, or a missing error_code or
                        // body key.
                        listener.onSendOrderSuccess(-1, new JSONObject());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return true;
        }
    });

    private String sendOrder(String server, String order, JSONObject jb) {
        String result = "";
        HttpPost httpPost = new HttpPost(server);
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("action_cmd", order);
            // The current time in milliseconds, as text, serves as the request's sequence id.
            jsonObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonObject.put("version", IPSVR_VERSION);
            jsonObject.put("body", jb);
            if (bLog) {
                Log.w(TAG, order + " start");
                Log.i(TAG, order + " request: " + jsonObject.toString());
            }
            httpPost.setEntity(new StringEntity(jsonObject.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            result = EntityUtils.toString(httpEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
