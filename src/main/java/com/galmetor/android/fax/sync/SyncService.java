package com.galmetor.android.fax.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/*
 * Service that exposes the sync adapter to the system.
 */

public class SyncService extends Service{

    //Object that represents lock for syncAdapter
    private static final Object syncLock = new Object();
    // SyncAdapter object that performs sync operations
    private static FaxSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {

        super.onCreate();
        Log.i("SyncService", "Service created");
        // One adapter is shared by every instance of this service. The lock makes sure concurrent
        // creation builds it only once.
        synchronized (syncLock) {
                if (syncAdapter == null) {
                        syncAdapter = new FaxSyncAdapter(getApplicationContext(), true);
                }
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i("SyncService", "Service destroyed");
    }

    /**
     *  Returns the binder of the shared sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.i("SyncService", "onBind");
        // Android calls onCreate before onBind, so syncAdapter is set by now.
        return syncAdapter.getSyncAdapterBinder();

    }
}
