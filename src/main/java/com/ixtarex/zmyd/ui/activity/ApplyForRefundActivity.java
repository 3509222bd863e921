/*
 * Collects a refund request, shows an estimated handling fee as the amount is typed, and submits
 * the fields to the server. initViews binds the views and attaches the amount watcher and the
 * submit listener. submitRefund checks the fields in a fixed order and shows a toast for the first
 * failing one, sending the request only when all of them pass. On success the callback clears the
 * form and shows a dialog whose button opens the refund history and closes this screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

import java.text.DecimalFormat;

/**
 * 提交申请的页面
 */
public class ApplyForRefundActivity extends BaseHeadActivity {
	private TextView moneyView;//可用佣金
	private EditText applicantNameEdit,applicantPhoneEdit,reasonEdit,refundFeeEdit;//申请人姓名，手机，退款原因，退款金额
	private TextView procedureFeeView;//手续费
	private EditText payeeNameEdit,payeeBankEdit,payeeAccountEdit,payeeIdCardEdit;//收款人信息
	private Button submitButton;//提交退款按钮


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_for_refound);
		setHeadTitle("申请退款", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setRightButton("退款记录", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ApplyForRefundHistoryActivity.class));
			}
		});

		initViews();
	}
	/**
	 * 初始化view
	 */
	private void initViews(){
		//初始化可用佣金
		moneyView = (TextView) findViewById(R.id.havemoney);
		// Available commission is shown only for a logged-in user; otherwise the view keeps its
		// layout text.
		if (SessionCache.isLoggedIn()) {
			moneyView.setText("¥ " + SessionCache.getUserInfo().user_money);
		}

		applicantNameEdit = (EditText) findViewById(R.id.applyname);
		applicantPhoneEdit = (EditText) findViewById(R.id.applyiphone);
		reasonEdit = (EditText) findViewById(R.id.reason);
		refundFeeEdit = (EditText) findViewById(R.id.refund_fee);
		procedureFeeView = (TextView) findViewById(R.id.shouxufei);
		payeeNameEdit = (EditText) findViewById(R.id.code_name);
		payeeBankEdit = (EditText) findViewById(R.id.bank_name);
		payeeAccountEdit = (EditText) findViewById(R.id.code_number);
		payeeIdCardEdit = (EditText) findViewById(R.id.idcard);
		submitButton = (Button) findViewById(R.id.btn_ok);

		refundFeeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps at most two decimal places. For "12.345" the dot is at index 2 and 6-1-2=3
				// is more than 2, so the text is cut at indexOf+3 to "12.34" and the cursor moves
				// to the end.
				if(s.toString().contains(".")){
					if(s.length()-1-s.toString().indexOf(".")>2){
						s = s.toString().subSequence(0,s.toString().indexOf(".")+3);

						refundFeeEdit.setText(s);
						refundFeeEdit.setSelection(s.length());
					}
				}

				// A lone "." becomes "0.", with the cursor placed after the dot.
				if(s.toString().trim().substring(0).equals(".")){
					s= "0"+s;
					refundFeeEdit.setText(s);
					refundFeeEdit.setSelection(2);
				}

				// A leading zero followed by anything but a dot is cut back to "0", so "05"
				// becomes "0" while "0.5" is kept.
				if(s.toString().startsWith("0")
						&&s.toString().trim().length()>1){
					if(!s.toString().substring(1, 2).equals(".")){
						refundFeeEdit.setText(s.subSequence(0, 1));
						refundFeeEdit.setSelection(1);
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
				// The fee is the typed amount times the session's money_refund_procedure rate. An
				// amount of 100 at a rate of 0.006 gives 0.6, shown as "0.6". An empty field
				// restores the "系统核算" placeholder, and a zero or negative amount or a zero rate
				// shows "0".
				if(s.length()>0){
					float commission = Float.valueOf(refundFeeEdit.getText().toString().trim());
					if(commission>0){
						double user_money = SessionCache.getUserInfo().money_refund_procedure;
						if(user_money == 0){
							procedureFeeView.setText("0");
						}else{
							// The pattern forces at least one integer digit and exactly one
							// decimal, so 12.34 is shown as "12.3" and 0.05 as "0.0" or "0.1"
							// depending on DecimalFormat's rounding.
							DecimalFormat df = new DecimalFormat("##0.0");
							double calResult = commission * user_money;
							String amount = df.format(calResult);
							procedureFeeView.setText(String.valueOf(amount));
						}
					}
					else{
						procedureFeeView.setText("0");
					}
				}
				else{
					procedureFeeView.setText("系统核算");
				}

			}
		});

		//提交退款
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitRefund();
			}
		});

	}

	/**
	 * 提交退款
	 */
	private void submitRefund(){
		String applicantName = applicantNameEdit.getText().toString().trim();
		String applicantPhone = applicantPhoneEdit.getText().toString().trim();
		String reason = reasonEdit.getText().toString().trim();
		String refundFee = refundFeeEdit.getText().toString().trim();
		String payeeName = payeeNameEdit.getText().toString().trim();
		String payeeBank = payeeBankEdit.getText().toString().trim();
		String payeeAccount = payeeAccountEdit.getText().toString().trim();
		String payeeIdCard = payeeIdCardEdit.getText().toString().trim();

		// Checks run top to bottom and stop at the first failure, so each tap shows at most one
		// toast. The amount is only checked for being non-empty here, because its format limits
		// come from the watcher.
		if(TextUtils.isEmpty(applicantName)){
			ToastUtils.showToast("请先输入申请人姓名", context);
		}else if(TextUtils.isEmpty(applicantPhone)){
			ToastUtils.showToast("请先输入申请人电话", context);
		}else if(!TextFormatUtils.isMobileNumber(applicantPhone)){
			ToastUtils.showToast("请输入正确的申请人电话", context);
		} else if(TextUtils.isEmpty(reason)){
			ToastUtils.showToast("请先输入退款原因", context);
		}
		else if(TextUtils.isEmpty(refundFee)){
			ToastUtils.showToast("请先输入退款金额", context);
		}
		else if(TextUtils.isEmpty(payeeName)){
			ToastUtils.showToast("请先输入收款人姓名", context);
		}
		else if(TextUtils.isEmpty(payeeBank)){
			ToastUtils.showToast("请先输入收款人银行账号开户行", context);
		}
		else if(TextUtils.isEmpty(payeeAccount)){
			ToastUtils.showToast("请先输入收款人银行卡号", context);
		}
		else if(!TextFormatUtils.isBankCard(payeeAccount)){
			ToastUtils.showToast("请先输入正确的收款人银行卡号", context);
		}
		else if(TextUtils.isEmpty(payeeIdCard)){
			ToastUtils.showToast("请先输入收款人身份证号", context);
		}
		else{
			ApiRequests.applyRefund(context, applicantName, applicantPhone, reason, refundFee
					, payeeName, payeeBank, payeeAccount, payeeIdCard, new RefundSubmitCallback(context));
		}
	}

	/**
	 * 清空输入框
	 */
	private void clearForm(){
		applicantNameEdit.setText("");
		applicantPhoneEdit.setText("");;
		reasonEdit.setText("");;
		refundFeeEdit.setText("");;
		procedureFeeView.setText("系统核算");
		payeeNameEdit.setText("");;
		payeeBankEdit.setText("");;
		payeeAccountEdit.setText("");;
		payeeIdCardEdit.setText("");;
	}

	private class RefundSubmitCallback extends ApiResponseHandler{

		public RefundSubmitCallback(Context context) {
			super(context);
			enableLoading();
		}

		@Override
		public void onInfoString(String infoString) {
			// The server's info string is shown as a toast before the form is cleared. The
			// dialog's button opens the history and finishes this activity, so going back from the
			// history does not return to the emptied form.
			super.onInfoString(infoString);
			ToastUtils.showToast(infoString,context);
			clearForm();
			CommonDialog.Builder builder = new CommonDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("您的退款申请已受理，商城财务人员会在10个工作日内与您联系！");
			builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(context, ApplyForRefundHistoryActivity.class));
					finish();
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

}
