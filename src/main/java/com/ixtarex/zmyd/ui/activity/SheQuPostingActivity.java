/*
 * Collects a title, a body and up to MAX_IMAGES photos, then posts them with communityRelease.
 * Photos come back through onActivityResult from PhotoPicker. The static addPickedImage compresses
 * each one, writes it to a cache file and stores the path in the list that release() sends.
 * ShenQingSHActivity reuses that method with its own list and layout. Title and body are trimmed
 * and checked in that order, so an empty title is reported before an empty body.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.crop.ImageCompressUtil;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.PhotoPicker;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发表帖子 in the group "gid": title, content and pictures go to communityRelease. On success the
 * group screen gets RESULT_OK with "IsLoading" true and reloads its posts.
 */
public class SheQuPostingActivity extends BaseHeadActivity {

    private static final int MAX_IMAGES = 9;

    /**
     * Is -1 when the starter passed no gid, and is sent as it is.
     */
    private int groupId;
    private EditText titleInput;
    private EditText contentInput;
    private LinearLayout imageLayout;
    /**
     * Absolute paths of the compressed cache files, in the order they were picked; only
     * addPickedImage adds to it.
     */
    private List<String> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_she_qu_posting);
        groupId = getIntent().getIntExtra("gid", -1);
        setHeadTitle("发表帖子", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setRightButton("发表", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
            }
        });
        titleInput = (EditText) findViewById(R.id.edt_title);
        contentInput = (EditText) findViewById(R.id.edt_content);
        imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is checked before the picker opens. A pick that fails to decode or
                // save adds nothing, so the count rises only when a photo is stored.
                if (images.size() < MAX_IMAGES) {
                    PhotoPicker.selectPhoto(SheQuPostingActivity.this);
                } else {
                    ToastUtils.showToast("最多上传" + MAX_IMAGES + "张图片", context);
                }
            }
        });
    }

    private void release() {
        String title = titleInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showToast("请输入标题", context);
        } else if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast("请输入内容", context);
        } else {
            try {
                // A FileNotFoundException raised while communityRelease handles the listed files
                // is caught here, with a toast asking the user to pick again.
                ApiRequests.communityRelease(context, groupId, title, content, images, new ReleaseCallback(context));
            } catch (FileNotFoundException e) {
                ToastUtils.showToast("图片不存在,请重新选择", context);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; requestCode tells addPickedImage which source to read.
        if (resultCode == RESULT_OK) {
            addPickedImage(requestCode, data, images, imageLayout);
        }
    }

    /**
     * Compresses the photo PhotoPicker returned (request 1 camera into PhotoPicker.cameraFile,
     * 2 gallery in the intent data) into a new file of the cache folder, adds its path to the
     * upload list and its thumbnail in front of the add button, the layout's last child.
     */
    public static void addPickedImage(int requestCode, Intent data, List<String> images, LinearLayout imageLayout) {
        Context context = imageLayout.getContext();
        Bitmap bitmap = null;
        // Gallery: the picture is decoded, sampled to the screen width, then passed to
        // compress(Bitmap), which returns null if the decode failed.
        if (requestCode == 2 && data != null && data.getData() != null) {
            bitmap = ImageCompressUtil.compress(ImageCompressUtil.getBitmapFromUri(data.getData(), context), context);
        } else if (requestCode == 1 && PhotoPicker.cameraFile != null && PhotoPicker.cameraFile.exists()) {
            // Camera: the file PhotoPicker wrote is decoded from its path.
            bitmap = ImageCompressUtil.compress(PhotoPicker.cameraFile.getAbsolutePath(), context);
        }
        if (bitmap == null) {
            return;
        }
        // A time-stamped name gives each picked photo its own file, so earlier ones are not
        // overwritten.
        File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The compressed bitmap is encoded again, at quality 90, into the file that is
            // uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            // If the write fails, neither the path nor the thumbnail is added, so the list and the
            // layout stay in step.
            return;
        }
        images.add(file.getAbsolutePath());
        int size = DensityUtil.dpToPx(context, 70);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = DensityUtil.dpToPx(context, 5);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        // Index childCount - 1 inserts before the last child, so the add button stays at the end.
        // With two thumbnails and the button (3 children), the new one goes to index 2.
        imageLayout.addView(image, imageLayout.getChildCount() - 1, params);
    }

    /**
     * Runs on communityRelease's reply and shows progress text while it waits.
     */
    class ReleaseCallback extends ApiResponseHandler {

        public ReleaseCallback(Context context) {
            super(context);
            withLoading("正在发表,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, SheQuPostingActivity.this.context);
            setResult(RESULT_OK, new Intent().putExtra("IsLoading", true));
            finish();
        }
    }
}
