/*
 * Validates the form on the UI thread, then posts a JSON register request from a background thread
 * and turns the server's numeric error_code into a Handler message. Its what field selects a
 * toast, a field error or finishing the screen. The thread and the Handler meet only through that
 * message, so every view change happens on the thread that built the Handler.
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
 * Creates an account on the member server with an e-mail and a password, then returns to login.
 */
public class RegisterActivity extends Activity {

	private EditText etName, etPassword, etPassword2, etNickname;
	/**
	 * Kept so that a second tap while a request is still running is ignored instead of starting
	 * another post.
	 */
	private Thread registerThread;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; any code other than 200, 41005 or 41006, including the -1 from a failed request, ends
	 * in the generic error toast.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			int error_code = msg.what;
			if (error_code == 200) {
				Toast.makeText(RegisterActivity.this, R.string.app_register_success, Toast.LENGTH_SHORT).show();
				finish();
			} else if (error_code == 41005) {
				Toast.makeText(RegisterActivity.this, R.string.app_register_error_exists, Toast.LENGTH_SHORT).show();
			} else if (error_code == 41006) {
				etName.setError(getString(R.string.app_login_username_format_invalid));
			} else {
				Toast.makeText(RegisterActivity.this, R.string.app_login_error_499, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		etName = (EditText) findViewById(R.id.etName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword2 = (EditText) findViewById(R.id.etPassword2);
		etNickname = (EditText) findViewById(R.id.etNickname);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.llRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});
	}

	private void attemptRegister() {
		final String username = etName.getText().toString().trim();
		final String password = etPassword.getText().toString();
		final String nickname = etNickname.getText().toString().trim();
		if (username.length() == 0) {
			etName.setError(getString(R.string.app_login_username_missed));
			return;
		}
		// The bounds, 6 to 16 characters inclusive, are also passed into the message format so the
		// shown text matches the check; the password is not trimmed, so spaces count.
		if (password.length() < 6 || password.length() > 16) {
			etPassword.setError(String.format(getString(R.string.app_login_password_len_invalid), 6, 16));
			return;
		}
		if (!password.equals(etPassword2.getText().toString())) {
			etPassword2.setError(getString(R.string.app_change_password_error_new_pwd_unmatch));
			return;
		}
		// Reached only after validation passes, so from this screen at most one request is in
		// flight.
		if (registerThread != null && registerThread.isAlive())
			return;
		registerThread = new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(register(username, password, nickname));
			}
		};
		registerThread.start();
	}

	private int register(String username, String password, String nickname) {
		try {
			HttpPost httpPost = new HttpPost("http://api.server.example:8081/ronaldo-member");
			JSONObject param = new JSONObject();
			param.put("action_cmd", "register");
			// The current time in milliseconds serves as the request's sequence id.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");
			JSONObject body = new JSONObject();
			// Username and nickname are URL-encoded as UTF-8 inside the JSON, while the password
			// is sent only as the digest from SysUtils.calcPasswordMd5.
			body.put("username", URLEncoder.encode(username, "utf-8"));
			body.put("pwd", SysUtils.calcPasswordMd5(password));
			body.put("nickname", URLEncoder.encode(nickname, "utf-8"));
			body.put("vid", SysUtils.getVID());
			param.put("body", body);
			httpPost.setEntity(new StringEntity(param.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			// error_code must arrive as a JSON string; a number, a missing key or unparsable text
			// throws and is reported as -1.
			return Integer.valueOf((String) json.get("error_code"));
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
