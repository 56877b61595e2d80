/*
 * Stand-in for Sina Weibo's share SDK (no registry serves it): only the members AppActivity
 * and WBShareActivity use.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    public Bitmap image;

    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
