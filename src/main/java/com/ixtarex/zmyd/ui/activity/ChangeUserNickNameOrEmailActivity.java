/*
 * Lets the user edit either the nickname or the email. The mode is chosen by the "title" extra,
 * which must equal one of two exact strings. The current values come from the "conn" extra, parsed
 * from JSON into a UserInfoBean. On save, only the edited field is checked, both fields are sent,
 * and a success response returns RESULT_EDIT and closes the screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

public class ChangeUserNickNameOrEmailActivity extends BaseHeadActivity{

	private EditText editText;
	private Button saveButton;

	private String title;
	private UserInfoBean userInfo;
	/**
	 * Set only after the server reports success, so the caller can tell that an edit really
	 * happened.
	 */
	public static final int RESULT_EDIT = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_user_nickname);
		title = getIntent().getStringExtra("title");
		userInfo = new Gson().fromJson(getIntent().getStringExtra("conn"), UserInfoBean.class);
		editText = (EditText) findViewById(R.id.strEditText);
		// If the title matches neither string, the field gets no hint or text, and save sends the
		// bean's values unchanged.
		if ("修改昵称".equals(title)) {
			editText.setHint("昵称");
			editText.setText(userInfo.user_nickname);
		} else if ("修改邮箱".equals(title)) {
			editText.setHint("邮箱");
			editText.setText(userInfo.user_email);
		}
		setHeadTitle(title,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean cancel = false;
				View focusView = null;
				// Both fields start from the stored values, so the field not being edited is sent
				// back exactly as it was.
				String nick_name = userInfo.user_nickname;
				String email = userInfo.user_email;

				if ("修改昵称".equals(title)) {
					nick_name = editText.getText().toString();
					// Check for a valid nick_name.
					if (TextUtils.isEmpty(nick_name)) {
						focusView = editText;
						ToastUtils.showToastResource(R.string.error_nickname_is_empty, context);
						cancel = true;
					}
					// This is not an else branch, but empty input (length 0) never reaches it. For
					// example, a 16-character nickname fails here and a 15-character one passes.
					if (nick_name.length() > 15) {
						focusView = editText;
						ToastUtils.showToast("请输入不超过15个字符的昵称", context);
						cancel = true;
					}
				} else if ("修改邮箱".equals(title)) {
					email = editText.getText().toString();
					if (TextUtils.isEmpty(email)) {
						focusView = editText;
						ToastUtils.showToastResource(R.string.error_email_is_empty, context);
						cancel = true;
					} else if (!TextFormatUtils.isEmail(email)) {
						focusView = editText;
						ToastUtils.showToastResource(R.string.error_email_is_error, context);
						cancel = true;
					}
				}
				if (cancel) {
					// Every branch that sets cancel also sets focusView, so it is non-null here.
					focusView.requestFocus();
				} else {
					// 调用修改用户信息的接口
					ApiRequests.updateUserInfo(context, nick_name, -1, "", email, new ApiResponseHandler(context) {
						@Override
						public void onStart() {
							super.onStart();
							withLoading("请稍候...");
						}

						@Override
						public void onInfoString(String info) {
							super.onInfoString(info);
							// The result is set before finish so that it reaches the calling
							// activity.
							setResult(RESULT_EDIT);
							finish();
							ToastUtils.showToast("修改成功", context);
						}

					});
				}
			}
		});
	}
}
