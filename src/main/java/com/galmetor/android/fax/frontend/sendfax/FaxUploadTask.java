/*
 * Sends the files chosen for one fax as a single multipart upload and reacts to its result. In the
 * background, each selected URI becomes a local path: content URIs are copied into a temp folder
 * on external storage, and other URIs are used through their path. All paths are then attached as
 * "fax[]" parts. If any file could not be copied or attached, nothing is sent and onPostExecute
 * reports it. If the whole-megabyte total is over 20, the activity is finished with a size-error
 * flag. Otherwise the upload starts with the phone number, device id and a WSSE header. The
 * receiver registered in the constructor gets progress and the result. On success it inserts a fax
 * row with status "0" and starts the periodic sync, so the sync adapter can poll that fax.
 */
package com.galmetor.android.fax.frontend.sendfax;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.galmetor.android.fax.R;
import com.galmetor.android.fax.util.FaxHelper;
import com.galmetor.android.fax.database.FaxProvider;
import com.galmetor.android.fax.frontend.AppPreferences;
import com.galmetor.android.fax.frontend.MainActivity;
import com.galmetor.android.fax.sync.SyncUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters and returns nothing. All working state lives in instance fields, and an
 * AsyncTask can be executed only once, so each send needs a new instance.
 */
public class FaxUploadTask extends AsyncTask<Void, Void, Void> {
    /**
     * uploadedPaths fills in URI order during doInBackground. A URI whose copy fails adds no
     * entry.
     */
    private ArrayList<String> selectedUris, uploadedPaths;
    private ProgressDialog progressDialog;
    /**
     * Holds the id returned by startUpload. Every receiver callback except onProgress sets it back
     * to null.
     */
    private String uploadState = "";
    private Context appContext;
    private Uri fileUri;
    private File faxDirectory;
    /**
     * phoneNumber is sent as "faxnumber" and stored in the database row. fileTypesText is a
     * ';'-separated list of types.
     */
    private String phoneNumber = "", fileTypesText;
    private String[] fileTypeList;
    private SendFaxActivity faxActivity;
    private AppPreferences userSettings;
    /**
     * Not used for the upload; it is only written into the database row.
     */
    private int pageCount;
    /**
     * Set on the background thread by a failed copy or attach. doInBackground reads it to skip the
     * upload, and onPostExecute reads it to clean up.
     */
    private boolean fileMissing;

    /**
     * The activity passed in must be a SendFaxActivity, because the constructor casts it.
     */
    public FaxUploadTask(ArrayList<String> selectedUris, String phoneNumber,
                         ProgressDialog progressDialog, Context appContext, int pageCount,
                         String fileTypesText, Activity faxActivity, boolean coverSheetFlag) {

        this.selectedUris = selectedUris;
        this.uploadedPaths = new ArrayList<>();
        this.phoneNumber = phoneNumber;
        this.progressDialog = progressDialog;
        // Registration, unregistration and toasts all use this one application context, so
        // unregister always receives the context the receiver was registered with.
        this.appContext = appContext.getApplicationContext();
        this.pageCount = pageCount;
        this.faxActivity = (SendFaxActivity) faxActivity;
        this.fileTypesText = fileTypesText;
        // For example, "pdf;jpg" becomes ["pdf", "jpg"]. Entry i describes selectedUris entry i,
        // so the list needs at least as many entries as there are URIs.
        this.fileTypeList = this.fileTypesText.split("\\;");
        userSettings = new AppPreferences(appContext);
        // Field initializers run before the constructor body, so uploadReceiver already exists
        // here. Registering before execute means no broadcast from the upload can arrive unheard.
        this.uploadReceiver.register(this.appContext);
        // The copy paths built in doInBackground point into this same folder. The receiver deletes
        // the folder after completion, error or cancel.
        this.faxDirectory = new File(Environment.getExternalStorageDirectory() + "/Fax_Plus");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
        progressDialog.setMessage("Uploading files");
        // Cleared again in onError, in onCompleted, in onPostExecute when a file is missing and in
        // the over-size branch.
        SendFaxDialog.isSending = true;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The index i pairs each URI with its type and also names its temp copy.
        for (int i = 0; i < selectedUris.size(); i++) {
            progressDialog.setProgress(0);
            try {
                this.fileUri = Uri.parse(selectedUris.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Non-PDF entries
            if (!this.fileTypeList[i].equalsIgnoreCase("pdf")) {
                boolean isFromGoogle = this.fileUri.toString().toLowerCase().contains("content");

                if (!isFromGoogle) {
                    this.uploadedPaths.add(fileUri.getPath());
                } else {
                    try {
                        // Create temp directory if not exist
                        if (!this.faxDirectory.exists())
                            this.faxDirectory.mkdirs();

                        // The third entry, for example, is copied to Image_2.png. The index keeps
                        // names distinct within one send; a later send overwrites the same names.
                        String outFile = Environment.getExternalStorageDirectory() + "/Fax_Plus/Image_" + i + ".png";
                        // Try-with-resources closes both streams even when the copy throws. The
                        // exception then reaches the outer catch, which sets fileMissing.
                        try (InputStream inputStream = this.appContext.getContentResolver().openInputStream(this.fileUri);
                             OutputStream fileStream = new FileOutputStream(outFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            while ((length = inputStream.read(buffer)) > 0) {
                                fileStream.write(buffer, 0, length);
                            }
                        }

                        // The path is added only after a complete copy, so a failed copy leaves no
                        // entry.
                        this.uploadedPaths.add(outFile);
                        Log.d("PATH", outFile);
                    } catch (Exception googleException) {
                        googleException.printStackTrace();
                        // The loop still handles the remaining files, but doInBackground returns
                        // before any upload.
                        this.fileMissing = true;
                    }
                }
            }
            // PDF entries
            else {
                // Same "content" test as in the non-PDF branch.
                boolean isFromGoogle = this.fileUri.toString().toLowerCase().contains("content");

                if (!isFromGoogle)
                    this.uploadedPaths.add(this.fileUri.getPath());
                else {
                    try {
                        // Create temp directory if not exist
                        if (!this.faxDirectory.exists()) {
                            this.faxDirectory.mkdirs();
                        }
                        // Named pdf_<i>.pdf, so the first entry becomes pdf_0.pdf.
                        String outFile = Environment.getExternalStorageDirectory() + "/Fax_Plus/pdf_" + i + ".pdf";
                        try (InputStream inputStream = this.appContext.getContentResolver().openInputStream(this.fileUri);
                             OutputStream fileStream = new FileOutputStream(outFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inputStream.read(buffer)) > 0) {
                                fileStream.write(buffer, 0, length);
                            }
                        }
                        this.uploadedPaths.add(outFile);
                        Log.d("PATH", outFile);
                    } catch (Exception googleException) {
                        googleException.printStackTrace();
                        this.fileMissing = true;
                    }
                }
            }
        }
        String uploadURL = FaxHelper.baseUrl + "customer/sendFax";
        // The request is built here and only sent later, by startUpload.
        final MultipartUploadRequest request = new MultipartUploadRequest(this.appContext, uploadURL);

        // Add all file to upload request
        long totalFileSize = 0;
        // Every file goes under the same part name "fax[]", in the order of uploadedPaths.
        for (String mPath : uploadedPaths) {
            try {
                request.addFileToUpload(mPath, "fax[]");
                File file = new File(mPath);
                // Sums byte sizes for the size limit below.
                totalFileSize += file.length();
            } catch (FileNotFoundException e) {
                // A file that throws here stops the send: onPostExecute tells the user.
                e.printStackTrace();
                this.fileMissing = true;
            }
        }
        // A failure in either loop stops the send here. onPostExecute then shows the message and
        // clears the sending state.
        if (this.fileMissing)
            return null;

        // Integer division truncates. 21,500,000 bytes gives 20996 KB and then 20 MB, which is
        // accepted; 22,020,096 bytes gives exactly 21 MB, which is refused.
        long finalSize = totalFileSize / 1024 / 1024;
        Log.d("Total length", " : " + finalSize + "MB");
        if (finalSize <= 20) {
            // Auto-delete is off, so the upload service keeps the files; paths from non-content
            // URIs are the user's own. The temp copies are removed by deleteDirectory instead. At
            // most one retry is made.
            request.setAutoDeleteFilesAfterSuccessfulUpload(false)
                    .addParameter("faxnumber", phoneNumber)
                    .addParameter("os", "Android")
                    .addParameter("app_version", "10000017")
                    .addParameter("device_id", Settings.Secure.getString(this.appContext.getContentResolver(), "android_id"))
                    .addHeader("X-WSSE", FaxHelper.buildWsseHeader(userSettings.getUserMail(), userSettings.getUserPassword()))
                    .setMaxRetries(1);

            try {
                // Keeps the upload id. The outcome arrives later through uploadReceiver.
                this.uploadState = request.startUpload();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Set as soon as the upload is started, whatever its outcome.
            userSettings.putBoolean("is_review_shown", true);
        } else {
            // Over the limit, nothing is sent. The receiver is unregistered because no upload
            // broadcast will follow.
            this.progressDialog.dismiss();
            SendFaxDialog.isSending = false;
            this.uploadReceiver.unregister(appContext);

            if (faxActivity != null) {
                // The static flag outlives this activity, which is finished right after.
                MainActivity.showFileSizeError = true;
                faxActivity.finish();
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground. It does the cleanup for the case where a
        // file could not be copied or attached.
        if (fileMissing) {
            progressDialog.dismiss();
            SendFaxDialog.isSending = false;
            uploadReceiver.unregister(appContext);
            Toast.makeText(appContext, R.string.corrupted_file, Toast.LENGTH_LONG).show();
        }
    }

    /* Upload data receiver to dismiss progressBar with results */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

        // Shows a connection-failure toast and then does the same cleanup as a completed upload.
        @Override
        public void onError(String uploadId, Exception exception) {
            final String logTag = "UPLOAD SERVICE";
            Log.e(logTag, "Error in upload with ID: " + uploadId + ". "
                    + exception.getLocalizedMessage(), exception);

            Toast.makeText(appContext, R.string.Internet_Connection_Failed, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            uploadReceiver.unregister(appContext);

            // Delete temp directory if exist
            if (faxDirectory != null && faxDirectory.exists())
                deleteDirectory(FaxUploadTask.this.faxDirectory);
            SendFaxDialog.isSending = false;
            if (uploadState != null) {
                uploadState = null;
            }

        }

        @Override
        public void onProgress(String uploadId, int progress) {
            final String logTag = "UPLOAD SERVICE";
            Log.i(logTag, "The progress of the upload with ID " + uploadId
                    + " is: " + progress);
            // The dialog starts indeterminate. The first progress event switches it to a 0–100
            // percent bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress);
        }


        @Override
        public void onCompleted(String uploadId, int responseCode,
                                byte[] responseBody) {
            final String logTag = "UPLOAD SERVICE";
            Log.i(logTag,
                    "Upload with ID " + uploadId + " is completed: "
                            + responseCode + ", " + new String(responseBody));

            // Every completion dismisses the dialog, clears isSending and deletes the temp copies.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Success needs both HTTP 200 and a "state" that reads as "true". A missing key or
                // unparsable body falls to the catch and shows uploading_failed.
                try {
                    Log.d("response", responseBody.toString());
                    String state, transactionId, JSONError, faxId;
                    JSONObject jsonResponse = new JSONObject(new String(responseBody));
                    state = jsonResponse.getString("state");
                    Log.d("JSON State = ", state);
                    if (state.equals("true")) {
                        // Both ids must be present. If either key is missing, a JSONException
                        // skips the record and the finish.
                        transactionId = jsonResponse.getString("transactionId");
                        faxId = jsonResponse.getString("faxId");
                        Log.d("JSON TransactionId = ", transactionId);
                        Log.d("JSON FaxId = ", faxId);
                        // Insert Records to database
                        insertFaxRecord("pdf", "", transactionId, faxId);
                       // The static flag survives finishing the activity.
                       if (FaxUploadTask.this.faxActivity != null) {
                           MainActivity.showUploadNotification = true;
                           FaxUploadTask.this.faxActivity.finish();
                       }
                        FaxHelper.fetchBalance(appContext);
                        // Adds the 60-second periodic sync and requests one now, so FaxSyncAdapter
                        // begins polling the row just inserted.
                        SyncUtils.startPeriodicSync();
                    } else {
                        JSONError = jsonResponse.getString("errorCode");
                        Log.d("JSON Error = ", JSONError);
                        Toast.makeText(appContext, R.string.uploading_failed, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, R.string.uploading_failed, Toast.LENGTH_LONG).show();
                }

            } else {
                Log.d("RESPONSE CODE", responseCode + "");
                Toast.makeText(appContext, R.string.uploading_failed, Toast.LENGTH_LONG).show();
            }
            // Cleanup that runs for every completion, whatever the response.
            progressDialog.dismiss();
            SendFaxDialog.isSending = false;
            uploadReceiver.unregister(appContext);
            // Delete temp directory if exist
            if (faxDirectory != null && faxDirectory.exists())
                deleteDirectory(FaxUploadTask.this.faxDirectory);
            if (uploadState != null) {
                uploadState = null;
            }
        }

        @Override
        public void onCancelled(String uploadId) {
            final String logTag = "UPLOAD SERVICE";
            Log.i(logTag, "Upload with ID " + uploadId + " is cancelled");

            uploadReceiver.unregister(appContext);


            // Delete temp directory if exist
            if (faxDirectory != null && faxDirectory.exists())
                deleteDirectory(FaxUploadTask.this.faxDirectory);
            if (uploadState != null) {
                uploadState = null;
            }
        }
    };


    /**
     * Status "0" marks the fax as pending. FaxSyncAdapter polls rows with a fax_id, and registers
     * rows that only have a transaction_id.
     */
    public void insertFaxRecord(String typeOfFaxString, String filePathsString,
                                String transactionIdString, String faxIdString) {
        // Insert fax records to data base here
        DateFormat systemDateFormat = DateFormat.getDateTimeInstance();
        // The date is stored as text in the device locale's default date-time style.
        String systemDateString = systemDateFormat.format(new Date());
        ContentValues mValues = new ContentValues();
        mValues.put("phone_number", phoneNumber);
        mValues.put("number_of_pages", pageCount);
        mValues.put("status", "0");
        mValues.put("type_of_fax", typeOfFaxString);
        mValues.put("file_paths", filePathsString);
        mValues.put("transaction_id", transactionIdString);
        mValues.put("fax_id", faxIdString);
        mValues.put("create_date", systemDateString);
        appContext.getContentResolver().insert(FaxProvider.CONTENT_URI, mValues);
    }

    /* Delete dir with all contains files & directories */
    public void deleteDirectory(File path) {
        // Children are deleted first, because File.delete does not remove a directory that still
        // has entries.
        if (path.exists()) {
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            path.delete();
        }
    }
}
