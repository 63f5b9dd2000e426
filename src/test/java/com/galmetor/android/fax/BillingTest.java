/*
 * Checks that setting up the main screen, once its billing bind connects, consumes every purchase
 * the account already owns. Two owned purchases are seeded on the service from serveBilling. The
 * activity is then set up, and the owned list is checked to be empty once the application holds a
 * billing service.
 */
package com.galmetor.android.fax;

import com.android.vending.billing.UnpaidBillingService;
import com.galmetor.android.fax.frontend.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BillingTest extends FaxTestSupport {

    /** MainActivity's billing bind consumes every purchase the user owns. */
    @Test
    public void connectingConsumesOwnedPurchases() throws Exception {
        UnpaidBillingService billing = serveBilling();
        billing.ownPurchase("page_1", "{\"productId\":\"page_1\",\"purchaseToken\":\"token-1\"}");
        billing.ownPurchase("page_10", "{\"productId\":\"page_10\",\"purchaseToken\":\"token-10\"}");
        // The count of 2 comes from the same getPurchases query as the final assertion, so a later
        // empty list can only come from consumption.
        assertEquals(2, billing.getPurchases(3, "com.galmetor.android.fax", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The bind completes after setup returns, so the test polls until the application exposes
        // the service.
        waitFor(() -> ((FaxApplication) context).getBillingService() != null);
        assertTrue(billing.getPurchases(3, "com.galmetor.android.fax", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }
}
