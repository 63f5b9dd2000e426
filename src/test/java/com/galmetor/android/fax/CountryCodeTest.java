/*
 * Drives the country code picker in two forms. One is the dialog opened from the send screen's
 * flag, whose chosen country fills the screen's code field. The other is the standalone list
 * activity, which returns the choice as result extras and finishes. Both tests type text that only
 * partly matches, wait for the list to filter to one row, and check that the search text was cut
 * back to the part that still matches before clicking that row.
 */
package com.galmetor.android.fax;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetor.android.fax.frontend.sendfax.SendFaxActivity;
import com.galmetor.libs.countrycodespicker.CountryCodeDialog;
import com.galmetor.libs.countrycodespicker.CountryListActivity;
import com.galmetor.libs.countrycodespicker.Resources;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The country code picker, its prefix search and the trimming of text that matches nothing. */
public class CountryCodeTest extends FaxTestSupport {

    @Test
    public void pickedCountrySetsTheCode() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(Uri.fromFile(pdf(1)).toString());
        SendFaxActivity activity = Robolectric.buildActivity(SendFaxActivity.class, new Intent(context, SendFaxActivity.class)
                .putStringArrayListExtra(SendFaxActivity.filePathKey, paths)).setup().get();
        activity.findViewById(R.id.flag_code_layout).performClick();
        // Idling the main looper runs the posted fragment transaction that shows the dialog, so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        CountryCodeDialog dialog = (CountryCodeDialog) activity.getFragmentManager().findFragmentByTag("countryCodesDialog");
        final ListView list = (ListView) dialog.getDialog().findViewById(Resources.Id.country_list);

        // "Fran" matches France only; the letters after it match nothing and are trimmed.
        CountryCodeDialog.searchInput.setText("Franxyz");
        // Filtering and trimming do not happen within setText, so the test waits for the list to
        // shrink to the single France row.
        waitFor(() -> list.getCount() == 1);
        assertEquals("Fran", CountryCodeDialog.searchInput.getText().toString());
        // Position 0 is the only row left, so clicking it picks France, whose code then shows on
        // the send screen as +33.
        list.performItemClick(null, 0, 0);
        assertEquals("+33", ((TextView) activity.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void countryListReturnsCountryFoundByPrefix() throws Exception {
        final CountryListActivity activity = Robolectric.buildActivity(CountryListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(Resources.Id.country_list);

        // A prefix, in any case: Algeria, Niger and Nigeria hold "ger" but do not start with it.
        EditText search = (EditText) activity.findViewById(Resources.Id.inputSearch);
        // Matching is from the start of the name, so "ger" leaves only Germany and the trailing
        // "xy" is dropped.
        search.setText("gerxy");
        waitFor(() -> list.getCount() == 1);
        assertEquals("ger", search.getText().toString());
        list.performItemClick(null, 0, 0);
        // The choice comes back through setResult as the code without a plus sign, the two-letter
        // country code and the name, and the activity finishes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("49", result.getStringExtra(CountryListActivity.EXTRA_COUNTRY_CODE_NUMBER));
        assertEquals("DE", result.getStringExtra(CountryListActivity.EXTRA_COUNTRY_CODE));
        assertEquals("Germany", result.getStringExtra(CountryListActivity.EXTRA_COUNTRY_NAME));
        assertTrue(activity.isFinishing());
    }
}
