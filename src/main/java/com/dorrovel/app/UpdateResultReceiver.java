/*
 * Handles the result broadcast of a package installer session. When the session needs the user's
 * confirmation, it launches the installer's prompt; success and any other status are only logged.
 */
package com.dorrovel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/** Receives PackageInstaller session results and opens the install prompt when
 * the user has to confirm. */
public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status extra is read as STATUS_FAILURE, so it falls through to the warning
        // branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                // NEW_TASK is required because the prompt is started from a receiver's context,
                // not from an activity.
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // A launch failure is logged instead of thrown, so the receiver still finishes
                    // normally.
                    context.startActivity(prompt);
                } catch (Exception error) {
                    Log.w("DorroVelUpdate", "Cannot open installation prompt", error);
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i("DorroVelUpdate", "New signed version installed");
        } else {
            Log.w("DorroVelUpdate", "Install ended with status " + status);
        }
    }
}
