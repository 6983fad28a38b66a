/*
 * Starts the embedded Python runtime once per process and has the "tm_android" module serve a
 * freshly synced copy of the web interface on a local port. The resulting address and a random
 * access token are kept in static fields. start must succeed before base or secret return anything
 * but null. The other helpers call the same module for account sync and turn its errors into a
 * fixed message, "off", or nothing. Assets are copied again only when the package's version stamp
 * changes.
 */
package com.dorrovel.app;

import android.content.Context;
import android.content.res.AssetManager;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

/** Boots the embedded Python taller and exposes its local address. */
final class Engine {
    /**
     * Both fields stay null until start succeeds. They are volatile so other threads see the
     * address once it is set.
     */
    private static volatile String base;
    private static volatile String secret;
    private static final Object LOCK = new Object();

    static String secret() { return secret; }
    static String base() { return base; }

    static String start(Context context, String tenantId, String tenantName, long emitLimit)
            throws Exception {
        // The lock ensures that concurrent first calls start the server only once; later calls
        // return the cached address.
        synchronized (LOCK) {
            if (base != null) return base;
            Context app = context.getApplicationContext();
            if (!Python.isStarted()) Python.start(new AndroidPlatform(app));

            File web = new File(app.getFilesDir(), "web");
            syncAssets(app, web);
            File data = new File(app.getFilesDir(), "taller");
            if (!data.exists() && !data.mkdirs()) {
                throw new Exception("No se pudo crear la carpeta del taller");
            }

            // 24 random bytes become a 48-character lowercase hex token, which is handed to the
            // server and kept in secret.
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            StringBuilder token = new StringBuilder();
            for (byte b : random) token.append(String.format("%02x", b));

            PyObject module = Python.getInstance().getModule("tm_android");
            // 18877 is passed to main together with the folders and tenant values, and the port
            // actually used is read from the return value. secret and base are set only after main
            // returns, so a failing call leaves both null and a later start tries again.
            PyObject port = module.callAttr("main", data.getAbsolutePath(), web.getAbsolutePath(),
                    18877, tenantId, token.toString(), tenantName, emitLimit);
            secret = token.toString();
            base = "http://127.0.0.1:" + port.toInt() + "/";
            return base;
        }
    }

    static String account(String email, String key) {
        try {
            return Python.getInstance().getModule("tm_android")
                    .callAttr("account", email, key).toString();
        } catch (Exception e) {
            return "No se pudo activar la sincronizaci\u00f3n";
        }
    }

    static String syncState() {
        try {
            return Python.getInstance().getModule("tm_android").callAttr("sync_state").toString();
        } catch (Exception e) {
            return "off";
        }
    }

    static void syncNow() {
        try { Python.getInstance().getModule("tm_android").callAttr("sync_now"); }
        catch (Exception ignored) {}
    }

    private static void syncAssets(Context context, File destination) throws Exception {
        long version = 0;
        try {
            // If the version lookup fails, the stamp uses version 0. The lastUpdateTime lookup on
            // the next lines is not guarded and can throw.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {}
        File stamp = new File(destination, ".version");
        // The stamp text is the version code, a hyphen, then the last update time; for example,
        // version 12 gives "12-" followed by that time.
        String current = version + "-" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        try {
            // A matching stamp means the folder already holds this build's assets, so copying is
            // skipped. A read error falls through to a full recopy.
            if (stamp.isFile() && current.equals(new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8))) {
                return;
            }
        } catch (Exception ignored) {}
        // The old tree is removed first so that files dropped from the assets do not linger. The
        // stamp is written last, so an interrupted copy is redone on the next start.
        deleteTree(destination);
        copyDir(context.getAssets(), "web", destination);
        try (OutputStream output = new FileOutputStream(stamp)) {
            output.write(current.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void copyDir(AssetManager assets, String path, File destination)
            throws Exception {
        // An asset path with no children is treated as a file and streamed to the destination. A
        // path with children becomes a directory, and each child is copied recursively.
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            File parent = destination.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream input = assets.open(path);
                    OutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            }
            return;
        }
        if (!destination.exists() && !destination.mkdirs()) {
            throw new Exception("No se pudo copiar la interfaz");
        }
        for (String child : children) {
            copyDir(assets, path + "/" + child, new File(destination, child));
        }
    }

    /**
     * Children are deleted before the directory itself because File.delete removes only empty
     * directories. Failed deletions are ignored.
     */
    private static void deleteTree(File target) {
        if (target == null || !target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        target.delete();
    }
}
