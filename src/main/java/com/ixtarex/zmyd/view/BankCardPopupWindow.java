/*
 * Inflates the bank card action popup and sends its delete and cancel taps to one caller listener.
 * setWindowAlpha dims the activity behind it the same way BalancePopupWindow does.
 */
package com.ixtarex.zmyd.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ixtarex.zmyd.R;

/**
 * Bottom popup with the actions for one bank card; both rows (delete and cancel) call the
 * caller's listener.
 */
public class BankCardPopupWindow extends PopupWindow {

    private Activity activity;

    public BankCardPopupWindow(Activity activity, View.OnClickListener listener) {
        super(View.inflate(activity, R.layout.popup_bank_card, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        getContentView().findViewById(R.id.delete_bankcard).setOnClickListener(listener);
        getContentView().findViewById(R.id.bankcard_cancel).setOnClickListener(listener);
        // Focusable, outside-touchable and with a transparent background, so outside touches and
        // the back key close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.popwin_anim_style);
    }

    /**
     * Changes the activity's window, not the popup's. The caller restores 1 after dismissing.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
