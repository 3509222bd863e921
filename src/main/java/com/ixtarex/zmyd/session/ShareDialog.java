/*
 * Builds and shows a dialog of share buttons, each of which starts a ShareAction for one
 * SHARE_MEDIA platform. The static context must be set to an Activity before showShareDialog is
 * called, because every button casts it. An empty image or target URL is replaced by a fixed
 * default, while SMS and EMAIL also append the caller's own URL to the text. The SINA button first
 * loads a 140x140 bitmap on a new thread into shareImage, then hands a flag to a Handler that
 * shares the bitmap or shows a toast. Before each share, showWaitDialog installs a fresh
 * ProgressDialog in Config.dialog.
 */
package com.ixtarex.zmyd.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareDialog {
    /**
     * Used to inflate the layout, build both dialogs and create every UMImage. It is also cast to
     * Activity for each ShareAction.
     */
    public static Context context;
    /**
     * Each call overwrites these static fields with views from the newly inflated layout.
     */
    private static TextView qqView,qzoneView,wechatView,wxCircleView,sinaView,tencentView,smsView,gmailView;
    /**
     * Written by the worker thread and read by the Handler. It holds the most recently loaded
     * bitmap, or null if loading failed.
     */
    public static Bitmap shareImage = null;
    public static void showShareDialog(String image,String targetUrl,String title,String word){
        // 短信和邮件正文使用传入的原始链接
        final String rawTargetUrl = targetUrl;
        if (TextUtils.isEmpty(image)){
            image = "http://img1.imgtn.bdimg.com/it/u=1945716465,2733267266&fm=21&gp=0.jpg";
        }
        if (TextUtils.isEmpty(targetUrl)){
            targetUrl = "http://shop.example/index.php?g=Portal&m=Index&a=regsuccess&parentCode=PARENT_CODE";
        }
        // The listeners need final captures, and image and targetUrl are reassigned above, so they
        // are copied into final locals.
        final String text = word;
        final String title2 = title;
        final String image2 = image;
        final String targetUrl2 = targetUrl;
        AlertDialog dialog;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share,null);

        qqView = (TextView) view.findViewById(R.id.qq);
        qzoneView = (TextView) view.findViewById(R.id.qzone);
        wechatView = (TextView) view.findViewById(R.id.wechat);
        wxCircleView = (TextView) view.findViewById(R.id.wxcircle);
        sinaView = (TextView) view.findViewById(R.id.sina);
        tencentView = (TextView) view.findViewById(R.id.tx);
        smsView = (TextView) view.findViewById(R.id.sms);
        gmailView = (TextView) view.findViewById(R.id.gmail);
        qqView.setOnClickListener(new View.OnClickListener() {//分享到QQ好友
            @Override
            public void onClick(View view) {
                showWaitDialog();
                // showWaitDialog runs first so Config.dialog is set before share() starts. No
                // callback is given, so the result is not reported back here.
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ)
                        .setCallback(null)
                        .withText(text)
                        .withTitle(title2)
                        .withMedia(new UMImage(context,image2))
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        qzoneView.setOnClickListener(new View.OnClickListener() {//分享到QQ空间
            @Override
            public void onClick(View view) {
                showWaitDialog();
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE)
                        .setCallback(null)
                        .withText(text)
                        .withTitle(title2)
                        .withMedia(new UMImage(context,image2))
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        wechatView.setOnClickListener(new View.OnClickListener() {//微信好友
            @Override
            public void onClick(View view) {
                showWaitDialog();
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(null)
                        .withMedia(new UMImage(context,image2))
                        .withText(text)
                        .withTitle(title2)
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        wxCircleView.setOnClickListener(new View.OnClickListener() {//微信朋友圈
            @Override
            public void onClick(View view) {
                showWaitDialog();
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(null)
                        .withText(text)
                        .withTitle(title2)
                        .withMedia(new UMImage(context,image2))
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        // The no-argument Handler binds to the Looper of the thread calling showShareDialog, so
        // that thread needs one. The SINA share and the toast both run there.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // "isFalg" must match the key written by the worker thread below. "true" means the
                // bitmap loaded.
                if (msg.getData().get("isFalg").equals("true")){
                    showWaitDialog();
                    // The SINA share uses the loaded bitmap in shareImage rather than the image
                    // URL, and the wait dialog is set up only after loading succeeds.
                    new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA)
                            .setCallback(null)
                            .withText(text)
                            .withTitle(title2)
                            .withMedia(new UMImage(context,shareImage))
                            .withTargetUrl(targetUrl2)
                            .share();
                }else {
                    ToastUtils.showToast("图片压缩出错,微博分享失败!",context);
                }

            }
        };
        sinaView.setOnClickListener(new View.OnClickListener() {//微博
            @Override
            public void onClick(View view) {
                // loadBitmapSync blocks, so it runs on a new thread started on each tap. The
                // result returns only through the Handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The image is loaded at a 140x140 target size.
                        shareImage = ImageLoaderUtil.loadBitmapSync(image2, new ImageSize(140,140));
                        String flag ;
                        if (shareImage == null){
                            flag = "false";
                        }else {
                            flag = "true";
                        }
                        android.os.Message message = new android.os.Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("isFalg",flag);
                        message.setData(bundle);
                        handler.sendMessage(message);

                    }
                }).start();
            }
        });
        tencentView.setOnClickListener(new View.OnClickListener() {//腾讯微博
            @Override
            public void onClick(View view) {
                showWaitDialog();
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.TENCENT)
                        .setCallback(null)
                        .withText(text)
                        .withTitle(title2)
                        .withMedia(new UMImage(context,image2))
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        smsView.setOnClickListener(new View.OnClickListener() {//短信
            @Override
            public void onClick(View view) {
                showWaitDialog();
                // The text becomes the caller's text, a space and the caller's URL. For example,
                // "hi" and "u" give "hi u".
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SMS)
                        .setCallback(null)
                        .withText(text+" "+rawTargetUrl)
                        .withTitle(title2)
                        .withMedia(new UMImage(context,image2))
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        gmailView.setOnClickListener(new View.OnClickListener() {//邮件
            @Override
            public void onClick(View view) {
                showWaitDialog();
                // Builds the text the same way as SMS: the caller's text, a space and the caller's
                // URL.
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.EMAIL)
                        .setCallback(null)
                        .withText(text+" "+rawTargetUrl)
                        .withMedia(new UMImage(context,image2))
                        .withTitle(title2)
                        .withTargetUrl(targetUrl2)
                        .share();
            }
        });
        dialog = new AlertDialog.Builder(context).create();
        // show() runs the dialog's onCreate, which installs the stock alert layout. Setting the
        // content view afterwards replaces it with the share layout, so this order matters.
        dialog.show();
        dialog.getWindow().setContentView(view);
        // Width and height are set to WRAP_CONTENT so the window fits the share layout instead of
        // the default dialog width.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }
    /**
     * The ProgressDialog is created and stored in Config.dialog but not shown here. Each tap
     * replaces the one stored before.
     */
    private static void showWaitDialog(){
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("请稍后...");
            Config.dialog = progressDialog;
    }
}
