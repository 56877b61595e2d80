/*
 * openPhoto starts a gallery pick from the activity stored by init, the result comes back through
 * onActivityResult, and getPath turns the returned Uri into a file path that OssUtil.upFile
 * uploads to the head-icon folder. The shared instance holds the activity, so init must run before
 * openPhoto.
 */
package com.cyviren.upload;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 网页选择头像：打开系统相册，选中的图片上传到 OssUtil.headIconRoot 下
 */
public class ImagePicker {

    /**
     * The request code tells this picker's result apart from every other result the activity
     * receives.
     */
    private static final int REQUEST_PICK_IMAGE = 0x1001;
    private static ImagePicker instance;
    private Activity activity;

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public static void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // activity stays null until init has been called, so calling openPhoto before init fails
        // here.
        getInstance().activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * AppActivity hands every result here; only this picker's own result is taken.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        String path = getPath(data.getData());
        if (path != null) {
            OssUtil.upFile(path, OssUtil.headIconRoot);
        }
    }

    private String getPath(Uri uri) {
        // A file Uri carries the path itself; any other Uri is looked up through the DATA column,
        // and when the cursor is null or empty the path stays null and nothing is uploaded.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
