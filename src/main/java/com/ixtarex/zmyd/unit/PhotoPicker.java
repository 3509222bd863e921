/*
 * Offers a choice between taking a photo and picking one from the gallery, then starts the
 * matching screen for a result. The photo's file is kept in the static cameraFile. This lets
 * onActivityResult find it later, because the camera writes to the file and not into the result.
 */
package com.ixtarex.zmyd.unit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Lets the user take a photo or pick one from the gallery. The answer comes to the activity's
 * onActivityResult: request code 1 for the camera, whose photo is in cameraFile, and 2 for the
 * gallery, whose picture is the intent's data.
 */
public class PhotoPicker {
    /**
     * Set only by takePhoto. It keeps the last photo's file until the next photo replaces it.
     */
    public static File cameraFile;

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * context must be an Activity, which receives the result.
     */
    public static void selectPhoto(Context context) {
        // Any context that is not an Activity fails at this cast with a ClassCastException.
        final Activity activity = (Activity) context;
        new AlertDialog.Builder(activity)
                .setTitle("选择图片")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the item array: 0 is "拍照", and anything else is the
                        // gallery.
                        if (which == 0) {
                            takePhoto(activity);
                        } else {
                            pickFromGallery(activity);
                        }
                    }
                })
                .show();
    }

    /**
     * The photo goes to a new file in DCIM/Camera, the folder MyApplication creates.
     */
    private static void takePhoto(Activity activity) {
        if (!isSdCardMounted()) {
            // Without a mounted card, no file is made and cameraFile keeps its earlier value.
            ToastUtils.showToast("没有可用的存储卡", activity);
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/");
        // The name is unique per millisecond, for example IMG_<current time in ms>.jpg.
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app save the full picture into cameraFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        activity.startActivityForResult(intent, 1);
    }

    private static void pickFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images in external storage. The result is a content uri in the
        // intent's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 2);
    }
}
