/*
 * Lets a user request a password reset by account name. The submit button posts a JSON request on
 * a background thread and passes the numeric result to a main-thread Handler. The Handler either
 * confirms success and closes the screen, marks the name field when the account is unknown, or
 * shows a generic error.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the member server to reset the password of an account and mail the new one, then returns
 * to login.
 */
public class ForgetPwdActivity extends Activity {

	private EditText etName;
	private Thread resetThread;

	/**
	 * Created together with the activity, so it runs on the main thread. The message's what field
	 * carries the server's error_code, or -1 on any failure.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 200) {
				Toast.makeText(ForgetPwdActivity.this, R.string.app_reset_password_sent, Toast.LENGTH_LONG).show();
				finish();
			} else if (msg.what == 41001) {
				etName.setError(getString(R.string.app_reset_password_no_account));
			} else {
				Toast.makeText(ForgetPwdActivity.this, R.string.app_login_error_499, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_pwd);
		etName = (EditText) findViewById(R.id.etName);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.llSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = etName.getText().toString().trim();
				if (username.length() == 0) {
					etName.setError(getString(R.string.app_login_username_missed));
					return;
				}
				// A tap while a request is still running is ignored, so at most one reset thread
				// runs at a time.
				if (resetThread != null && resetThread.isAlive())
					return;
				resetThread = new Thread() {
					@Override
					public void run() {
						handler.sendEmptyMessage(resetPassword(username));
					}
				};
				resetThread.start();
			}
		});
	}

	/**
	 * Any exception ends as -1, which the handler reports as the generic error. This covers
	 * network failures, unparsable JSON, and an error_code that is missing, not a JSON string or
	 * not numeric.
	 */
	private int resetPassword(String username) {
		try {
			HttpPost httpPost = new HttpPost("http://api.server.example:8081/ronaldo-member");
			JSONObject param = new JSONObject();
			param.put("action_cmd", "forget_password");
			// seq_id is the current time in milliseconds.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");
			JSONObject body = new JSONObject();
			// The name is URL-encoded as UTF-8 before it goes into the JSON body.
			body.put("username", URLEncoder.encode(username, "utf-8"));
			param.put("body", body);
			httpPost.setEntity(new StringEntity(param.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			return Integer.valueOf((String) json.get("error_code"));
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
