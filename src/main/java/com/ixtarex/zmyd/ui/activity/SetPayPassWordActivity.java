/*
 * Lets the user set or change a payment password protected by a security question. On creation it
 * reads the screen title from the launching intent, wires the views, and fetches the question list
 * asynchronously into problems. Tapping the question field opens a list dialog that records the
 * chosen question's id in selectedProblemId. The button validates the inputs, asks for
 * confirmation and then submits the question id, answer and password. On success the cached user
 * info is flagged as having a payment password and the screen closes.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.PayPasswordAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.PayProblemBean;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

import java.util.List;

public class SetPayPassWordActivity extends BaseHeadActivity {

	/**
	 * Comes from the "title" extra and is reused in the confirmation message, so it should read as
	 * the action being confirmed.
	 */
	private String title;

	private EditText payPasswordEdit;

	private EditText payPasswordAgainEdit;

	private TextView payProblemText;

	private EditText payAnswerEdit;

	private Button setPasswordButton;

	/**
	 * Stays null until getPayProblems responds; the dialog adapter and its item clicks both index
	 * into this same list, so a row position maps straight to an entry.
	 */
	private List<PayProblemBean> problems;

	private PayPasswordAdapter problemAdapter;

	private ListView problemList;

	private AlertDialog problemDialog;

	/**
	 * -1 means no question has been picked; validation blocks submission until a row click stores
	 * a real id.
	 */
	private int selectedProblemId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pay_password);

		title = getIntent().getStringExtra("title");

		setHeadTitle(title, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		initViews();

		// Runs alongside view setup, so problems is filled only once this response is parsed.
		ApiRequests.getPayProblems(context, new ApiResponseHandler(context) {

			@Override
			public void onInfoString(String infoString) {
				super.onInfoString(infoString);

				Gson gson = new Gson();
				problems = gson.fromJson(infoString, new TypeToken<List<PayProblemBean>>() {
				}.getType());

				LogUtil.logError(problems.toString());
			}
		});
	}

	private void initViews() {
		payPasswordEdit = (EditText) findViewById(R.id.pay_password);

		payPasswordAgainEdit = (EditText) findViewById(R.id.pay_password_again);

		payProblemText = (TextView) findViewById(R.id.pay_problem);

		payAnswerEdit = (EditText) findViewById(R.id.pay_answer);

		setPasswordButton = (Button) findViewById(R.id.btn_set_password);
		// The cached set_paypwd flag picks the "change" or "set" label; the success callback sets
		// it to true, so reopening the screen shows the "change" label.
		if (SessionCache.getUserInfo().set_paypwd) {
			setPasswordButton.setText("修改支付密码");
		} else {
			setPasswordButton.setText("设置支付密码");
		}

		payProblemText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProblemDialog();
			}
		});

		setPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this first entry is left untrimmed, so a trailing space here makes it
				// differ from the trimmed second entry at the equals check.
				final String payPassword = payPasswordEdit.getText().toString();
				final String payPasswordAgain = payPasswordAgainEdit.getText().toString().trim();
				final String payAnswer = payAnswerEdit.getText().toString().trim();

				boolean cancel = false;
				View focusView = null;

				// Checks run in order and only the first failure is reported and focused;
				// focusView is assigned whenever cancel becomes true.
				if (TextUtils.isEmpty(payPassword)) {
					focusView = payPasswordEdit;
					ToastUtils.showToastResource(R.string.error_pay_password_is_empty, context);
					cancel = true;
				} else if (TextUtils.isEmpty(payPasswordAgain)) {
					focusView = payPasswordAgainEdit;
					ToastUtils.showToastResource(R.string.error_pay_password_again_is_empty, context);
					cancel = true;
				} else if (!payPassword.equals(payPasswordAgain)) {
					focusView = payPasswordAgainEdit;
					ToastUtils.showToast("两次密码不一致，请重新输入", context);
					cancel = true;
				} else if (selectedProblemId == -1) {
					focusView = payProblemText;
					ToastUtils.showToastResource(R.string.error_pay_problem_is_empty, context);
					cancel = true;
				} else if (TextUtils.isEmpty(payAnswer)) {
					focusView = payAnswerEdit;
					ToastUtils.showToastResource(R.string.error_pay_answer_is_empty, context);
					cancel = true;
				}

				if (cancel) {
					focusView.requestFocus();
				} else {
					CommonDialog.Builder builder = new CommonDialog.Builder(context);
					builder.setTitle("提示");
					// The message is a fixed prefix followed by the screen title.
					builder.setMessage("是否" + title);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Sends the trimmed second entry, which the checks above made equal to
							// the first.
							ApiRequests.setPayPassword(context, selectedProblemId, payAnswer, payPasswordAgain,
									new SetPayPasswordCallback(context));
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});
	}

	class SetPayPasswordCallback extends ApiResponseHandler {

		public SetPayPasswordCallback(Context context) {
			super(context);
			// Every request made through this handler shows this loading message while it runs.
			withLoading("正在设置支付密码，请稍候...");
		}

		@Override
		public void onInfoString(String infoString) {
			// Shows the server's info string as a toast, closes the screen, then persists
			// set_paypwd = true so later reads of SessionCache see a payment password as set.
			super.onInfoString(infoString);
			ToastUtils.showToast(infoString, context);
			finish();
			UserInfoBean userInfo = SessionCache.getUserInfo();
			userInfo.set_paypwd = true;
			SessionCache.saveUserInfo(userInfo);
		}
	}

	private void showProblemDialog() {
		android.app.AlertDialog.Builder problemBuilder = new AlertDialog.Builder(context);
		// A new view, list and adapter are built on every tap and filled from problems.
		View problemDialogView = View.inflate(context, R.layout.dialog_pay_password, null);
		problemList = (ListView) problemDialogView.findViewById(R.id.list);
		problemAdapter = new PayPasswordAdapter(context);
		problemList.setAdapter(problemAdapter);

		problemAdapter.setItems(problems);

		problemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				payProblemText.setText(problems.get(position).question);
				selectedProblemId = problems.get(position).id;
				// problemDialog is assigned below before show(), so it is set by the time any row
				// can be clicked.
				problemDialog.dismiss();
			}
		});

		problemDialog = problemBuilder.create();
		problemDialog.setView(problemDialogView, 0, 0, 0, 0);
		problemDialog.show();
	}
}
