/*
 * On each broadcast, checks whether the active network is a connected Wi-Fi link and, if so, asks
 * the config manager whether the periodic database refresh is due under a three-hour threshold.
 * The check runs on a background-priority thread. When it is due, it triggers both a library data
 * load and a must-have data refresh through the service helper. From Honeycomb on, goAsync keeps
 * the broadcast pending until that thread calls finish; older versions only start the thread.
 */
package com.privaza.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.privaza.PrivaZaApplication;

public class OnPowerConnectedReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";

    /*
    Recheck DB updates if connected to Wifi once per 3 hours
     */
    private static final int THRESHOLD = 3*60*60*1000;

    @Override
    public void onReceive(final Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so that case is
        // excluded first.
        if(networkInfo!=null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.isConnected()) {
            // check if this is the time...
            Log.d(TAG, "Is it time to check updates?");
            // goAsync exists only from API 11 (Honeycomb), so older versions start a plain thread
            // without keeping the broadcast pending.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                refreshAsync(context);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        checkAndRefresh(context);
                    }
                }.start();
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void refreshAsync(final Context context) {
        // goAsync lets onReceive return while the broadcast stays pending; finish releases it once
        // checkAndRefresh returns.
        final PendingResult result = goAsync();
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                checkAndRefresh(context);
                result.finish();
            }
        }.start();
    }

    private void checkAndRefresh(Context context) {
        // Both data loads start only when the config manager returns true for the threshold of
        // 10,800,000 ms (3 hours).
        if(PrivaZaApplication.getApplication().getConfigManager().checkDbPeriodicUpgrade(context, THRESHOLD)) {
            Log.d(TAG, "We can safely perform update...");
            PrivaZaApplication.getApplication().getServiceHelper().loadLibraryData();
            PrivaZaApplication.getApplication().getServiceHelper().refreshMustHaveData();
        }
    }

}
