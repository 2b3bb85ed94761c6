package com.cyrovan.serverdataload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerDataUploadTest {

    @Test
    public void syncedRowsReachTheDataCentreInChunksAndTheSyncKeyComesBack() throws Exception {
        ServerStandIn.start();
        ServerStandIn.reset();
        ServerStandIn.setMaxUploadCount(2);
        ServerStandIn.Account ann = ServerStandIn.addAccount("ann@example.com", "secret1");
        // the upload parameters as SyncDataActivity.upload builds them
        JSONObject jo = new JSONObject().put("tid", ServerStandIn.login("ann@example.com"))
                .put("vid", "000010001002").put("uid", ann.uid).put("did", "unknown imei1700000000000")
                .put("timezone", "+0000").put("data_type", "fitness");
        JSONArray ja = new JSONArray();
        for (int i = 0; i < 5; i++) {
            ja.put(new JSONObject().put("id", "").put("mac_id", "C1A2B3C4D5E6").put("timezone", "+0000")
                    .put("datetime", "2024-05-01T10:0" + i + ":00").put("timestamp", (1714557600 + 60 * i) + "")
                    .put("step", 100 + i).put("calories", 5).put("heartrate", 0).put("distance", 70).put("mode", 0));
        }
        jo.put("datalist", ja);

        final List<String> ids = new ArrayList<String>();
        final int[] result = {0, 0}; // error code of afterUpload, sync key of onUpload
        ServerDataUpload upload = new ServerDataUpload(RuntimeEnvironment.getApplication());
        upload.setOnUploadListener(new ServerDataUpload.OnUploadListener() {
            public void beforeUpload() {
            }

            public void onUpload(List<String> idlist, int syncKey) {
                ids.addAll(idlist);
                result[1] = syncKey;
            }

            public void afterUpload(int error_code, JSONObject body) {
                result[0] = error_code;
            }
        });
        upload.setUploadParam(jo);
        upload.uploadFitness();
        for (long end = System.currentTimeMillis() + 10000; result[0] == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(200, result[0]);
        assertEquals(1, result[1]);
        assertEquals(5, ids.size());
        assertEquals(5, ann.fitness.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(100 + i, ann.fitness.get(i).getInt("step"));
            assertEquals("2024-05-01T10:0" + i + ":00", ann.fitness.get(i).getString("datetime"));
        }
    }
}
