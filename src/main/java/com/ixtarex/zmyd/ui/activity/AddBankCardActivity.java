/*
 * Collects bank card details and submits them. The add button trims five inputs into fields,
 * checks them in order and shows a toast for the first problem; only when all pass does it call
 * ApiRequests.addBankCard, whose AddBankCardCallback shows the reply text and closes the screen.
 * initViews builds a dialog whose OK button sends a request with the bank name and card type from
 * its own inputs, plus the values the add button last stored.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

public class AddBankCardActivity extends BaseHeadActivity {

    private EditText ownerNameInput;
    private EditText cardNumberInput;
    private EditText cardTypeInput;
    private EditText idCardInput;
    private EditText bankNameInput;
    private Button addButton;

    // 对话框中的输入框
    private EditText dialogBankNameInput;
    private EditText dialogCardTypeInput;
    private Button dialogOkButton;

    private AlertDialog dialog;

    /**
     * Set by the add button from the form and partly overwritten by the dialog's OK button;
     * cardNumber, ownerName and idCard stay null until the add button is first clicked.
     */
    private String ownerName;
    private String cardNumber;
    private String openingBank;
    private String idCard;
    private String bankName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bankcard);
        setHeadTitle("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ownerNameInput =(EditText)findViewById(R.id.code_name);
        cardNumberInput = (EditText)findViewById(R.id.code_number);
        cardTypeInput = (EditText)findViewById(R.id.card_type);
        idCardInput = (EditText)findViewById(R.id.idcard);
        cardNumberInput = (EditText)findViewById(R.id.code_number);
        bankNameInput = (EditText)findViewById(R.id.bank_type);
        addButton = (Button)findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ownerName = ownerNameInput.getText().toString().trim();
                cardNumber = cardNumberInput.getText().toString().trim();
                // openingBank comes from the card_type input and bankName from the bank_type
                // input.
                openingBank = cardTypeInput.getText().toString().trim();
                idCard = idCardInput.getText().toString().trim();
                bankName = bankNameInput.getText().toString().trim();

                // Only the first failing check shows a toast; the card number and the ID number
                // must also pass the TextFormatUtils format checks.
                if (TextUtils.isEmpty(ownerName))
                {
                    ToastUtils.showToast("", context);
                }else if (TextUtils.isEmpty(cardNumber)){
                    ToastUtils.showToast("请先输入银行卡号", context);
                }else if (!TextFormatUtils.isBankCard(cardNumber)){
                        ToastUtils.showToast("请输入正确的银行卡号", context);
                }else if (TextUtils.isEmpty(openingBank)){
                        ToastUtils.showToast("请先输入开户行", context);
                }else if (TextUtils.isEmpty(idCard)){
                    ToastUtils.showToast("", context);
                }else if (!TextFormatUtils.isIdCard(idCard)){
                    ToastUtils.showToast("", context);
                }else if (TextUtils.isEmpty(bankName)){
                    ToastUtils.showToast("", context);
                }
                else
                {
                    // Reached only when every field is non-empty and both format checks pass.
                    ApiRequests.addBankCard(context, openingBank, cardNumber,ownerName,idCard,bankName, new AddBankCardCallback(context));
                }
            }
        });

    }

    /**
     * Builds and shows a new dialog on each call; its OK button reads the two dialog inputs and
     * reuses the stored card number, owner name and ID number.
     */
    private void initViews(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = View.inflate(context, R.layout.dialog_input_bankcard_info, null);
        dialogBankNameInput = (EditText)dialogView.findViewById(R.id.bank_name);
        dialogCardTypeInput = (EditText)dialogView.findViewById(R.id.cardtype);
        dialogOkButton = (Button)dialogView.findViewById(R.id.btn_ok);
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bankName = dialogBankNameInput.getText().toString().trim();
                openingBank = dialogCardTypeInput.getText().toString().trim();
                ApiRequests.addBankCard(context, bankName, cardNumber, ownerName,idCard,openingBank, new AddBankCardCallback(context));
            }
        });

        dialog = (AlertDialog) builder.create();
        // Zero spacing on all four sides lets the inflated view fill the dialog.
        dialog.setView(dialogView, 0, 0, 0, 0);
        // The keyboard is requested once the dialog is showing, since the input views are on
        // screen only from then on.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(dialogBankNameInput, InputMethodManager.SHOW_IMPLICIT);
            inputMethodManager.showSoftInput(dialogCardTypeInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }


    // 添加银行卡回调函数
    private class AddBankCardCallback extends ApiResponseHandler {
        public AddBankCardCallback(Context context) {
            super(context);
            // Shows this loading message while the request runs.
            this.withLoading("正在添加银行卡,请稍候...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            // Shows the server's info text, then closes the screen.
            ToastUtils.showToast(infoString, AddBankCardActivity.this.context);
            AddBankCardActivity.this.finish();
        }
    }
}
