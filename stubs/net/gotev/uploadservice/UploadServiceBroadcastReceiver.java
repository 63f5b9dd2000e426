/*
 * Stand-in for the upload library net.gotev.uploadservice 2.x (UploadServiceBroadcastReceiver):
 * receives the status broadcasts MultipartUploadRequest sends and calls the overridable
 * onProgress, onError, onCompleted and onCancelled on the main thread.
 */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Turns the status broadcasts from MultipartUploadRequest into the overridable callbacks. No
 * status sent here ever reaches onCancelled, which the real library calls when an upload is
 * cancelled.
 */
public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String uploadId = intent.getStringExtra("id");
        String status = intent.getStringExtra("status");
        if (MultipartUploadRequest.STATUS_PROGRESS.equals(status))
            onProgress(uploadId, intent.getIntExtra("progress", 0));
        else if (MultipartUploadRequest.STATUS_COMPLETED.equals(status))
            onCompleted(uploadId, intent.getIntExtra("responseCode", 0), intent.getByteArrayExtra("body"));
        else if (MultipartUploadRequest.STATUS_ERROR.equals(status))
            onError(uploadId, (Exception) intent.getSerializableExtra("exception"));
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(MultipartUploadRequest.BROADCAST_ACTION);
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void onProgress(String uploadId, int progress) {
    }

    public void onError(String uploadId, Exception exception) {
    }

    public void onCompleted(String uploadId, int serverResponseCode, byte[] serverResponseBody) {
    }

    public void onCancelled(String uploadId) {
    }
}
