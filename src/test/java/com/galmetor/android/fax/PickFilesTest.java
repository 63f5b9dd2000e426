/*
 * Exercises the floating menu's three options on the main screen and the app's share targets. The
 * PDF option asks for storage permission first and opens a chooser only once it is granted. The
 * image option starts the album picker, and the scanner option offers a download and accepts a
 * capture result. Each path ends in an intent to SendFaxActivity carrying the chosen files under
 * filePathKey. Shared intents are checked to resolve to that screen, to count pages across PDFs
 * and images, and to report files it can't send.
 */
package com.galmetor.android.fax;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.helpers.Constants;
import com.darsh.multipleimageselect.models.Image;
import com.galmetor.android.fax.frontend.MainActivity;
import com.galmetor.android.fax.frontend.sendfax.SendFaxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a PDF, images or a scan from the floating menu, and sharing files into the app. */
public class PickFilesTest extends FaxTestSupport {

    /**
     * Both storage permissions, in the order the PDF test expects the request to name them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Granting before the activity is built lets the options go straight to their pickers;
     * main(false) leaves the permissions denied.
     */
    private MainActivity main(boolean granted) {
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private File image(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 20 by 20 PNG is a real, decodable image. Files named .jpg below also hold PNG
            // data, so only their names differ.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private SendFaxActivity share(Intent intent) {
        // Setting the package limits resolution to this app. The assertion proves the manifest
        // routes this action and type to SendFaxActivity before the screen is built from the same
        // intent.
        intent.setPackage(context.getPackageName());
        assertEquals(SendFaxActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(SendFaxActivity.class, intent).setup().get();
    }

    private static String pages(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pages_num)).getText().toString();
    }

    @Test
    public void pdfOptionAsksPermissionThenPicksPdf() throws Exception {
        MainActivity activity = main(false);
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.pdfBtn).performClick();
        // Without permission, the click only requests it. Robolectric records that request as a
        // started REQUEST_PERMISSIONS activity, and the null after it shows that no chooser opened
        // yet.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // The grant is applied before the callback, so any permission check inside
        // onRequestPermissionsResult also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The chooser uses request code 0, which the results delivered below must match.
        assertEquals(0, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("application/pdf", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Clearing the queue leaves only intents started by the result handling for the checks
        // that follow.
        shadow.clearNextStartedActivities();

        Uri pdf = Uri.fromFile(pdf(1));
        shadow.callOnActivityResult(0, Activity.RESULT_OK, new Intent().setData(pdf));
        Intent send = shadow.getNextStartedActivity();
        assertEquals(SendFaxActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Arrays.asList(pdf.toString()), send.getStringArrayListExtra(SendFaxActivity.filePathKey));

        // A non-PDF result under the same request code gets the not_pdf_file toast and starts
        // nothing.
        shadow.callOnActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("photo.png"))));
        assertEquals(activity.getString(R.string.not_pdf_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void imagesOptionOpensAlbumAndSendsPickedImages() throws Exception {
        MainActivity activity = main(true);
        activity.findViewById(R.id.imageBtn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The album picker's result must come back under request code 2000, as it does below.
        assertEquals(2000, picker.requestCode);
        assertEquals(AlbumSelectActivity.class.getName(), picker.intent.getComponent().getClassName());

        ArrayList<Image> images = new ArrayList<>();
        // The images go back as the picker returns them, under INTENT_EXTRA_IMAGES. The send
        // screen receives their plain file paths rather than URIs, and the two images count as 2
        // pages.
        images.add(new Image(1, "a.png", image("a.png").getPath(), true));
        images.add(new Image(2, "b.jpg", image("b.jpg").getPath(), true));
        shadowOf(activity).callOnActivityResult(2000, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Constants.INTENT_EXTRA_IMAGES, images));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(images.get(0).path, images.get(1).path), send.getStringArrayListExtra(SendFaxActivity.filePathKey));
        assertEquals("2", pages(Robolectric.buildActivity(SendFaxActivity.class, send).setup().get()));
    }

    @Test
    public void scannerOptionOffersDownloadAndTakesCapture() throws Exception {
        MainActivity activity = main(true);
        activity.findViewById(R.id.sdsBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to a VIEW intent whose data carries the scanner app's id. A
        // capture then arrives under request code 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.galmetor.sds"));

        Uri scan = Uri.fromFile(image("scan.jpg"));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(scan));
        assertEquals(Arrays.asList(scan.toString()),
                shadowOf(activity).getNextStartedActivity().getStringArrayListExtra(SendFaxActivity.filePathKey));
    }

    @Test
    public void sharedFilesAreCountedAndUnsupportedOnesReported() throws Exception {
        // A single PDF shared with ACTION_SEND counts its own three pages.
        assertEquals("3", pages(share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf(3))))));

        File text = new File(context.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a fax".getBytes());
        }
        // The two-page PDF plus one image make 3 pages. The text file is left out of the count and
        // reported with the not_supported_files toast.
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(Uri.fromFile(pdf(2)), Uri.fromFile(image("c.png")), Uri.fromFile(text)));
        assertEquals("3", pages(share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files))));
        assertEquals(context.getString(R.string.not_supported_files), ShadowToast.getTextOfLatestToast());

        ArrayList<Uri> one = new ArrayList<>(Arrays.asList(Uri.fromFile(image("d.jpg"))));
        // The app's own SEND_FAX action, carrying a list extra, also resolves to the send screen;
        // one image counts as 1 page.
        assertEquals("1", pages(share(new Intent("com.galmetor.android.fax.action.SEND_FAX").setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, one))));
    }
}
