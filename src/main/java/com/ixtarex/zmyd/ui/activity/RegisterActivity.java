/*
 * Drives a sign-up screen where the user requests a verification code for a phone number, then
 * submits the phone, the code and a password typed twice. Button clicks go through onClick to
 * requestCode or submitRegister, and each checks the input locally before calling ApiRequests with
 * a callback. An info string from the code callback posts to countdownStartHandler, which disables
 * the code button and starts a thread that posts one tick per second to countdownTickHandler.
 * Those pieces share the countdown field. An info string from the register callback shows a dialog
 * whose button opens LoginActivity.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RegisterActivity extends BaseHeadActivity implements View.OnClickListener {

    private Button codeButton;
    private Button registerButton;

    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText repasswordInput;

    // 移动电话
    private String phone;
    // 验证码
    private String code;
    // 密码
    private String password;
    // 重复密码
    private String repassword;

    /**
     * Seconds left before the code button is enabled again. It is reset to 90 when a countdown
     * starts and lowered once per tick on the main thread, while CountdownRunnable reads it from
     * its own thread to know when to stop.
     */
    private int countdown = 90;
    // 输入校验是否出错
    private boolean hasError = false;
    /**
     * Set by whichever check in submitRegister fails first. It is read only when hasError is true,
     * and every branch that sets hasError also sets this, so requestFocus never runs on null.
     */
    private android.view.View focusView = null;
    private Intent loginIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();

        setHeadTitle("\u6ce8\u518c", new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
        initViews();
    }

    private void initViews() {
        // 输入手机号码
        phoneInput = (EditText) findViewById(R.id.et_register_phone);
        codeInput = (EditText) findViewById(R.id.et_register_verification_code);
        //输入密码
        passwordInput = (EditText) findViewById(R.id.et_register_password);
        // 设置为密码输入类型
        passwordInput.setInputType(129);
        // 限制最大输入为16
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        //密码框内容用*显示
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // 再次输入密码
        repasswordInput = (EditText) findViewById(R.id.et_register_repassword);
        // 设置为密码输入类型
        repasswordInput.setInputType(129);
        // 限制最大输入为16
        repasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        //密码框内容用*显示
        repasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        //获取验证码按钮
        codeButton = (Button) findViewById(R.id.btn_register_verification_code);
        codeButton.setOnClickListener(this);
        //注册按钮
        registerButton = (Button) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(android.view.View v) {
        switch (v.getId()) {
            // Both ids are the buttons wired in initViews; any other view falls to default and
            // does nothing.
            case R.id.btn_register_verification_code:
                requestCode();
                break;
            case R.id.btn_register:
                submitRegister();
                break;
            default:
                break;
        }
    }

    /**
     * Trims the phone and keeps it in the phone field. A request is sent only when the phone is
     * non-empty and passes TextFormatUtils.isMobileNumber; otherwise one of two toasts is shown
     * and nothing is sent.
     */
    private void requestCode() {
        phone = phoneInput.getText().toString().trim();

        if ("".equals(phone)) {
            ToastUtils.showToast("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", this);
        } else if (TextFormatUtils.isMobileNumber(phone)) {
            ApiRequests.requestVerificationCode(context, phone, 1, new SendCodeCallback(context));
        } else {
            ToastUtils.showToast("\u624b\u673a\u53f7\u7801\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5", this);
        }

    }

    private void submitRegister() {
        phone = phoneInput.getText().toString().trim();
        code = codeInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        repassword = repasswordInput.getText().toString().trim();
        // Reset on every submit so that a failure from an earlier attempt does not block this one.
        hasError = false;

        // 是否输入手机号码
        if (TextUtils.isEmpty(phone)) {
            focusView = phoneInput;
            hasError = true;
            ToastUtils.showToast("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", this);
        } else if (!TextFormatUtils.isMobileNumber(phone)) {
            // 验证手机号码
            focusView = phoneInput;
            hasError = true;
            ToastUtils.showToastResource(R.string.error_phone_is_error, context);
        } else if (TextUtils.isEmpty(password)) {//验证密码是否为空
            focusView = passwordInput;
            hasError = true;
            ToastUtils.showToast("\u8bf7\u8f93\u5165\u5bc6\u7801", this);
        } else if (TextUtils.isEmpty(code)) {//验证验证码是否为空
            focusView = codeInput;
            hasError = true;
            ToastUtils.showToast("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", this);
        } else if (TextUtils.isEmpty(repassword)) {// 确保密码不为空
            focusView = repasswordInput;
            hasError = true;
            ToastUtils.showToast("\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801", this);
        } else if (!password.equals(repassword)) {// 密码不一致
            focusView = repasswordInput;
            hasError = true;
            ToastUtils.showToast("\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4,\u8bf7\u91cd\u65b0\u8f93\u5165", this);
        }

        if (hasError) {
            focusView.requestFocus();
        } else {
            // Both password and repassword are passed; they are equal here because the mismatch
            // check above passed.
            ApiRequests.register(context, phone, code, password,repassword, new RegisterCallback(context));
        }

    }


    /**
     * On an info string from the base handler it posts a message with what = 1 to
     * countdownStartHandler instead of changing the button itself, so the button changes run on
     * that handler's thread.
     */
    class SendCodeCallback extends ApiResponseHandler {

        public SendCodeCallback(Context context) {
            super(context);
            withLoading("\u9a8c\u8bc1\u7801\u53d1\u9001\u4e2d\uff0c\u8bf7\u7559\u610f");
        }

        @Override
        public void onInfoString(String message) {
            super.onInfoString(message);
            Message msg = new Message();
            msg.what = 1;
            countdownStartHandler.sendMessage(msg);
        }
    }

    /**
     * Built without an explicit Looper while the activity is constructed, so it runs on the main
     * thread. Case 1 disables the code button, changes its color, sets a label starting at 90,
     * resets countdown to 90 and starts one CountdownRunnable thread.
     */
    final Handler countdownStartHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    codeButton.setEnabled(false);
                    codeButton.setTextColor(Color.parseColor("#808080"));
                    codeButton.setText("90\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
                    countdown = 90;
                    new Thread(new CountdownRunnable()).start();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public class CountdownRunnable implements Runnable {

        @Override
        public void run() {
            // Checks countdown before each sleep, so it posts one tick per second until the
            // main-thread decrements bring countdown to 0; starting from 90 that is about 90 ticks
            // over 90 seconds. An exception from sleep is swallowed and the loop goes on.
            while (countdown >= 1) {
                try {
                    Thread.sleep(1000);
                    Message msg = new Message();
                    msg.what = 1;
                    countdownTickHandler.sendMessage(msg);
                } catch (Exception e) {

                }
            }
        }
    }

    final Handler countdownTickHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Worked example: the first tick takes 90 to 89 and the label shows 89. After
                    // the ninetieth tick countdown is 0, so the label switches to the retry text,
                    // the color changes and the button is enabled again. Values below 0 match
                    // neither branch and change nothing.
                    countdown--;
                    if (countdown > 0) {
                        codeButton.setText(countdown + "\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
                    } else if (countdown == 0) {
                        codeButton.setText("\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801");
                        codeButton.setTextColor(Color.parseColor("#ae0002"));
                        codeButton.setEnabled(true);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Callback for the register request; on an info string it shows that message in a dialog
     * instead of a toast.
     */
    class RegisterCallback extends ApiResponseHandler {

        public RegisterCallback(Context context) {
            super(context);
            withLoading("\u6b63\u5728\u6ce8\u518c\u4e2d,\u8bf7\u7a0d\u5019...");
        }

        @Override
        public void onInfoString(String message) {
            super.onInfoString(message);
            //Alert对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this.context);
            builder.setTitle("\u63d0\u793a!");
            //设置对话框消息
            builder.setMessage(message);
            //点击确定后跳转到登录页面
            builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

                // Opens LoginActivity and finishes this screen, so going back from login does not
                // return to the register form. The dialog is made non-cancelable below, so this
                // button is the only way to dismiss it.
                public void onClick(DialogInterface dialog, int which) {
                    loginIntent = new Intent(RegisterActivity.this.getApplication(), LoginActivity.class);
                    RegisterActivity.this.startActivity(loginIntent);
                    RegisterActivity.this.finish();
                }
            });
            //设置对话框是不可以取消的
            builder.setCancelable(false);
            builder.show();
        }
    }
}
