/*
 * Fetches record lists from the server and hands them to a listener the caller supplies. Each
 * download method installs a one-shot reply handler on its own ServerDataLoad, then sends the
 * order on a background thread, and the reply comes back through that loader's Handler. Only a
 * reply with code 200 reaches onDownload, and afterDownload follows only when onDownload returns
 * true, receiving the number taken from sync_key. The listener must be set before either download
 * method is called.
 */
package com.cyrovan.serverdataload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDataDownload {
    private JSONObject downloadParam;
    private OnDownloadListener onDownloadListener;
    private ServerDataLoad sdl;
    /**
     * An empty server or order makes each download fall back to the loader's default URL and to
     * its own default order name.
     */
    private String server = "";
    private String order = "";
    
    public interface OnDownloadListener {
        public void beforeDownload();
        public boolean onDownload(JSONArray jsonArray);
        public void afterDownload(int syncKey);
    }
    
    public ServerDataDownload(Context context) {
        sdl = new ServerDataLoad(context);
    }
    
    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    /**
     * Leaves any server and order set earlier in place.
     */
    public void setDownloadParam(JSONObject downloadParam) {
        this.downloadParam = downloadParam;
    }
    
    public void setDownloadParam(String server, String order, JSONObject downloadParam) {
    	this.server = server;
        this.order = order;
        this.downloadParam = downloadParam;
    }

    public void downloadFitness() {
        onDownloadListener.beforeDownload();
        
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int error_code, JSONObject body) throws Exception {
                if(error_code == 200) {
                    JSONArray jsonArray = body.getJSONArray("datalist");
                    // For a sync_key of "ab_42" this yields 42. A key without an underscore, or
                    // with a non-numeric second piece, throws, and the loader's Handler only
                    // prints that, so no listener method runs.
                    int syncKey = Integer.parseInt(body.getString("sync_key").split("_")[1]);
                    if(onDownloadListener.onDownload(jsonArray))
                        onDownloadListener.afterDownload(syncKey);
                }
            }
        });
        sdl.sendOrderThread(server.equals("")? sdl.SERVER_URL + sdl.IPSVR_URL_GPS : server, order.equals("")? "download_fitness2" : order, downloadParam);
    }

    public void downloadBody() {
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int error_code, JSONObject body) throws Exception {
                if(error_code == 200) {
                    JSONArray jsonArray = body.getJSONArray("datalist");
                    int syncKey = Integer.parseInt(body.getString("sync_key").split("_")[1]);
                    if(onDownloadListener.onDownload(jsonArray))
                        onDownloadListener.afterDownload(syncKey);
                }
            }
        });
        sdl.sendOrderThread(server.equals("")? sdl.SERVER_URL + sdl.IPSVR_URL_GPS : server, order.equals("")? "download_bodyfunction2" : order, downloadParam);
    }
}
