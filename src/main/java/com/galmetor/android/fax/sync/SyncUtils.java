/*
 * Manages the sync schedule for the fax content authority on the app's account. It covers one-time
 * setup, an immediate sync request, and adding or removing a 60-second periodic sync.
 * FaxUploadTask starts the periodic sync after a successful upload, and FaxSyncAdapter stops it
 * once no fax is pending.
 */
package com.galmetor.android.fax.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.galmetor.android.fax.frontend.AppPreferences;

/**
 * Utility methods for use with {@link GenericAccountService}, which provides an {@link
 * android.accounts.Account}.
 */
public class SyncUtils {


   /**
    * addAccountExplicitly returns true only when it adds the account, so the syncable, automatic
    * and periodic settings are applied once. A sync is triggered, and true returned, when the
    * account is new or the stored flag is false. If the account exists and the flag is true,
    * nothing runs and the result is false.
    */
   public static boolean setupAccount(Context context){

        AppPreferences userSettings = new AppPreferences(context);
        boolean syncEnabled = userSettings.isSyncEnabled();

        // Create the generic account type
        Account account = GenericAccountService.getAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        boolean isAccountCreated = accountManager.addAccountExplicitly(account, null, null);

        if (isAccountCreated) {
             ContentResolver.setIsSyncable(account,
                                            "com.galmetor.android.fax.provider", 1);
                     ContentResolver.setSyncAutomatically(account,
                                                    "com.galmetor.android.fax.provider", true);
                    // Recommend a schedule for automatic synchronization.
                     //every 1 min
                     ContentResolver.addPeriodicSync(account,
                                                    "com.galmetor.android.fax.provider",
                                                     new Bundle(),60L);
        }
        if (isAccountCreated || !syncEnabled) {
            SyncUtils.triggerSync();
            userSettings.setSyncEnabled(true);
        }

       if (isAccountCreated || !syncEnabled)
           return true;
       else
           return  false;
    }

    public static void triggerSync() {
        Log.d("SyncUtils","TriggerRefresh");
        Bundle b = new Bundle();
                    // The manual and expedited extras ask the system to run this sync now rather
                    // than waiting for its schedule.
                    b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(
                GenericAccountService.getAccount(), // Sync account
                "com.galmetor.android.fax.provider",      // Content authority
                b);                                // Extras
    }

    public static void stopPeriodicSync(){
        Log.d("SyncUtils","stopPeridicSync");
        Bundle b = new Bundle();
        // Removal matches account, authority and extras, so this empty Bundle must equal the empty
        // one passed to addPeriodicSync.
        ContentResolver.removePeriodicSync(
                GenericAccountService.getAccount(),
                "com.galmetor.android.fax.provider",
                b);
    }
    public static void startPeriodicSync(){
        Log.d("SyncUtils","startPeriodicSnc");
        // The period is in seconds, so 60L means once a minute. Adding again with the same
        // account, authority and extras updates the existing entry instead of adding a second one.
        ContentResolver.addPeriodicSync(GenericAccountService.getAccount(), "com.galmetor.android.fax.provider", new Bundle(), 60L);
        SyncUtils.triggerSync();
    }

}
