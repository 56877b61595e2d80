package com.cyviren.upload;

/**
 * This callback is used in OssUtil
 */
public interface IUploadFileCallback {
    /**
     * Called by upFile with the key passed to the success or failure callback of the upload.
     */
    public void onSuccCallbck(String objectKey);

    public  void onFailCallback(String objectKey);
}
