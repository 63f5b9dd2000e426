/*
 * Checks the main screen's fax history. With no rows, it shows the empty image and the floating
 * menu with its PDF, image and scanner buttons. Three rows are then inserted through FaxProvider,
 * which hides the image and lists the rows newest first. Each card's number, page label, date and
 * status icon are compared with what was stored, which pins down how stored numbers are displayed
 * and which status value maps to which icon.
 */
package com.galmetor.android.fax;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.android.fax.database.FaxProvider;
import com.galmetor.android.fax.frontend.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends FaxTestSupport {

    // The start screen shows the empty image, then the history newest first, with the floating menu.
    @Test
    public void mainScreenListsHistoryNewestFirst() throws Exception {
        // Billing is served because the main screen performs its billing bind on start.
        serveBilling();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View emptyImage = activity.findViewById(R.id.emptyImg);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The empty state is not set by the time setup returns, so the test waits for the image to
        // show.
        waitFor(() -> emptyImage.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fax_menuButton).getVisibility());
        assertTrue(activity.findViewById(R.id.pdfBtn) != null && activity.findViewById(R.id.imageBtn) != null
                && activity.findViewById(R.id.sdsBtn) != null);

        // Rows go in oldest first, so the list has to reverse them. Status 1, 0 and 2 map to the
        // success, pending and failed icons checked below.
        insert("0044207123456", 1, "3", "2017-01-02 10:00");
        insert("0207123456", 0, "1", "2017-01-03 11:00");
        insert("4930123456", 2, "2", "2017-01-04 12:00");
        waitFor(() -> {
            // A RecyclerView creates child views only during layout. Each round therefore forces a
            // 320 by 2000 pixel layout, large enough for the three cards, before the children are
            // counted.
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 2000);
            return list.getChildCount() == 3;
        });
        assertEquals(View.INVISIBLE, emptyImage.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // A leading 00 or 0 is shown as a plus sign: 0044207123456 becomes +44207123456 and
        // 0207123456 becomes +207123456. 4930123456 has no leading zero and is shown unchanged.
        assertCard(list.getChildAt(0), "4930123456", "#2 Pages", "2017-01-04 12:00", R.drawable.failed_ico);
        assertCard(list.getChildAt(1), "+207123456", "#1 Pages", "2017-01-03 11:00", R.drawable.pending_ico);
        assertCard(list.getChildAt(2), "+44207123456", "#3 Pages", "2017-01-02 10:00", R.drawable.success_ico);
    }

    /**
     * Every row gets fax_id "-1", transaction "T" and the same file path; only number, status,
     * page count and date differ.
     */
    private void insert(String number, int status, String pages, String date) {
        ContentValues values = new ContentValues();
        values.put("phone_number", number);
        values.put("status", status);
        values.put("create_date", date);
        values.put("transaction_id", "T");
        values.put("fax_id", "-1");
        values.put("type_of_fax", "pdf");
        values.put("number_of_pages", pages);
        values.put("file_paths", "/sdcard/doc.pdf");
        context.getContentResolver().insert(FaxProvider.CONTENT_URI, values);
    }

    private static void assertCard(View card, String number, String pages, String date, int icon) {
        assertEquals(number, ((TextView) card.findViewById(R.id.fax_number)).getText().toString());
        assertEquals(pages, ((TextView) card.findViewById(R.id.fax_pagesNumber)).getText().toString());
        assertEquals(date, ((TextView) card.findViewById(R.id.fax_date)).getText().toString());
        // Drawables can't be compared directly, so getCreatedFromResId tells which resource the
        // status icon was loaded from.
        assertEquals(icon, shadowOf(((ImageView) card.findViewById(R.id.fax_status)).getDrawable()).getCreatedFromResId());
    }
}
