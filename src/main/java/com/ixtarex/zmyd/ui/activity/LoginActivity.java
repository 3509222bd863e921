/*
 * Logs a user in with phone number and password, then chains requests. The login reply is parsed
 * into userSid, which is kept in a field because the user-info callback and the push alias retry
 * both read it later. After user info arrives, the session, token and start image value are saved,
 * a JPush alias equal to the user id is set through aliasHandler, and MainActivity replaces this
 * screen. Setting the alias is retried every minute while JPush reports code 6002.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.bean.UserSidBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.Set;

/**
 * A login screen that offers login via phone number/password.
 */
public class LoginActivity extends BaseHeadActivity implements View.OnClickListener{

	private EditText phoneInput;
	private EditText passwordInput;
	private Button loginButton;
	private TextView registerText;
	private TextView findPasswordText;
	
	/**
	 * Set in LoginCallback before the user-info request is issued, so UserInfoCallback and
	 * aliasCallback can read user_id from it.
	 */
	private UserSidBean userSid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		setHeadTitle("登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bindViews();
		initViews();
	}

	private void initViews() {
		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
		findPasswordText.setOnClickListener(this);
	}

	private void bindViews() {
		phoneInput = (EditText) findViewById(R.id.phone);
		passwordInput = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.login);
		registerText = (TextView) findViewById(R.id.register);
		findPasswordText = (TextView) findViewById(R.id.findpassword);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			startActivity(new Intent(context, RegisterActivity.class));
			break;
		case R.id.findpassword:
			startActivity(new Intent(context,FindPassWordActivity.class));
			break;
		case R.id.login:
			attemptLogin();
			break;
		}
	}
	
	private void attemptLogin() {
		// Checks run in the order phone empty, phone format, password empty, and only the first
		// failure is toasted and focused; an empty phone with an empty password reports just the
		// phone.
		boolean cancel = false;
		View focusView = null;

		String phone = phoneInput.getText().toString();
		String password = passwordInput.getText().toString();

		if (TextUtils.isEmpty(phone)) {
			cancel = true;
			focusView = phoneInput;
			ToastUtils.showToast(R.string.error_phone_is_empty,context);
		} else if (!TextFormatUtils.isMobileNumber(phone)) {
			cancel = true;
			focusView = phoneInput;
			ToastUtils.showToast(R.string.error_phone_is_error,context);
		} else if (TextUtils.isEmpty(password)) {
			cancel = true;
			focusView = passwordInput;
			ToastUtils.showToast(R.string.error_password_is_empty,context);
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			ApiRequests.login(context, phone, password, new LoginCallback(context));
		}
	}
	class LoginCallback extends ApiResponseHandler{

		public LoginCallback(Context context) {
			super(context);
			withLoading("正在登录中,请稍候...");
		}
		
		@Override
		public void onInfoString(String responseString) {
			super.onInfoString(responseString);
			userSid = new Gson().fromJson(responseString, UserSidBean.class);
			LogUtil.logError(userSid.toString());
			// User info is requested only after a login reply has been parsed, which keeps userSid
			// set before UserInfoCallback needs it.
			ApiRequests.fetchUserInfo(LoginActivity.this, new UserInfoCallback(LoginActivity.this));
		}
		
	}
	
	class UserInfoCallback extends ApiResponseHandler{

		public UserInfoCallback(Context context) {
			super(context);
			withLoading("正在加载个人资料,请稍候...");
		}
		
		@Override
		public void onInfoString(String responseString) {
			super.onInfoString(responseString);
			UserInfoBean userInfo = new Gson().fromJson(responseString, UserInfoBean.class);
			SessionCache.saveUserInfo(userInfo);
			// The alias goes through the handler as message 100, the same path the retry uses.
			aliasHandler.sendMessage(aliasHandler.
					obtainMessage(100, userSid.user_id));
			SessionCache.saveUserSid(userSid);
			SharedPrefsHelper.putString("TOK",userSid.tok);
			SharedPrefsHelper.putString("hello_img",userSid.ad_start);
			// The session is fully saved before MainActivity starts, and finish removes the login
			// screen from the back stack.
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
	}
	
//----------------------------推送--------------------------------------
	
	private final TagAliasCallback aliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				Log.e("PUSH","SUCCESS");
				SharedPrefsHelper.putBoolean("alias_sucess",true);
				break;
			// Code 6002 queues the same message 100 again after 1000 × 60 ms = 60 s; any other
			// nonzero code is dropped without a retry.
			case 6002:
				Log.e("PUSH","FAILE");
				aliasHandler.sendMessageDelayed(aliasHandler.
						obtainMessage(100, userSid.user_id), 1000*60);
				break;

			default:

				break;
			}
		}
	};

	private final Handler aliasHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 100:
				Log.e("PUSH", "Set alias in handler." + (String)msg.obj);
				// Tags are passed as null, so only the alias is given, and the result returns to
				// aliasCallback.
				JPushInterface.setAliasAndTags(LoginActivity.this, (String) msg.obj, null, aliasCallback);
				break;
			default:
				Log.e("PUSH", "Unhandled msg - " + msg.what);
			}
		}
	};
	
}
