/*
 * Compares the server's newest Android versionCode with this app's own and either offers an update
 * or reports that there is none. checkUpdate sends the request, and the inner VersionCallback
 * decides on the answer and builds the dialog. The one setting, showLatestNotice, is read when the
 * answer arrives. It therefore has to be changed on the same instance before checkUpdate is
 * called.
 */
package com.ixtarex.zmyd.unit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.ixtarex.zmyd.bean.AppUpDateBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;

/**
 * Asks the server for the newest Android version. When it is newer than this app's versionCode,
 * a dialog offers its download page; otherwise a toast says the app is up to date, unless
 * disableLatestNotice was called (the quiet check at start-up).
 */
public class AppUpdater {
    /**
     * Affects only the "already newest" toast. A newer version always opens the dialog.
     */
    private boolean showLatestNotice = true;

    public void disableLatestNotice() {
        showLatestNotice = false;
    }

    public void checkUpdate(Context context) {
        ApiRequests.androidVersion(context, new VersionCallback(context));
    }

    /**
     * force_update "1" is a forced update: the dialog cannot be dismissed, and going to the
     * download closes the app's screens.
     */
    private void showUpdateDialog(final Context context, final AppUpDateBean bean) {
        // Any other value, including null, gives the normal dialog that can be put off.
        final boolean force = "1".equals(bean.force_update);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本");
        builder.setMessage("有新版本可以下载，是否立即更新？");
        // Not cancelable means back and taps outside do not close it. Without a negative button,
        // the only choice left is to update.
        builder.setCancelable(!force);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The download page opens in whatever app handles the url. The dialog is shown in
                // this context, so it needs to be a screen's context.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bean.download_url)));
                if (force) {
                    // This runs only after the download page was started, so the user lands there
                    // and not on a closed app.
                    ActivityStack.finishAll();
                }
            }
        });
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * An inner class, so the response can read showLatestNotice and call showUpdateDialog of this
     * AppUpdater.
     */
    class VersionCallback extends ApiResponseHandler {
        private Context context;

        public VersionCallback(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * version is the newest versionCode as text.
         */
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            AppUpDateBean bean = new Gson().fromJson(info, AppUpDateBean.class);
            // For example, a version of " 12" trims to 12, and against a versionCode of 11 it
            // opens the dialog. An equal or lower value only leads to the toast.
            if (Integer.parseInt(bean.version.trim()) > DensityUtil.getVersionCode(context)) {
                showUpdateDialog(context, bean);
            } else if (showLatestNotice) {
                ToastUtils.showToast("当前已是最新版本", context);
            }
        }
    }
}
