/*
 * Inflates the payment-choice layout, sets the title, and wires all four options and the cancel
 * row to one caller listener. hidePayOption removes options that do not apply. setWindowAlpha dims
 * the activity behind the popup while it is open.
 */
package com.ixtarex.zmyd.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtarex.zmyd.R;

/**
 * Bottom popup for choosing how to pay. Every option and the cancel row call the caller's
 * listener, which tells them apart by id (weixin_pay, zhifubao_pay, accont_pay, yue_pay).
 */
public class BalancePopupWindow extends PopupWindow {

    private Activity activity;
    /**
     * The popup's own option indexes: 0 微信, 1 支付宝, 2 银联, 3 余额.
     */
    private View[] payOptions;

    public BalancePopupWindow(String title, Activity activity, View.OnClickListener listener) {
        // Full width, and as tall as its content.
        super(View.inflate(activity, R.layout.popup_balance, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        View view = getContentView();
        ((TextView) view.findViewById(R.id.pay_title)).setText(title);
        payOptions = new View[]{view.findViewById(R.id.weixin_pay), view.findViewById(R.id.zhifubao_pay),
                view.findViewById(R.id.accont_pay), view.findViewById(R.id.yue_pay)};
        for (View option : payOptions) {
            option.setOnClickListener(listener);
        }
        view.findViewById(R.id.pay_cancel).setOnClickListener(listener);
        // A background is needed so that outside touches and the back key dismiss the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        // A fully transparent drawable, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.popwin_anim_style);
    }

    /**
     * index follows the payOptions array order; a value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException. A hidden row keeps its listener but cannot be tapped.
     */
    public void hidePayOption(int index) {
        payOptions[index].setVisibility(View.GONE);
    }

    /**
     * Dims (0.5) or restores (1) the whole window of the activity behind the popup.
     */
    public void setWindowAlpha(float alpha) {
        // Changes the activity's window, not the popup's. Nothing here resets it on dismiss, so
        // the caller sets it back to 1.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Same as setWindowAlpha.
     */
    public void setBackgroundAlpha(float alpha) {
        setWindowAlpha(alpha);
    }
}
