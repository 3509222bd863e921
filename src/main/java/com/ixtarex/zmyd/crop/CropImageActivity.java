/*
 * Fills the screen with a ClipImageLayout. The right header button saves its clip to a cache file
 * and sends that file to updateAvatar. Without a sourceBitmap the screen shows a toast and closes
 * before any view is built, because ClipImageLayout reads the bitmap in its constructor.
 * AvatarCallback sets RESULT_OK and finishes only when the server replies, so the caller sees
 * success only after a completed upload.
 */
package com.ixtarex.zmyd.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops ClipImageLayout.sourceBitmap to a square and uploads it as the user's avatar; the
 * calling screen reloads the profile when this one closes.
 */
public class CropImageActivity extends BaseHeadActivity {

    /**
     * Created only when sourceBitmap is present.
     */
    private ClipImageLayout clipImageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ClipImageLayout.sourceBitmap == null) {
            ToastUtils.showToast("图片读取失败", context);
            finish();
            // The return keeps onCreate from building the layout after finish().
            return;
        }
        clipImageLayout = new ClipImageLayout(this);
        setContentView(clipImageLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setHeadTitle("裁剪头像", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setRightButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadAvatar();
            }
        });
    }

    /**
     * The cropped square goes to a JPEG file in the cache folder, which is sent as "Ava".
     */
    private void uploadAvatar() {
        // The same file name is used every time, so each crop overwrites the last one.
        File avatar = new File(getCacheDir(), "avatar.jpg");
        try {
            FileOutputStream out = new FileOutputStream(avatar);
            // Encoded at quality 90, and the stream is closed before the upload reads the file.
            clipImageLayout.clip().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ApiRequests.updateAvatar(context, avatar, new AvatarCallback(context));
        } catch (IOException e) {
            ToastUtils.showToast("头像保存失败", context);
        }
    }

    /**
     * withLoading shows progress text while the request runs.
     */
    class AvatarCallback extends ApiResponseHandler {
        public AvatarCallback(Context context) {
            super(context);
            withLoading("正在上传,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, context);
            setResult(RESULT_OK);
            finish();
        }
    }
}
