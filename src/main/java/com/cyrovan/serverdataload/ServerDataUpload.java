/*
 * Uploads a record list to the server in chunks and reports the ids of the uploaded records
 * through a listener. uploadFitness first asks the server for the chunk size with
 * get_max_upload_count. uploadFitnessPart then sends one chunk per request and calls itself from
 * the reply handler until the chunk flagged isfinish 1 succeeds or any chunk fails. count,
 * maxCount, isfinish and idlist are shared across these calls, so the steps must run strictly one
 * after another. uploadBody instead sends uploadParam in a single request.
 */
package com.cyrovan.serverdataload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataUpload {
    private JSONObject uploadParam;
    private OnUploadListener onUploadListener;
    private ServerDataLoad sdl;
    private int maxCount = 500; // 上传条数的上限
    private int count = 0; // 循环条件，上传一次count+1
    private int isfinish = 1; // 是否传送完毕
    private int length = 0; // 上传数据列表的长度

    private List<String> idlist = new ArrayList<String>(); // 上传成功id的集合，用来回调
    private String tid;
    private String vid;
    private String uid; // 用户id
    private String server = "";
    private String order = "";

    public interface OnUploadListener {
        public void beforeUpload();

        public void onUpload(List<String> idlist, int syncKey);

        public void afterUpload(int error_code, JSONObject body);
    }

    public ServerDataUpload(Context context) {
        sdl = new ServerDataLoad(context);
    }

    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }

    public void setUploadParam(JSONObject uploadParam) {
        this.uploadParam = uploadParam;
    }

    public void setUploadParam(String server, String order, JSONObject uploadParam) {
    	this.server = server;
        this.order = order;
        this.uploadParam = uploadParam;
    }

    public void uploadFitness() {
        onUploadListener.beforeUpload();
        try {
            tid = uploadParam.getString("tid");
            vid = uploadParam.getString("vid");
            uid = uploadParam.getString("uid");
            // uploadParam must hold tid, vid, uid and datalist; a missing key is only printed, and
            // the earlier value stays in place.
            length = uploadParam.getJSONArray("datalist").length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int error_code, JSONObject body) throws Exception {
                if (error_code == 200) {
                    maxCount = body.getInt("maxcount");
                }
                // Chunking starts whatever the reply code, so a failed size query keeps the
                // current maxCount.
                uploadFitnessPart();
            }
        });
        JSONObject getMaxParam = new JSONObject();
        try {
            getMaxParam.put("tid", tid);
            getMaxParam.put("vid", vid);
            getMaxParam.put("uid", uid);
            getMaxParam.put("data_type", "fitness");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sdl.sendOrderThread(server.equals("")? sdl.SERVER_URL
                + sdl.IPSVR_URL_GPS : server, "get_max_upload_count", getMaxParam);
    }

    private void uploadFitnessPart() {
        final List<String> ids = new ArrayList<String>(); // 暂时存一次上传的数据id，在请求成功时添加到总id中
        JSONObject param = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Copies uploadParam by reparsing its text, so replacing datalist and adding isfinish
            // never change the full list that later chunks read from.
            param = new JSONObject(uploadParam.toString());

            // With length 1200 and maxCount 500, the chunks cover indices 0-499 and 500-999 with
            // isfinish 0, then 1000-1199 with isfinish 1. With length exactly 1000, the third
            // request carries an empty datalist. With length 0, the first request is already the
            // final, empty one.
            if ((count + 1) * maxCount <= length) {
                isfinish = 0;
            } else {
                isfinish = 1;
            }

            for (int i = count * maxCount; i < (count + 1) * maxCount && i < length; i++) {
                jsonArray.put(uploadParam.getJSONArray("datalist").getJSONObject(i));
                ids.add(uploadParam.getJSONArray("datalist").getJSONObject(i).getString("id"));
            }

            param.put("isfinish", isfinish);
            param.put("datalist", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int error_code, JSONObject body) throws Exception {
                if (error_code == 200) {
                    idlist.addAll(ids); // 每次成功将这次上传成功的id添加到总列表

                    // isfinish is read when the reply arrives; no other chunk is sent in the
                    // meantime, so it still holds the value this chunk was built with.
                    if (isfinish == 0) {
                        // 分段上传，没有上传完
                        count++;
                        uploadFitnessPart();
                    } else {
                        // 已完成上传，返回结果
                        String sync_key = body.getString("sync_key");
                        // Only the reply to the final chunk is parsed for sync_key. Its piece
                        // after the first underscore, for example 7 from "k_7", is passed along
                        // with all accumulated ids.
                        onUploadListener.onUpload(idlist,
                                Integer.parseInt(sync_key.split("_")[1]));
                        onUploadListener.afterUpload(error_code, body);
                    }
                } else {
                    // A non-200 reply on any chunk ends the sequence: onUpload is not called and
                    // the remaining chunks are not sent.
                    onUploadListener.afterUpload(error_code, body);
                }
            }
        });
        sdl.sendOrderThread(server.equals("")? sdl.SERVER_URL
                + sdl.IPSVR_URL_GPS : server, order.equals("")? "upload_fitness" : order, param);
    }

    public void uploadBody() {
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int error_code, JSONObject body) throws Exception {
                if (error_code == 200) {
                    String sync_key = body.getString("sync_key");
                    onUploadListener.onUpload(idlist,
                            Integer.parseInt(sync_key.split("_")[1]));
                }
                // Called for every reply, including the loader's -1 failure reply; when the code
                // is 200 it comes after onUpload.
                onUploadListener.afterUpload(error_code, body);
            }
        });
        sdl.sendOrderThread(server.equals("")? sdl.SERVER_URL
                + sdl.IPSVR_URL_GPS : server, order.equals("")? "upload_bodyfunction" : order, uploadParam);
    }
}
