/*
 * Changes the login password. Three fields are checked in order, a confirmation dialog is shown,
 * and its positive button sends the old, new and repeated password to the server. On success the
 * session is logged out, the server's message is shown as a toast, and both this screen and
 * UserInfoManagerActivity are closed.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

/**
 * 修改登录密码
 */
public class ChangeLoginPasswordActivity extends BaseHeadActivity {
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button changeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_login_password);

        setHeadTitle("修改密码", new View.OnClickListener() {
            public void onClick(final View v) {
                ChangeLoginPasswordActivity.this.finish();
            }
        });

        oldPasswordInput = (EditText) findViewById(R.id.user_password);
        newPasswordInput = (EditText) findViewById(R.id.user_new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.user_new_password_again);
        changeButton = (Button) findViewById(R.id.btn_change_password);

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                // Values are taken exactly as typed, without trimming, so leading or trailing
                // spaces count as part of each password.
                final String oldPassword = oldPasswordInput.getText().toString();
                final String newPassword = newPasswordInput.getText().toString();
                final String confirmPassword = confirmPasswordInput.getText().toString();

                // Only the first problem is reported: an empty old password wins over an empty new
                // one, and the match check runs only once all three fields are filled.
                if (TextUtils.isEmpty(oldPassword)) {
                    focusView = oldPasswordInput;
                    cancel = true;
                    ToastUtils.showToast("请输入原密码", context);
                } else if (TextUtils.isEmpty(newPassword)) {
                    focusView = newPasswordInput;
                    cancel = true;
                    ToastUtils.showToast("请输入新密码", context);
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    focusView = confirmPasswordInput;
                    cancel = true;
                    ToastUtils.showToast("请再次输入密码", context);
                } else if (!newPassword.equals(confirmPassword)) {
                    focusView = confirmPasswordInput;
                    cancel = true;
                    ToastUtils.showToast("两次密码不一致,请重新输入", context);
                }

                // focusView is set exactly when cancel is, so the failing field gets focus and no
                // dialog or request follows.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    CommonDialog.Builder builder = new CommonDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("确定修改密码?");
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The dialog stays open while the request runs. It is handed
                                    // to the callback, which closes it only inside onInfoString.
                                    ApiRequests.changePassword(context, oldPassword, newPassword, confirmPassword,
                                            new ChangePasswordCallback(context, dialog));
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    class ChangePasswordCallback extends ApiResponseHandler {
        /**
         * The confirmation dialog this request came from, held so that a successful response can
         * close it.
         */
        private DialogInterface dialog;
        public ChangePasswordCallback(Context context, DialogInterface dialog) {
            super(context);
            withLoading("正在修改,请稍候...");
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(final String info) {
            super.onInfoString(info);
            dialog.dismiss();
            SessionCache.logout(ChangeLoginPasswordActivity.this.context);
            // The text returned by the server is shown as the toast itself.
            ToastUtils.showToast(info, ChangeLoginPasswordActivity.this.context);
            ChangeLoginPasswordActivity.this.finish();
            // Also closes UserInfoManagerActivity through its static instance, which must hold a
            // live activity when this succeeds.
            UserInfoManagerActivity.instance.finish();
        }
    }

}
