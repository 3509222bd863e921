// Stand-in for the UnionPay SDK (not served by any registry): the payment screen, which answers at
// once (see UPPayAssistEx) and closes. Needs <activity android:name="com.unionpay.UPPayActivity"/>.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never gives "fail", a result real UnionPay also returns.
        setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.paidForTest ? "success" : "cancel"));
        finish();
    }
}
