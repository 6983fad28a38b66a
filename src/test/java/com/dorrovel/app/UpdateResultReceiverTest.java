/*
 * Sends broadcasts addressed to UpdateResultReceiver with a PackageInstaller status and an
 * optional prompt intent, then idles the main looper so that the receiver handles them. One test
 * checks that a pending user action starts the prompt as a new task; the other checks that success
 * is logged under the DorroVelUpdate tag.
 */
package com.dorrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Sends the installer's result broadcast to the registered receiver, as the system does. */
@RunWith(RobolectricTestRunner.class)
public class UpdateResultReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void deliver(int status, Intent prompt) {
        // Naming the receiver class makes the broadcast explicit, so only that receiver gets it.
        app.sendBroadcast(new Intent().setClass(app, UpdateResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        // Robolectric queues broadcasts on the main looper; without idling, the receiver would not
        // have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void pendingUserActionOpensThePrompt() {
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // receiver must add it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void successIsLogged() {
        // Success carries no prompt intent.
        deliver(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("New signed version installed",
                ShadowLog.getLogsForTag("DorroVelUpdate").get(0).msg);
    }
}
