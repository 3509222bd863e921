/*
 * Lets a user file a complaint message by choosing a type, then giving either a free-text title
 * (type position 0) or a store picked from a list loaded from the server (position 1), plus the
 * content. onCreate wires the views, fills the fixed two-entry type list and starts the store
 * request, whose callback keeps the result in bean1 for the store dialog. The type popup writes
 * typeNum and resets isStore, the store dialog writes isStore and keyword2, and the commit handler
 * reads all of these. A successful submission shows the server's message and closes the screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.ComplaintsAdapter;
import com.ixtarex.zmyd.adapter.StoreSwitchAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AlertDialogSwitchBean;
import com.ixtarex.zmyd.bean.ComplaintsBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

public class ComplaintsActivity extends BaseHeadActivity {
    private TextView type, keyword2;
    private EditText keyword, content;
    private Button btn_commit;
    private PopupWindow typePopupWindow;
    private ListView list;
    private ComplaintsAdapter adapter;
    /**
     * Store list parsed by LoadStoresCallback; it is null until that request returns, and the
     * store dialog shows whatever it holds when opened.
     */
    private List<AlertDialogSwitchBean> bean1;
    /**
     * isStore holds the chosen store_id, with 0 meaning none chosen; typeNum is the selected type
     * position, 0 for the title field and 1 for the store picker.
     */
    private int isStore = 0, typeNum = 0;
    /**
     * Fixed type list shown in the popup; its positions line up with typeNum, and only each
     * entry's name is read, for the type label.
     */
    private List<ComplaintsBean> bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints);
        setHeadTitle("投诉留言", view -> {
            finish();
        });
        setupViews();
        Gson gson = new Gson();
        // Parsed before initViews, so the type list exists before the popup can be opened.
        bean = gson.fromJson("[{\"name\":\"无\"}, {\"name\":\"投诉店铺\"}]", new TypeToken<List<ComplaintsBean>>() {
        }.getType());
        initViews();
    }

    private void initViews() {
        // Fetched once at start, so the store dialog can be opened later without another request.
        ApiRequests.getStoreList(context, new LoadStoresCallback(context));
    }

    private void setupViews() {
        type = (TextView) findViewById(R.id.type);
        type.setOnClickListener(v -> {
            showPopupWindow(type);
        });
        keyword = (EditText) findViewById(R.id.keyword);
        keyword2 = (TextView) findViewById(R.id.keyword2);
        content = (EditText) findViewById(R.id.content);
        btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(v -> {
            // Both strings are trimmed, so input made only of spaces counts as empty. keywordStr
            // would stay empty only for a typeNum other than 0 or 1, which the two-entry type list
            // never produces.
            String keywordStr = "", contentStr = content.getText().toString().trim();
            if (typeNum == 0) {
                keywordStr = keyword.getText().toString().trim();
                if (TextUtils.isEmpty(keywordStr)) {
                    ToastUtils.showToast("请填写标题", context);
                    return;
                }
            } else if (typeNum == 1) {
                // In store mode the keyword is the store name that the dialog wrote into keyword2,
                // so this empty check also ensures a store was picked.
                keywordStr = keyword2.getText().toString().trim();
                if (TextUtils.isEmpty(keywordStr)) {
                    ToastUtils.showToast("请选择店铺名或者编号", context);
                    return;
                }
            }

            // Content is checked after the keyword, so when both are missing the keyword message
            // is shown first.
            if (TextUtils.isEmpty(contentStr)) {
                ToastUtils.showToast("请输入内容", context);
            } else {
                // The request carries the type position, the title or store name, the store_id (0
                // in title mode) and the content.
                ApiRequests.submitComplaint(context, typeNum, keywordStr, isStore, contentStr, new SubmitCallback(context));
            }
        });
    }

    /**
     * Opens a drop-down under the type label listing the fixed types. The label's arrow icon is
     * swapped while it is open and restored by the dismiss listener. Each call builds a new popup,
     * list and adapter.
     */
    private void showPopupWindow(View view) {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_copmlants_spinner_icon2);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set from
        // its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        type.setCompoundDrawables(null, null, drawable, null);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.transparent));
        layout.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(DensityUtil.dp2px(context, 10.0F), 0, 0, 0);
        View textEntryView = View.inflate(context, R.layout.popupwindows_complaints, null);
        list = (ListView) textEntryView.findViewById(R.id.list);
        adapter = new ComplaintsAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view1, position, id) -> {
            typeNum = position;
            // Changing the type drops any earlier store choice, so a stale store_id or store name
            // cannot be submitted under the new type.
            isStore = 0;
            keyword2.setText("");
            type.setText(bean.get(position).name);
            if (typeNum == 0) {
                keyword.setVisibility(View.VISIBLE);
                keyword2.setVisibility(View.GONE);
            } else if (typeNum == 1) {
                keyword2.setVisibility(View.VISIBLE);
                keyword.setVisibility(View.GONE);
                // The listener is attached here, so keyword2 opens the store dialog only after
                // store mode has been picked.
                keyword2.setOnClickListener(v -> {
                    showStoresDialog(bean1);
                });
            }
            typePopupWindow.dismiss();
        });
        layout.addView(textEntryView);
        typePopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        typePopupWindow.setAnimationStyle(R.style.popwin_anim_style);
        typePopupWindow.setFocusable(true);
        typePopupWindow.setOutsideTouchable(true);
        // A non-null background together with outside-touchable lets a touch outside the popup
        // dismiss it.
        typePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        typePopupWindow.showAsDropDown(view, 0, 0);
        typePopupWindow.update();
        typePopupWindow.setOnDismissListener(() -> {
            Drawable drawable1 = context.getResources().getDrawable(R.mipmap.ic_copmlants_spinner_icon);
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            type.setCompoundDrawables(null, null, drawable1, null);
        });
        adapter.setItems(bean);
    }

    /**
     * Shows the stores in a dialog with a fixed height of 500 dp. Picking one writes its
     * store_name into keyword2 and its store_id into isStore, then closes the dialog. The
     * parameter hides the type-list field, so positions here index the store list.
     */
    private void showStoresDialog(List<AlertDialogSwitchBean> bean) {
        View dialog = LayoutInflater.from(context).inflate(R.layout.alertdialog_switch_store, null);
        ListView list = (ListView) dialog.findViewById(R.id.list);
        StoreSwitchAdapter adapter = new StoreSwitchAdapter(context);
        list.setAdapter(adapter);
        adapter.setItems(bean);
        adapter.notifyDataSetChanged();
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        // The window content is set after show because AlertDialog installs its own layout when it
        // is first shown, and that would replace content set earlier.
        dlg.show();
        dlg.getWindow().setContentView(dialog);
        WindowManager.LayoutParams layoutParams = dlg.getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = DensityUtil.dp2px(context, 500.0F);
        dlg.getWindow().setAttributes(layoutParams);
        list.setOnItemClickListener((parent, view, position, id) -> {
            keyword2.setText(bean.get(position).store_name);
            this.isStore = bean.get(position).store_id;
            dlg.dismiss();
        });
    }

    /**
     * Handles the submit response: on a returned info string it shows that text and closes the
     * activity.
     */
    class SubmitCallback extends ApiResponseHandler {

        public SubmitCallback(Context context) {
            super(context);

            withLoading("请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, context);
            finish();
        }
    }

    class LoadStoresCallback extends ApiResponseHandler {

        public LoadStoresCallback(Context context) {
            super(context);
            withLoading("请稍侯");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            Gson gson = new Gson();
            // Each time the store request returns, bean1 is replaced with the newly parsed list.
            bean1 = gson.fromJson(info, new TypeToken<List<AlertDialogSwitchBean>>() {
            }.getType());
            LogUtil.logError(bean1.toString());

        }
    }
}
