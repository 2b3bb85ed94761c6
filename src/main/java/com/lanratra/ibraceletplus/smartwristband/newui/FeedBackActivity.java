/*
 * Collects a feedback message and an e-mail-style contact, checks them on the UI thread, then
 * posts them with phone and bracelet details as JSON from a background thread and reports the
 * reply through a Handler. onClick runs its checks in a fixed order (content, contact, pattern,
 * network), shows a toast for the first that fails, and only when all pass starts feedBackRunnable
 * and shows progressDialog. The runnable calls feedBack, which returns the raw response text, or
 * "" if any step throws, and hands it to feedbackHandler. The handler dismisses the dialog, parses
 * error_code, and on 200 offers a dialog whose OK closes the screen.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener{

	private EditText et_content,et_contact;
	private ProgressDialog progressDialog;
	private LinearLayout llsubmit;
	/**
	 * Default passed to the running-data lookup in getdeviceVersion, so it is what comes back when
	 * no firmware entry is stored for the bracelet.
	 */
	private String deviceVersion = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		// Created once here and shared by onClick, which shows it, and feedbackHandler, which
		// dismisses it.
		progressDialog = new ProgressDialog(FeedBackActivity.this);
		
		et_content = (EditText) findViewById(R.id.et_content);
		et_contact = (EditText) findViewById(R.id.et_contact);
		llsubmit = (LinearLayout) findViewById(R.id.llsubmit);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.this.finish();
            }
        });
		
		llsubmit.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the submit row is routed here; the back row has its own listener.
		if(v.getId() == R.id.llsubmit){
			String content = et_content.getText().toString();
			String contact = et_contact.getText().toString();
			if(content.length() > 0){
				if(contact.length() > 0){
					// contact must look like an e-mail address
					if(contact.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")){
						if(SysUtils.isNetworkConnected(FeedBackActivity.this)){
							// The reply is delivered through feedbackHandler on the main thread,
							// so it cannot be handled before this click handler returns; show and
							// setMessage therefore run before dismiss.
							new Thread(feedBackRunnable).start();
							progressDialog.show();
							progressDialog.setMessage(getResources().getString(R.string.setting_feedback_submiting));
						}else{
							Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.app_network_error_not_available),Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.setting_feedback_contact_tip_error),Toast.LENGTH_SHORT).show();
					}
			    }else{
			    	Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.setting_feedback_contact_tip),Toast.LENGTH_SHORT).show();
			    }
			}else{
				Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.setting_feedback_content_tip),Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	Runnable feedBackRunnable = new Runnable() {
		        @Override
		        public void run() {
		            // The fields are read again on the worker thread, so the values sent are the
		            // ones present when the thread runs.
		            String result = feedBack(et_content.getText().toString(),et_contact.getText().toString());
					Message msg = new Message();
					Bundle data = new Bundle();
					// The "result" key must match the one read in handleMessage.
					data.putString("result", result);
					msg.setData(data);
					feedbackHandler.sendMessage(msg);
		        }
		    };

	/**
	 * Created with no looper argument while the activity is constructed, so messages are handled
	 * on the main thread.
	 */
	Handler feedbackHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i("mytest", "feedback result :" + result);
			progressDialog.dismiss();
			try {
				// A failed request yields "", which makes this constructor throw JSONException;
				// the catch below then leaves the user with only the dismissed dialog.
				JSONObject jsonobj = new JSONObject(result);
				// error_code is cast to String, so the reply must carry it as a quoted number such
				// as "200".
				int status_code = Integer.valueOf((String) jsonobj.get("error_code"));
				// The finishing check keeps a dialog from being built for an activity that is
				// closing.
				if(status_code == 200 && !FeedBackActivity.this.isFinishing()){
					new AlertDialog.Builder(FeedBackActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(R.string.setting_feedback_submit_success)
					.setPositiveButton(getResources().getString(R.string.action_ok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FeedBackActivity.this.finish();
						}
					})
					.setNegativeButton(getResources().getString(R.string.action_cancel),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		};
	};
	
	private String feedBack(String problem,String contact){
		// Stays "" if building the request or the HTTP call throws.
		String result = "";
		HttpPost httppost = new HttpPost("http://api.feedback-server.example:8081/ronaldo-member");
		JSONObject root_jsonobj = new JSONObject();
		
		try {
			root_jsonobj.put("action_cmd", "feedback");
			// Current time in milliseconds, as a string, used as the sequence id.
			root_jsonobj.put("seq_id", String.valueOf(System.currentTimeMillis()));
			root_jsonobj.put("version",SysUtils.getApiVersion());
			root_jsonobj.put("source", "origin");
			
			JSONObject jsonobj = new JSONObject();
			// The user id comes from the running-data key "passport", with "" when none is stored.
			jsonobj.put("tid", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"passport", ""));
			jsonobj.put("vid", SysUtils.getVID());
			jsonobj.put("feedback",problem);
			jsonobj.put("from",contact);
			jsonobj.put("phone_id",SysUtils.getPhoneId(FeedBackActivity.this));
			jsonobj.put("phone_name", String.format("%1$s %2$s", android.os.Build.MANUFACTURER, android.os.Build.MODEL));
			jsonobj.put("phone_os", String.format("%1$s %2$s", "Android", android.os.Build.VERSION.RELEASE));
			jsonobj.put("phone_type", android.os.Build.MODEL);
			jsonobj.put("app_version",SysUtils.getAppVersion(FeedBackActivity.this));
			jsonobj.put("app_lang",getResources().getString(R.string.app_lang));
			TelephonyManager telephony = ((TelephonyManager)FeedBackActivity.this.getSystemService(Context.TELEPHONY_SERVICE));
			// SIM country code in upper case, e.g. "us" becomes "US".
			String country = telephony.getSimCountryIso().toUpperCase();
			jsonobj.put("nation_code",SysUtils.get_nation_code(FeedBackActivity.this));
			jsonobj.put("nation", country);
			
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
			// The stored name is sent only when a device address is stored; otherwise "".
			jsonobj.put("device_name",bleDeviceItem.getBleDeviceAddress() != null ? bleDeviceItem.getBleDeviceName() : "");
			
			// The stored firmware hex string is turned into text and sliced by position: for a
			// decoded "ABCDEFGHIJKL", device_version is chars 8 to 11 ("IJKL") and
			// device_productcode is chars 4 to 7 ("EFGH"); shorter strings are sent whole.
			String deviceVersionStr = SysUtils.hexStr2Str(getdeviceVersion());
			if(null != deviceVersionStr && deviceVersionStr.length()>=12){
				jsonobj.put("device_version", deviceVersionStr.substring(8, 12));
			}else{
				jsonobj.put("device_version", deviceVersionStr);
			}
			if(null != deviceVersionStr && deviceVersionStr.length()>=8){
				jsonobj.put("device_productcode", deviceVersionStr.substring(4, 8));//productcode
			}else {
				jsonobj.put("device_productcode", deviceVersionStr);
			}
			root_jsonobj.put("body", jsonobj);
			
			Log.i("mytest", "feedback request:" + root_jsonobj.toString());
			StringEntity se;
			// The JSON text is sent as the body in UTF-8.
			se = new StringEntity(root_jsonobj.toString(), HTTP.UTF_8);
			httppost.setEntity(se);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse;
			httpResponse = httpclient.execute(httppost);
			// The body is read whatever the HTTP status; only the error_code inside it is checked
			// later.
			result = EntityUtils.toString(httpResponse.getEntity());
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The lookup key is "device_fw_" plus the stored address without colons, e.g.
	 * "AA:BB:CC:DD:EE:FF" gives "device_fw_AABBCCDDEEFF"; with no address the key is just
	 * "device_fw_".
	 */
	private String getdeviceVersion(){
		BleDeviceItem bled = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String address = "";
		if(null != bled.getBleDeviceAddress()){
			address = bled.getBleDeviceAddress().replaceAll(":", "");
		}
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"device_fw_"+address, deviceVersion);
	}
	
}
