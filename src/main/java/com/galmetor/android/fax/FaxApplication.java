package com.galmetor.android.fax;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.android.fax.billing.InAppBillingConnection;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app version and device id sent with API calls, the one billing connection that
 * MainActivity binds, and the analytics tracker.
 */
public class FaxApplication extends Application {

    public static String appVersion;
    public static String deviceId;

    private InAppBillingConnection billingConnection = new InAppBillingConnection();
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            appVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public InAppBillingConnection getBillingConnection() {
        return billingConnection;
    }

    public IInAppBillingService getBillingService() {
        return billingConnection.getBillingService();
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }
}
