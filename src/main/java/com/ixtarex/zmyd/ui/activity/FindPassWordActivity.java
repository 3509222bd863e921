/*
 * Lets a user reset a password by phone number. The send-code button checks the phone number and
 * requests a code, and the submit button checks all four fields before asking the server for the
 * reset. A reply to the code request reaches startHandler through SendCodeCallback, which locks
 * the send button and starts CountdownTask on a background thread. That thread posts one message
 * per second to countdownHandler, which lowers the shared countdown field on the main thread and
 * re-enables the button at zero. A reply to the reset shows a dialog whose only way out closes the
 * screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

public class FindPassWordActivity extends BaseHeadActivity implements
		View.OnClickListener {

	private EditText phoneInput;//手机号码
	private EditText codeInput;//验证码
	private EditText passwordInput;//新密码
	private EditText repeatPasswordInput;//重复密码

	private Button sendCodeButton;//发送验证码按钮
	private Button submitButton;//提交按钮

	private String phone;//手机号码
	private String verifyCode;//验证码
	private String password;//新密码
	private String repeatPassword;//重复密码

	/**
	 * Shared across threads: CountdownTask reads it as its loop condition, countdownHandler
	 * decrements it on the main thread, and startHandler puts it back to 90 before each new
	 * countdown.
	 */
	private int countdown = 90;//发送验证码后得90秒间隔
	/**
	 * Set by submitReset together with errorView, which holds the first invalid input so it can
	 * take focus; errorView is only read while this flag is true.
	 */
	private boolean hasError = false;
	private View errorView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		initViews();
		setHeadTitle("重置密码", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
	}

	/**
	 * Both password fields stop typing past 16 characters and mask what is typed; both buttons
	 * send their clicks to this activity's onClick.
	 */
	private void initViews() {
		phoneInput = (EditText) findViewById(R.id.et_find_phone);
		codeInput = (EditText) findViewById(R.id.et_find_verification_code);
		passwordInput = (EditText) findViewById(R.id.et_find_password);
		passwordInput
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						16) });
		passwordInput
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		repeatPasswordInput = (EditText) findViewById(R.id.et_find_repassword);
		repeatPasswordInput
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						16) });
		repeatPasswordInput
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

		sendCodeButton = (Button) findViewById(R.id.btn_find_verification_code);
		sendCodeButton.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.btn_find);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_find_verification_code:
			sendVerificationCode();//发送验证码
			break;
		case R.id.btn_find:
			submitReset();//重置密码
			break;
		}
	}

	/**
	 * Stores the trimmed phone in the shared phone field; the request is only sent for a non-empty
	 * number that passes TextFormatUtils.isMobileNumber, and a toast names whichever check failed.
	 */
	private void sendVerificationCode() {
		phone = phoneInput.getText().toString().trim();
		if (!"".equals(phone)) {
			if (TextFormatUtils.isMobileNumber(phone)) {//判断手机号码合法性
				// 发送验证码
				ApiRequests.requestVerificationCode(context, phone, 2,
						new SendCodeCallback(context));
			} else {
				ToastUtils.showToast("手机号码有误，请检查", this);
			}
		} else {
			ToastUtils.showToast("请输入手机号码", this);
		}
	}

	/**
	 * Checks run in a fixed order (phone, password, password length, code, repeat password,
	 * match), so only the first failure is shown and focused. For example, an empty code together
	 * with a 5-character password reports the length problem, because that check comes first. Here
	 * the phone is only checked for being empty, not for its format.
	 */
	private void submitReset() {
		hasError = false;
		phone = phoneInput.getText().toString().trim();
		verifyCode = codeInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		repeatPassword = repeatPasswordInput.getText().toString().trim();

		if (TextUtils.isEmpty(phone)) {
			errorView = phoneInput;
			hasError = true;
			ToastUtils.showToast("请输入手机号码", this);
		} else if (TextUtils.isEmpty(password)) {
			errorView = passwordInput;
			hasError = true;
			ToastUtils.showToast("请输入密码", this);
		} else if (password.length() < 6 || password.length() > 16) {
			errorView = passwordInput;
			hasError = true;
			ToastUtils.showToast("密码长度不符合要求", this);
		} else if (TextUtils.isEmpty(verifyCode)) {
			errorView = codeInput;
			hasError = true;
			ToastUtils.showToast("请输入验证码", this);
		} else if (TextUtils.isEmpty(repeatPassword)) {
			errorView = repeatPasswordInput;
			hasError = true;
			ToastUtils.showToast("请再次输入密码", this);
		} else if (!password.equals(repeatPassword)) {
			errorView = repeatPasswordInput;
			hasError = true;
			ToastUtils.showToast("两次输入密码不一致,请重新输入", this);
		}
		if (hasError) {
			errorView.requestFocus();
		} else {
			// 重设密码
			ApiRequests.resetPassword(context, phone, password, repeatPassword,
					verifyCode, new ResetPasswordCallback(context));
		}
	}
	/**
	 * 发送验证码
	 *
	 */
	class SendCodeCallback extends ApiResponseHandler {
		public SendCodeCallback(Context context) {
			super(context);
			this.withLoading("验证码发送中，请留意");
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			Message message = new Message();
			message.what = 1;
			startHandler.sendMessage(message);
		}
	}

	/**
	 * 重置密码
	 * 
	 */
	class ResetPasswordCallback extends ApiResponseHandler {

		public ResetPasswordCallback(Context context) {
			super(context);
			this.withLoading("正在重置中,请稍候...");
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			AlertDialog.Builder builder = new AlertDialog.Builder(FindPassWordActivity.this.context);
			builder.setTitle("提示!");
			builder.setMessage(infoString);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							FindPassWordActivity.this.finish();
						}
					});
			builder.setCancelable(false);
			builder.show();
		}

	}

	/**
	 * Each successful send disables the button, sets the counter back to 90 and starts a new
	 * countdown thread.
	 */
	final Handler startHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				sendCodeButton.setEnabled(false);
				sendCodeButton.setTextColor(Color.parseColor("#808080"));
				sendCodeButton.setText("90秒后重新获取");
				countdown = 90;
				new Thread(new CountdownTask()).start();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Each what=1 message counts as one elapsed second: 90 becomes 89 and the label shows 89. When
	 * the count lands exactly on 0, the label, text color and enabled state are restored, and a
	 * count below zero changes nothing.
	 */
	final Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				countdown--;
				if (countdown>0) {
					sendCodeButton.setText(countdown+"秒后重新获取");
				} else if (countdown == 0) {
					sendCodeButton.setText("重新获取验证码");
					sendCodeButton.setTextColor(Color.parseColor("#ae0002"));
					sendCodeButton.setEnabled(true);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Loops while countdown is at least 1, sleeping one second before each message; it only reads
	 * the count, which countdownHandler lowers. Exceptions from sleep are swallowed, and the loop
	 * goes on checking the count.
	 */
	public class CountdownTask implements Runnable {
		@Override
		public void run() {
			while (countdown >= 1) {
				try {
					Thread.sleep(1000);
					Message message = new Message();
					message.what = 1;
					countdownHandler.sendMessage(message);
				} catch (Exception e) {

				}
			}
		}
	}
}
