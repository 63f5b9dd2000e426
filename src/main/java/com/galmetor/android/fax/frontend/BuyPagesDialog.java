/*
 * Shows a list dialog of four page bundles, each labelled with its price from AppPreferences. A
 * tap passes the item's index to purchasePages, which maps it to a product id, asks the billing
 * service from FaxApplication for a buy intent and launches it from the host activity. setActivity
 * must be called before any tap, because the purchase runs entirely through that activity. The
 * purchase result goes to the activity under request code 1001, not to this fragment.
 */
package com.galmetor.android.fax.frontend;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.android.fax.FaxApplication;

public class BuyPagesDialog extends DialogFragment {

    IInAppBillingService billingService;
    public AppCompatActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppPreferences preferences = new AppPreferences(getActivity().getApplicationContext());

        // The order of these entries must match the switch in purchasePages: index 0 is one page,
        // and index 3 is fifty pages.
        String pages[] = {
                "1 Page for " + preferences.getProduct1PagePrice(),
                "10 Pages for " + preferences.getProduct10PagePrice(),
                "20 Pages for " + preferences.getProduct20PagePrice(),
                "50 Pages for " + preferences.getProduct50PagePrice()
        };

        return new AlertDialog.Builder(getActivity()).setItems(pages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                purchasePages(which);
            }
        }).create();
    }

    public void setActivity(AppCompatActivity activity){
        this.activity = activity;
    }

    /**
     * Any index outside 0–3 leaves sku as "", and that empty id is still sent to the billing
     * service.
     */
    public void purchasePages(int which){
        String sku = "";

        switch (which){
            case 0:
                sku = "1faxpage";
                break;
            case 1:
                sku = "10faxpage";
                break;
            case 2:
                sku = "20faxpage";
                break;
            case 3:
                sku = "50faxpage";
                break;
        }

        try{
            // If setActivity was never called, activity is null, and the resulting exception is
            // caught below, so the tap does nothing visible.
            billingService = ((FaxApplication)activity.getApplication()).getBillingService();
            // These arguments are the billing API version 3, the package name, the product id, the
            // "inapp" item type and a developer payload string.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, "com.galmetor.android.fax", sku, "inapp", "abc");
            // The PendingIntent is read from the "BUY_INTENT" key; when the bundle lacks it, the
            // next line throws and the catch handles it.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 1001 and zero flags are used, so the host activity's onActivityResult
            // must check for 1001 to receive the purchase outcome.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }catch(Exception ex){
            // Every failure, whether billing, null or remote, is only printed, and the user gets
            // no message.
            ex.printStackTrace();
        }
    }

}
