/*
 * Starts the attachment upload through FileUploader.uploadFile on a new thread, so upload returns
 * at once. The slot number in the tag keeps the replies of several attachments apart.
 */
package app.net;

import app.callback.FileUploader;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Uploads one attachment of a leave form. The upload runs on its own thread (FileUploader posts
 * the reply to the UI thread); the reply is tagged "uploadData_" + the attachment's slot, and its
 * first row holds file_list[0].filefullpath.
 */
public class FileUploadRequest extends FileUploader {
    public FileUploadRequest(UploadResultHandler resultHandler) {
        super(resultHandler);
    }

    /*附件上傳	/file	 	save*/
    public void upload(String host, JSONObject params, String accessToken, String filePath, int slot) {
        String path = "oauth_upload/service/web-leave_agent/file/save";
        // Slot 2 gives the tag "uploadData_2". Every call starts a thread of its own, so
        // concurrent uploads are not queued.
        new Thread(() -> uploadFile("uploadData_" + slot, host, path, params, accessToken, filePath, null)).start();
    }
}
