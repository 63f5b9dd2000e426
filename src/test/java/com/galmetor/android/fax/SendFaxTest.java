package com.galmetor.android.fax;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galmetor.android.fax.database.FaxProvider;
import com.galmetor.android.fax.frontend.AppPreferences;
import com.galmetor.android.fax.frontend.MainActivity;
import com.galmetor.android.fax.frontend.sendfax.SendFaxActivity;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending a fax and buying pages; the number rules and the 20 MB limit. */
public class SendFaxTest extends FaxTestSupport {

    private SendFaxActivity sendFax(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files)
            paths.add(Uri.fromFile(file).toString());
        return Robolectric.buildActivity(SendFaxActivity.class, new Intent(context, SendFaxActivity.class)
                .putStringArrayListExtra(SendFaxActivity.filePathKey, paths)).setup().get();
    }

    /** Opens the send screen as another app's share of the named files in its cache folder. */
    private SendFaxActivity share(String... names) {
        // Registering SharingProvider under its authority makes the content URIs below resolve to
        // files in this app's cache folder, as another app's share would.
        Robolectric.setupContentProvider(SharingProvider.class, "org.example.files");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names)
            uris.add(Uri.parse("content://org.example.files/" + name));
        return Robolectric.buildActivity(SendFaxActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
    }

    /** Types the number one key at a time, as the keyboard does. */
    private static void type(Activity activity, String number) {
        EditText field = (EditText) activity.findViewById(R.id.fax_num);
        // Appending one character at a time lets any text watcher on the field react to each key;
        // setText would deliver the whole number at once.
        for (char key : number.toCharArray())
            field.append(String.valueOf(key));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Another app's provider, serving its files under content://. */
    public static class SharingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type is guessed from the name alone, so gone.png reports an image type even though
         * no such file exists.
         */
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getLastPathSegment()); }
        /**
         * For a missing file, ParcelFileDescriptor.open throws FileNotFoundException, which is how
         * the tests produce an unreadable page.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Sharing only needs the type and file access, so the remaining operations do nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sendsFaxWithCoverSheet() throws Exception {
        String email = loggedInUser(5);
        final SendFaxActivity activity = share(pdf(2).getName());
        type(activity, "0301234567");
        ((Switch) activity.findViewById(R.id.coverSheetSwitch)).setChecked(true);
        // With the cover sheet on, the two-page PDF counts as 3 pages.
        assertEquals("3", text(activity, R.id.pages_num));
        // The flag is cleared first, so the later assertTrue proves this send set it.
        MainActivity.showUploadNotification = false;

        shadowOf(activity).clickMenuItem(R.id.action_sendFax);
        // The 3 pages take the balance from 5 to 2, locally and on the server alike.
        waitFor(() -> activity.isFinishing() && new AppPreferences(context).getBalance() == 2);
        Cursor row = context.getContentResolver().query(FaxProvider.CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The typed 0301234567 is stored with its leading 0 replaced by 001, as 001301234567. The
        // new row has status "0".
        assertEquals("001301234567", row.getString(row.getColumnIndex("phone_number")));
        assertEquals(3, row.getInt(row.getColumnIndex("number_of_pages")));
        assertEquals("0", row.getString(row.getColumnIndex("status")));
        assertEquals(Integer.valueOf(2), server.balanceOf(email));
        assertTrue(MainActivity.showUploadNotification);
    }

    /** A refused upload closes the dialog, so the same screen sends again with the same pages. */
    @Test
    public void refusedSendCanBeRetried() throws Exception {
        String email = loggedInUser(5);
        AppPreferences preferences = new AppPreferences(context);
        // A wrong saved password makes the server refuse the upload. That shows as the
        // uploading_failed toast, and the screen stays open.
        preferences.saveString("user_password", "wrong1");
        final SendFaxActivity activity = share(pdf(2).getName());
        type(activity, "0301234567");
        ((Switch) activity.findViewById(R.id.coverSheetSwitch)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_sendFax);
        waitFor(() -> context.getString(R.string.uploading_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // Restoring the right password lets the same screen send again. A final balance of 2 shows
        // the refused attempt took nothing.
        preferences.saveString("user_password", "secret1");
        shadowOf(activity).clickMenuItem(R.id.action_sendFax);
        waitFor(activity::isFinishing);
        assertEquals(Integer.valueOf(2), server.balanceOf(email));
    }

    /** A page that can't be read, shared or from a path, stops the send instead of leaving it out. */
    @Test
    public void unreadablePageStopsTheSend() throws Exception {
        String email = loggedInUser(5);
        // Each screen pairs a one-page PDF with a missing gone.png, which still counts as a page.
        // Only the send turns it into the corrupted_file toast.
        SendFaxActivity shared = share(pdf(1).getName(), "gone.png");
        SendFaxActivity picked = sendFax(pdf(1), new File(context.getCacheDir(), "gone.png"));
        for (SendFaxActivity activity : new SendFaxActivity[]{shared, picked}) {
            assertEquals("2", text(activity, R.id.pages_num));
            type(activity, "301234567");
            // Resetting makes sure the toast being waited for comes from this round's send, not
            // the previous one.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.action_sendFax);
            waitFor(() -> context.getString(R.string.corrupted_file).equals(ShadowToast.getTextOfLatestToast()));
            // The fax count stays 0 after both rounds, so no partial fax reached the server.
            assertEquals(0, server.faxCount(email));
        }
    }

    @Test
    public void tooShortNumberIsRefused() throws Exception {
        String email = loggedInUser(5);
        SendFaxActivity activity = sendFax(pdf(1));
        // Two digits are too few. The write_fax_num toast is there right after the click, without
        // waiting, and nothing reaches the server.
        type(activity, "12");
        shadowOf(activity).clickMenuItem(R.id.action_sendFax);
        assertEquals(activity.getString(R.string.write_fax_num), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, server.faxCount(email));
    }

    @Test
    public void filesOverTwentyMegabytesAreNotSent() throws Exception {
        String email = loggedInUser(5);
        File big = File.createTempFile("big", ".pdf", context.getCacheDir());
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(big));
        document.open();
        // Seeded random bytes barely compress, so a 3000 by 2500 RGB image (22,500,000 bytes)
        // keeps the file above 21 MiB (22,020,096 bytes), even though it is drawn only 100 points
        // wide.
        byte[] noise = new byte[3000 * 2500 * 3];
        new Random(1).nextBytes(noise);
        Image image = Image.getInstance(3000, 2500, 3, 8, noise);
        image.scaleToFit(100, 100);
        document.add(image);
        document.close();
        assertTrue(big.length() > 21 * 1024 * 1024);

        final SendFaxActivity activity = sendFax(big);
        type(activity, "301234567");
        // The flag is cleared first. The screen then finishes with the flag set, no fax sent and
        // the balance still 5.
        MainActivity.showFileSizeError = false;
        shadowOf(activity).clickMenuItem(R.id.action_sendFax);
        waitFor(activity::isFinishing);
        assertTrue(MainActivity.showFileSizeError);
        assertEquals(0, server.faxCount(email));
        assertEquals(Integer.valueOf(5), server.balanceOf(email));
    }

    @Test
    public void buysPagesFromTheLowBalanceBar() throws Exception {
        // A zero balance makes the purchase bar visible. MainActivity is set up so the app
        // performs its billing bind against the served service.
        String email = loggedInUser(0);
        serveBilling();
        Robolectric.buildActivity(MainActivity.class).setup();
        final SendFaxActivity activity = sendFax(pdf(1));
        View bar = activity.findViewById(R.id.purchase);
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("PurchaseDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("PurchaseDialog")).getDialog();
        // Item 1 of the purchase dialog's list is the 10-page offer.
        assertEquals("10 Pages for $7.99", dialog.getListView().getAdapter().getItem(1));

        JSONObject purchase = new JSONObject().put("productId", "10faxpage")
                .put("purchaseToken", "token-" + email).put("orderId", "order-" + email);
        // The purchase result arrives under request code 1001. INAPP_PURCHASE_DATA holds purchase
        // JSON whose token and order id are unique to this account.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
        // The screen shows 9 while the server holds 10, and the bar hides once pages are bought.
        waitFor(() -> text(activity, R.id.balance_num).equals("9"));
        assertEquals(Integer.valueOf(10), server.balanceOf(email));
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // Delivering the same purchase again yields the error toast and leaves the server at 10,
        // so one token is credited once.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
        waitFor(() -> "Error in purchasing!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.valueOf(10), server.balanceOf(email));
    }
}
