package com.galmetor.android.fax;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.galmetor.android.fax.database.FaxProvider;
import com.galmetor.android.fax.sync.FaxSyncAdapter;
import com.galmetor.android.fax.sync.GenericAccountService;
import com.galmetor.android.fax.sync.SyncService;
import com.galmetor.android.fax.sync.SyncUtils;
import com.galmetor.android.fax.util.FaxHelper;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends FaxTestSupport {

    private static final String AUTHORITY = "com.galmetor.android.fax.provider";

    /** Account, service, addFax for a row without fax_id, SUCCESS and FAILED, stop of periodic sync. */
    @Test
    public void syncFillsFaxIdsAndStatusesThenStops() throws Exception {
        String email = loggedInUser(5);
        assertTrue(SyncUtils.setupAccount(context));
        Account account = GenericAccountService.getAccount();
        assertTrue(Arrays.asList(AccountManager.get(context).getAccountsByType(GenericAccountService.ACCOUNT_TYPE)).contains(account));
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());
        assertNotNull(Robolectric.setupService(SyncService.class).onBind(new Intent()));

        JSONObject sent = send(email, "0015551234567", 2);
        JSONObject failing = send(email, "0012345", 1);
        assertEquals(2, (int) server.balanceOf(email));
        long noFaxId = row("0015551234567", sent.getString("transactionId"), null);
        long pending = row("0012345", failing.getString("transactionId"), failing.getString("faxId"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        sync();
        assertEquals(sent.getString("faxId"), column(noFaxId, "fax_id"));
        assertEquals("0", column(noFaxId, "status"));
        assertEquals("2", column(pending, "status"));
        assertEquals(3, (int) server.balanceOf(email));
        assertEquals("Your fax to 12345 was not sent", text(notifications));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());

        notifications.cancelAll();
        sync();
        assertEquals("1", column(noFaxId, "status"));
        assertEquals("Your fax to 15551234567 was sent", text(notifications));
        assertTrue(ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty());
    }

    /** A fax the server does not answer for stays pending and keeps the periodic sync. */
    @Test
    public void unansweredFaxStaysPending() throws Exception {
        loggedInUser(1);
        SyncUtils.setupAccount(context);
        long unknown = row("0015551234567", "T0", "999999");
        sync();
        assertEquals("0", column(unknown, "status"));
        assertEquals(1, ContentResolver.getPeriodicSyncs(GenericAccountService.getAccount(), AUTHORITY).size());
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** Sends a PDF fax as FaxUploadTask does and returns the server's answer. */
    private JSONObject send(String email, String number, int pages) throws Exception {
        final String[] answer = new String[1];
        UploadServiceBroadcastReceiver receiver = new UploadServiceBroadcastReceiver() {
            @Override
            public void onCompleted(String uploadId, int responseCode, byte[] responseBody) {
                answer[0] = new String(responseBody);
            }
        };
        receiver.register(context);
        new MultipartUploadRequest(context, FaxHelper.baseUrl + "customer/sendFax")
                .addFileToUpload(pdf(pages).getPath(), "fax[]")
                .addParameter("faxnumber", number)
                .addHeader("X-WSSE", FaxHelper.buildWsseHeader(email, "secret1"))
                .startUpload();
        waitFor(() -> answer[0] != null);
        receiver.unregister(context);
        return new JSONObject(answer[0]);
    }

    private long row(String number, String transactionId, String faxId) {
        ContentValues values = new ContentValues();
        values.put("phone_number", number);
        values.put("status", "0");
        values.put("create_date", "today");
        values.put("transaction_id", transactionId);
        if (faxId != null)
            values.put("fax_id", faxId);
        values.put("type_of_fax", "pdf");
        values.put("number_of_pages", "1");
        values.put("file_paths", "");
        context.getContentResolver().insert(FaxProvider.CONTENT_URI, values);
        try (Cursor cursor = context.getContentResolver().query(FaxProvider.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC")) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private String column(long id, String name) {
        try (Cursor cursor = context.getContentResolver().query(FaxProvider.CONTENT_URI, new String[]{name}, "_id=?", new String[]{"" + id}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private void sync() {
        new FaxSyncAdapter(context, true).onPerformSync(GenericAccountService.getAccount(), new Bundle(), AUTHORITY, null, new SyncResult());
    }

    private static String text(NotificationManager notifications) {
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
