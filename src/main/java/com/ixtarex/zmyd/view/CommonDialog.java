/*
 * Builds a plain dialog view in code, so no layout file is used. Builder collects the texts and
 * listeners, and create lays out the title, the message and a button row in a white vertical
 * LinearLayout sized to 4/5 of the screen width. Button taps go to the listener with the dialog
 * and BUTTON_NEGATIVE or BUTTON_POSITIVE.
 */
package com.ixtarex.zmyd.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.unit.DensityUtil;

/**
 * Prompt dialog with a title, a message and up to two buttons, built with its Builder. A button
 * does not close the dialog by itself: its listener decides (a null listener just dismisses).
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context);
        // Must run before any setContentView, which create does later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Only stores values until create; each call to create builds a new dialog from them.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Buttons left unset are not shown; the negative one comes first (left).
         */
        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(context);
            int padding = DensityUtil.dpToPx(context, 16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            // Title and message views are always added, so an unset one shows as empty space with
            // its padding.
            TextView titleView = createText(title, 17, Color.parseColor("#333333"), padding);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(titleView);
            root.addView(createText(message, 15, Color.parseColor("#666666"), padding));

            // A default LinearLayout is horizontal, so the buttons sit side by side.
            LinearLayout buttons = new LinearLayout(context);
            if (negativeText != null) {
                addButton(buttons, dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE,
                        Color.parseColor("#a9a9a9"), padding);
            }
            if (positiveText != null) {
                addButton(buttons, dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE,
                        Color.parseColor("#4b5996"), padding);
            }
            root.addView(buttons);

            dialog.setContentView(root);
            // Example: a 1080px-wide screen gives an 864px dialog. This is set after
            // setContentView, on the dialog's window.
            dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        private TextView createText(String text, int sizeSp, int color, int padding) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(sizeSp);
            view.setTextColor(color);
            view.setGravity(Gravity.CENTER);
            // The bottom padding is half, which tightens the gap below each text.
            view.setPadding(padding, padding, padding, padding / 2);
            return view;
        }

        private void addButton(LinearLayout buttons, final CommonDialog dialog, String text,
                               final DialogInterface.OnClickListener listener, final int which, int color, int padding) {
            TextView button = createText(text, 16, color, padding);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // which lets one shared listener tell the two buttons apart.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // Width 0 with weight 1: two buttons split the row equally, and a single button takes
            // the whole row.
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
