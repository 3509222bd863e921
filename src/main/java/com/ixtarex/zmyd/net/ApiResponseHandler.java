/*
 * Turns raw HTTP responses into callbacks for a JSON body with a state field and an info field.
 * onSuccess decodes UTF-8 text, and on state "success" it tries info as an object, then an array,
 * then a string, calling onInfoString after whichever worked. Any other state goes to showError.
 * Failures, including parse errors caught in onSuccess, map the status code to a string resource
 * shown through a toast and showError. A loading dialog is made in onStart and dismissed in
 * onFinish only if withLoading or enableLoading was called before the request began.
 */
package com.ixtarex.zmyd.net;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyAppBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.unit.ActivityStack;
import com.ixtarex.zmyd.unit.Logger;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandler extends AsyncHttpResponseHandler {

    private Context context;
    /**
     * Defaults: no loading dialog, and toasts on.
     */
    private boolean showDialog = false;
    private boolean showToast = true;
    private Dialog loadingDialog;

    private String loadingMessage;
    private boolean enabled = true;

    public ApiResponseHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String data = new String(responseBody, "UTF-8");
            Logger.logError("statusCode:" + statusCode);
            Logger.logError("数据:" + data);
            // Gson supplies state while JSONObject supplies info. If the body is not valid JSON,
            // either parse throws and the outer catch hands the error to onFailure.
            MyAppBean bean = new Gson().fromJson(data, MyAppBean.class);
            JSONObject jsonObject = new JSONObject(data);
            if ("success".equals(bean.state)) {
                try {
                    // If info is an object, onInfoObject and then onInfoString run. A
                    // JSONException here, as when info is an array or plain text, falls through to
                    // the array attempt and then to the string.
                    onInfoObject(jsonObject.getJSONObject("info"));
                    onInfoString(jsonObject.getString("info"));

                } catch (JSONException e) {
                    try {
                        onInfoArray(jsonObject.getJSONArray("info"));
                        onInfoString(jsonObject.getString("info"));
                    } catch (Exception e1) {
                        // If info is missing, this throws too, and the outer catch reports it as a
                        // failure.
                        onInfoString(jsonObject.getString("info"));
                    }

                }
            } else {
                showError(jsonObject.getString("info"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The original status, such as 200, is passed on, so a malformed body lands in the
            // final else branch of onFailure.
            onFailure(statusCode, headers, responseBody, e);
        }
    }
    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        Context activity = this.context;
        try {
        if (activity != null) {
            // Branches are tested in order: exactly 0, then 500 and up, then 400 and up, then
            // anything else. For example, 503 gives the server-error text, 404 the request-error
            // text and 200 the busy text.
            if (i == 0) {
                ToastUtils.showToastResource(R.string.error_http_fail_connet_server, context);
                showError(context.getString(R.string.error_http_fail_connet_server));
            } else if (i >= 500) {
                ToastUtils.showToastResource(R.string.error_http_server_error, context);
                showError(context.getString(R.string.error_http_server_error));
            } else if (i >= 400) {
                ToastUtils.showToastResource(R.string.error_http_request, context);
                showError(context.getString(R.string.error_http_request));
            } else {
                ToastUtils.showToastResource(R.string.error_http_server_busy, context);
                showError(context.getString(R.string.error_http_server_busy));
            }
        }
        }catch (Exception e){
            e.printStackTrace();
            // An empty message makes showError do nothing.
            showError("");
        }
    }

    /**
     * Subclasses override these hooks; each does nothing by default.
     */
    public void onInfoObject(JSONObject object) {

    }

    public void onInfoArray(JSONArray array) {

    }

    public void onInfoString(String string) {

    }

    public void showError(String msg ) {
        if (!TextUtils.isEmpty(msg)) {
            if (context != null) {
                // Session data is cleared and all tracked activities are finished before
                // LoginActivity starts, leaving the user on the login screen. The toast below
                // still shows the message.
                if (msg.equals("请先登录！")) {
                    SessionCache.logout(context);
                    SessionCache.clearUserInfo();
                    ActivityStack.finishAll();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                if (showToast) {
                    ToastUtils.showToast(msg, context);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is only made here, so withLoading or enableLoading must be called before the
        // request starts.
        if (showDialog) {
            loadingDialog = createLoadingDialog(context);
            loadingDialog.show();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Dismiss errors, for example when the dialog's window has gone, are only printed.
        if (showDialog && loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示loading 默认是不显示loading
     */
    public ApiResponseHandler withLoading(String message) {
        showDialog = true;
        loadingMessage = message;
        return this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void enableLoading() {
        showDialog = true;
    }

    public void disableToast() {
        showToast = false;
    }

    /**
     * Builds the dialog from layout_loading_dialog. It starts the cirle animation on the image
     * with a linear interpolator for an even speed, and sets the inner dialog_view layout as
     * content at wrap-content size.
     */
    public Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);

        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.cirle);

        // 使用ImageView显示动画
        hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator());
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(// 设置布局
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return loadingDialog;
    }

}
