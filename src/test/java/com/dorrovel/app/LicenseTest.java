package com.dorrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Revalidation against the servers' stand-in, and the trial cap. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test public void refreshClearsTheLicenceOnlyWhenRefused() throws Exception {
        Servers.start();
        Application app = RuntimeEnvironment.getApplication();
        // Seeds a stored key directly in the tm_license preferences so that refresh has something
        // to revalidate.
        app.getSharedPreferences("tm_license", Context.MODE_PRIVATE).edit()
                .putString("key", "TM1.e30.e30").commit();
        License license = new License(app);
        String server = System.getProperty("tm.activation");
        System.setProperty("tm.activation", "http://127.0.0.1:1/closed");
        try {
            assertEquals("offline", license.refresh());
        } finally {
            System.setProperty("tm.activation", server);
        }
        assertTrue(license.hasKey());
        assertEquals("denied", license.refresh());
        assertFalse(license.hasKey());
    }

    @Test public void effExpCapsOnlyTwoWeekTrials() throws Exception {
        JSONObject key = new JSONObject().put("plan", "trial").put("iat", 1000)
                .put("exp", 1000 + 14 * 86400);
        // iat 1000 and exp 1000 + 1209600 give 1000 + 604800 for a trial.
        assertEquals(1000 + 7 * 86400, License.effExp(key));
        // The same dates on a "mensual" plan keep the full exp.
        assertEquals(1000 + 14 * 86400, License.effExp(key.put("plan", "mensual")));
        assertEquals(-1, License.effExp(key.put("exp", JSONObject.NULL)));
    }
}
