/*
 * Collects the receiver's bank details, the applicant's name and phone, and an amount, validates
 * them, and submits an exchange request after the user confirms in a dialog. initViews binds the
 * fields, limits the amount's format while it is typed, and wires the button. The button runs the
 * checks in order and stops at the first failure with a toast. The confirm button sends the
 * request with a callback that holds the dialog; in onInfoString that callback dismisses the
 * dialog, shows the server's message and closes this screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

/**
 * 申请兑换
 */
public class ApplyexchangeActivity extends BaseHeadActivity {
	/**
	 * 申请兑换控件属性
	 */
	private EditText receiverIdCardEdit,receiverAccountEdit,receiverBankEdit,receiverNameEdit
			,applicantNameEdit,applicantPhoneEdit,withdrawAmountEdit;
	private Button exchangeButton;//确认兑换按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applyexchange);
		setHeadTitle("申请兑换", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
	}

	private void initViews(){
		receiverIdCardEdit = (EditText) findViewById(R.id.idcard);
		receiverAccountEdit = (EditText) findViewById(R.id.code_number);
		receiverBankEdit = (EditText) findViewById(R.id.bank_name);
		receiverNameEdit = (EditText) findViewById(R.id.code_name);
		applicantNameEdit = (EditText) findViewById(R.id.applyname);
		applicantPhoneEdit = (EditText) findViewById(R.id.applyiphone);
		withdrawAmountEdit = (EditText) findViewById(R.id.withdraw_fee);
		// The hint shows the session user's balance, so a balance of 500 reads "可兑换500分".
		withdrawAmountEdit.setHint("可兑换" + SessionCache.getUserInfo().balance + "分");
		exchangeButton = (Button) findViewById(R.id.btn_duihuan);
		//兑换金额输入监听
		withdrawAmountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same typing limits as the refund form: at most two decimals ("3.456" becomes
				// "3.45"), a lone dot becomes "0.", and a leading zero not followed by a dot is
				// cut to "0" ("07" becomes "0").
				if(s.toString().contains(".")){
					if(s.length()-1-s.toString().indexOf(".")>2){
						s = s.toString().subSequence(0,s.toString().indexOf(".")+3);
						withdrawAmountEdit.setText(s);
						withdrawAmountEdit.setSelection(s.length());
					}
				}

				if(s.toString().trim().substring(0).equals(".")){
					s= "0"+s;
					withdrawAmountEdit.setText(s);
					withdrawAmountEdit.setSelection(2);
				}

				if(s.toString().startsWith("0")
						&&s.toString().trim().length()>1){
					if(!s.toString().substring(1, 2).equals(".")){
						withdrawAmountEdit.setText(s.subSequence(0, 1));
						withdrawAmountEdit.setSelection(1);
						return;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		//确认兑换按钮监听
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These values are final because the confirm listener captures them. They are read
				// when the button is tapped, so edits made while the dialog is open are not sent.
				final String idCard = receiverIdCardEdit.getText().toString().trim();
				final String bankAccount = receiverAccountEdit.getText().toString().trim();
				final String bankAccountBank = receiverBankEdit.getText().toString().trim();
				final String bankAccountName = receiverNameEdit.getText().toString().trim();
				final String applicantNameStr = applicantNameEdit.getText().toString().trim();
				final String applicantTel = applicantPhoneEdit.getText().toString().trim();
				final String amount = withdrawAmountEdit.getText().toString().trim();

				// Order: id card, bank account, bank, receiver name, applicant name, phone,
				// amount. Each field is checked for emptiness before its format, and the amount is
				// only checked for being non-empty.
				if (TextUtils.isEmpty(idCard)) {
					ToastUtils.showToast("请先填写接收人身份证号", context);
				} else if (!TextFormatUtils.isIdCard(idCard)) {
					ToastUtils.showToast("请填写正确的接收人身份证号", context);
				} else if (TextUtils.isEmpty(bankAccount)) {
					ToastUtils.showToast("请先填写接收人银行账号", context);
				} else if (!TextFormatUtils.isBankCard(bankAccount)) {
					ToastUtils.showToast("请填写正确的银行账号", context);
				} else if (TextUtils.isEmpty(bankAccountBank)) {
					ToastUtils.showToast("请先填写接收人银行账号开户行", context);
				} else if (!TextFormatUtils.isChineseOrLetters(bankAccountBank)) {
					ToastUtils.showToast("账号开户行特殊字符", context);
				} else if (TextUtils.isEmpty(bankAccountName)) {
					ToastUtils.showToast("请先填写接收人姓名", context);
				} else if (!TextFormatUtils.isChineseOrLetters(bankAccountName)) {
					ToastUtils.showToast("接收人姓名包含特殊字符", context);
				} else if (TextUtils.isEmpty(applicantNameStr)) {
					ToastUtils.showToast("请先填写申请人姓名", context);
				} else if (!TextFormatUtils.isChineseOrLetters(applicantNameStr)) {
					ToastUtils.showToast("申请人姓名含特殊字符", context);
				} else if (TextUtils.isEmpty(applicantTel)) {
					ToastUtils.showToast("请先填写申请人电话", context);
				} else if (!TextFormatUtils.isMobileNumber(applicantTel)) {
					ToastUtils.showToast("请填写正确的电话", context);
				} else if (TextUtils.isEmpty(amount)) {
					ToastUtils.showToast("请先填写申请兑换金额", context);
				}
				else {
					// Nothing is sent until 确定 is tapped, even though the message already reads as
					// accepted; 取消 only dismisses the dialog.
					CommonDialog.Builder builder = new CommonDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("您的提现申请已受理，商城财务人员会在10个工作日内与您联系，请您耐心等候！");
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//提交申请兑换
							ApiRequests.applyExchange(context,
									idCard,
									bankAccount,
									bankAccountBank,
									bankAccountName,
									applicantNameStr,
									applicantTel,
									amount,
									new ExchangeSubmitCallback(context,dialog));
						}
					});
					builder.create().show();
				}
			}
		});
	}


	private class ExchangeSubmitCallback extends ApiResponseHandler{
		/**
		 * The confirm dialog that onInfoString closes once the reply arrives.
		 */
		private DialogInterface dialog;

		public ExchangeSubmitCallback(Context context,DialogInterface dialog) {
			super(context);
			withLoading("正在申请兑换,请稍候...");
			this.dialog = dialog;
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			dialog.dismiss();
			ToastUtils.showToast(infoString, context);
			finish();
		}
	}
}
