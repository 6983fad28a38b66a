package com.dorrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.chaquo.python.Python;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boots the taller through Engine, as the app does, and uses it as its page does. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final String ORDER =
            "{\"client\": \"Ana\", \"device\": \"Moto G\", \"fault\": \"Pantalla\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private String base;

    @Before public void start() throws Exception {
        Servers.start();
        // -1 is the value effExp gives for a key with no exp; base is the URL that later tests
        // build paths from.
        base = Engine.start(app, "t1", "Taller Uno", -1);
    }

    /** Status and body of a request; a null secret sends no cookie. */
    private static String[] http(String method, String url, String secret, String body)
            throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        // The cookie name matches the one MainActivity sets in the WebView.
        if (secret != null) http.setRequestProperty("Cookie", "tm=" + secret);
        if (body != null) {
            // setDoOutput must come before getOutputStream, which otherwise throws for a request
            // with a body.
            http.setDoOutput(true);
            try (OutputStream output = http.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so those bodies
        // are read from the error stream.
        try (InputStream input = status >= 400 ? http.getErrorStream() : http.getInputStream()) {
            return new String[] { String.valueOf(status),
                    new String(input.readAllBytes(), StandardCharsets.UTF_8) };
        }
    }

    @Test public void startServesThePageOnlyWithTheSecret() throws Exception {
        assertEquals(base, Engine.base());
        assertTrue(http("GET", base, Engine.secret(), null)[1].contains("Emitir orden"));
        assertEquals("403", http("GET", base, null, null)[0]);
        // A wrong secret is refused just like a missing one, on the API as well as on the page.
        assertEquals("403", http("GET", base + "api/orders", "otro", null)[0]);
    }

    @Test public void ordersAreEmittedListedAndChecked() throws Exception {
        String[] emitted = http("POST", base + "api/orders", Engine.secret(), ORDER);
        assertEquals("200", emitted[0]);
        JSONObject list = new JSONObject(http("GET", base + "api/orders", Engine.secret(), null)[1]);
        assertEquals("Taller Uno", list.getString("name"));
        // The number in the POST reply is the one listed for the first order.
        assertEquals(new JSONObject(emitted[1]).getInt("number"),
                list.getJSONArray("orders").getJSONObject(0).getInt("number"));
        String[] refused = http("POST", base + "api/orders", Engine.secret(),
                "{\"client\": \" \", \"device\": \"Moto G\"}");
        assertEquals("400", refused[0]);
        assertEquals("Indica el cliente y el equipo.",
                new JSONObject(refused[1]).getString("message"));
    }

    @Test public void pastEmitLimitRefusesOrders() throws Exception {
        File data = new File(app.getFilesDir(), "otro");
        data.mkdirs();
        // Calls the Python entry point directly with its own data folder, port 18877, tenant t2,
        // secret s2 and 1 as the last argument, where Engine.start passed -1; that instance
        // refuses orders while t1's still accepts them.
        int port = Python.getInstance().getModule("tm_android").callAttr("main", data.getPath(),
                new File(app.getFilesDir(), "web").getPath(), 18877, "t2", "s2", "Otro", 1L)
                .toInt();
        assertEquals("403", http("POST", "http://127.0.0.1:" + port + "/api/orders", "s2",
                ORDER)[0]);
        assertEquals("200", http("POST", base + "api/orders", Engine.secret(), ORDER)[0]);
    }

    @Test public void syncNeedsAKeyThenPushesTheOrders() throws Exception {
        assertEquals("Faltan el correo o la clave de sincronización.",
                Engine.account("ana@taller.test", ""));
        assertEquals("off", Engine.syncState());
        http("POST", base + "api/orders", Engine.secret(), ORDER);
        Engine.account("ana@taller.test", "clave");
        assertEquals("ok", Engine.syncState());
        Engine.syncNow();
        assertTrue(Servers.ORDERS.get("t1").length() > 0);
    }
}
