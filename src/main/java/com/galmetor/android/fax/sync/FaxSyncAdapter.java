/*
 * Checks with the fax server on each locally stored fax that is still pending (status "0") and
 * writes the answers back through FaxProvider. A row without a usable fax_id is first registered
 * with addFax using its transaction_id, and the returned faxId is stored on it. A later pass finds
 * that row by its fax_id and calls getFaxStatus. SUCCESS sets status "1" and FAILED sets "2", each
 * with a notification. Both requests authenticate with a WSSE header from the stored credentials.
 * Once no pending row is left, the periodic sync is removed until FaxUploadTask starts it again.
 */
package com.galmetor.android.fax.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.galmetor.android.fax.FaxApplication;
import com.galmetor.android.fax.R;
import com.galmetor.android.fax.util.FaxHelper;
import com.galmetor.android.fax.database.FaxProvider;
import com.galmetor.android.fax.frontend.AppPreferences;
import com.galmetor.android.fax.frontend.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/*
 * Sync adapter that reports pending faxes to the server and polls their status.
 */

public class FaxSyncAdapter extends AbstractThreadedSyncAdapter {

    //Global Vars
    private Context context = null;
    /**
     * Rebuilt by each showNotification call and used for that notification only.
     */
    NotificationCompat.Builder notificationBuilder;

    /**
     * The context is kept for reading string resources in notification texts.
     */
    public FaxSyncAdapter(Context context, boolean autoInitialize){
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {

        Log.d("SyncAdapter", "onPerformSync");

        // Getting or Inserting a new fax after upload
        String[] mFaxProjection = {
                "status",
                "transaction_id",
                "number_of_pages",
                "phone_number",
                "fax_id",
        };
        ContentResolver mResolver = getContext().getContentResolver();

        // Reads every row with no filter; pending rows are picked out inside the loop. The
        // projection order fixes the indexes used below: 0 status, 1 transaction_id, 2
        // number_of_pages, 3 phone_number.
        Cursor mCursor = mResolver.query(FaxProvider.CONTENT_URI,
                mFaxProjection, null, null,
                null);

        // Sent as app_version in the addFax query.
        String appVersion = FaxApplication.appVersion;

        // Each row is handled on its own. An exception is caught per row, and that row stays
        // pending for the next pass.
        while (mCursor.moveToNext()) {

            // A fax_id that is null or "-1" sends the row to the registration branch below.
            if (mCursor.getString(mCursor.getColumnIndex("fax_id")) != null && !mCursor.getString(mCursor.getColumnIndex("fax_id")).equals("-1")){
                String faxId = mCursor.getString(mCursor.getColumnIndex("fax_id"));
                String url;
                Log.d("SyncAdapter", "NEW FAX");
                // Only pending rows are polled; rows with status "1" or "2" are skipped.
                if (mCursor.getString(0).equalsIgnoreCase("0")){
                    try {
                        AppPreferences userSettings = new AppPreferences(getContext());
                        url = FaxHelper.baseUrl + "customer/getFaxStatus?faxId=" + faxId;
                        Log.d("URL", url);
                        URL obj = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader(userSettings.getUserMail(), userSettings.getUserPassword()));
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestMethod("GET");

                        BufferedReader br = null;
                        StringBuilder sb;

                        // On a non-200 response the row is left unchanged and polled again next
                        // pass.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));

                            String line;
                            sb = new StringBuilder();

                            // readLine strips line breaks, so "\n" is added back; JSON parsing is
                            // not affected by it.
                            while ((line = br.readLine()) != null) {
                                sb.append(line+"\n");
                            }
                            br.close();

                            System.out.println("result"+sb.toString());
                            JSONObject jsonResponse = new JSONObject(sb.toString());
                            // A missing "state" key throws, which the catch below handles.
                            if (jsonResponse.getBoolean("state")) {
                                String faxStatus = jsonResponse.getString("status");
                                boolean reloadFlag = false;
                                // Any status other than SUCCESS or FAILED leaves the row pending
                                // for the next poll.
                                switch (faxStatus) {
                                    case "SUCCESS":
                                        ContentValues mValues = new ContentValues();
                                        mValues.put("status", "1");

                                        mResolver.update(FaxProvider.CONTENT_URI, mValues, "fax_id=?", new String[]{faxId});
                                        // Column 3 loses its first two characters, so "0044123" is
                                        // shown as "44123". The update is already saved, so an
                                        // exception here only loses the notification.
                                        showNotification(context.getResources().getString(R.string.Your_Fax_To) + mCursor.getString(3).substring(2,mCursor.getString(3).length()) + " " + context.getResources().getString(R.string.was_sent));
                                        break;
                                    case "FAILED":
                                         mValues = new ContentValues();
                                        mValues.put("status", "2");
                                        mResolver.update(FaxProvider.CONTENT_URI, mValues, "fax_id=?", new String[]{faxId});
                                        showNotification(context.getResources().getString(R.string.Your_Fax_To) + mCursor.getString(3).substring(2,mCursor.getString(3).length()) + " " + context.getResources().getString(R.string.was_not_sent));
                                        // The balance is fetched again only after a failed fax.
                                        reloadFlag = true;
                                        break;
                                    default:
                                        break;
                                }
                                if (reloadFlag)
                                    FaxHelper.fetchBalance(getContext());
                            } else {
                                // With state false, the row stays pending and is polled again.
                                String error = jsonResponse.getString("error");
                                System.out.println("ERROR" + error);
                            }
                        } else {
                            System.out.println("ERROR" + conn.getResponseMessage());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else {
                Log.d("SyncAdapter", "OLD FAX");
                // Registration needs a pending row with a non-empty transaction_id; a row without
                // one is skipped.
                if (mCursor.getString(0).equalsIgnoreCase("0") && mCursor.getString(1) != null && !mCursor.getString(1).equalsIgnoreCase("")){
                    String transactionId = mCursor.getString(1);
                    String url;
                    try {
                        AppPreferences userSettings = new AppPreferences(getContext());
                        // All values go in the query string: transaction id, phone number (column
                        // 3), page count (column 2), app version, os and device id.
                        url = FaxHelper.baseUrl + "customer/addFax?transactionId=" + transactionId + "&faxnumber=" + mCursor.getString(3) + "&numberOfPages=" + mCursor.getString(2) + "&app_version=" + appVersion +"&os=Android&device_id="+FaxApplication.deviceId;
                        Log.d("URL",url);
                        URL obj = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader(userSettings.getUserMail(), userSettings.getUserPassword()));
                        conn.setRequestProperty("Accept", "application/json");
                        // A POST with no body; the parameters travel only in the URL.
                        conn.setRequestMethod("POST");

                        BufferedReader br = null;
                        StringBuilder sb;

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));

                            String line;
                            sb = new StringBuilder();

                            while ((line = br.readLine()) != null) {
                                sb.append(line+"\n");
                            }
                            br.close();

                            System.out.println("result"+sb.toString());
                            JSONObject jsonResponse = new JSONObject(sb.toString());
                            if (jsonResponse.getBoolean("state")) {
                                // The row is matched by transaction_id. With the new fax_id it
                                // passes the check at the top of the loop on the next pass and
                                // gets polled.
                                String faxId = jsonResponse.getString("faxId");
                                ContentValues mValues = new ContentValues();
                                mValues.put("fax_id", faxId);
                                mResolver.update(FaxProvider.CONTENT_URI, mValues, "transaction_id=?", new String[]{transactionId});
                            } else {
                                String error = jsonResponse.getString("error");
                                System.out.println("ERROR" + error);
                            }
                        } else {
                            System.out.println("ERROR" + conn.getResponseMessage());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Closed before the second query opens a new cursor.
        mCursor.close();
        // Counts pending rows after this pass's updates.
        Cursor waitingFax = mResolver.query(FaxProvider.CONTENT_URI,
                mFaxProjection, "status=0", null,
                null);

        // With nothing pending the one-minute sync stops. FaxUploadTask adds it back after the
        // next successful upload.
        if (waitingFax.getCount() == 0) {
            SyncUtils.stopPeriodicSync();
        }
        waitingFax.close();
    }

    private void showNotification(String faxMessage) {
        // The millisecond clock is cast to int. Calls in different milliseconds get different ids,
        // so a new notification does not replace an earlier one.
        int notificationId = (int) new Date().getTime();
        //Setting up the notification Attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(getContext())
                    .setSmallIcon(R.drawable.send_btn) //Icon
                    .setContentTitle("Fax+") //The title of the notification
                    .setContentText(faxMessage)  //The message the notification contains.
                    .setAutoCancel(true)  //When clicked, the notification is removed from the notification bar.
                    .setDefaults(Notification.DEFAULT_ALL) //Notification defaults, ALL means: sound, vibrate, lights
                    .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(faxMessage));
        else
            notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(getContext())
                    .setSmallIcon(R.drawable.notification_icon) //Icon
                    .setContentTitle("Fax+") //The title of the notification
                    .setContentText(faxMessage)  //The message the notification contains.
                    .setAutoCancel(true)  //When clicked, the notification is removed from the notification bar.
                    .setDefaults(Notification.DEFAULT_ALL) //Notification defaults, ALL means: sound, vibrate, lights
                    .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(faxMessage));



        //Creating an intent and return to the app
        Intent resultIntent = new Intent(getContext(), MainActivity.class);  //The Activity we create
        // Brings back an existing MainActivity instead of stacking a new one on top.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated each time with the same intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        //Get an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //building the notification and showing to the user.
        mNotifyMgr.notify(notificationId, notificationBuilder.build());

    }
}
