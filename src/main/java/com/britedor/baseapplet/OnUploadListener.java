/*
 * Callback that receives the path of each local item picked for upload.
 */
package com.britedor.baseapplet;

interface OnUploadListener {
    void onUpload(String filePath);
}
