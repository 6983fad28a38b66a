/*
 * Keeps a signed license key and a signed per-device activation token in private preferences, and
 * decides offline from them whether the app may run. Both strings use one format, verified by
 * parseSigned against a single embedded RSA public key. The key (prefix TM1) carries plan, expiry
 * and id, and the token (prefix TA1) ties that id to this device's machineId. login, activateKey
 * and register obtain a pair from the activation server, and accept checks it against the request
 * nonce before storing it. refresh revalidates the stored key, and problem turns the stored state
 * into null or a user-facing reason.
 */
package com.dorrovel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Signed, machine-bound license checks with an offline grace period. The
 * device stores a signed key plus a machine-bound token that must be
 * revalidated against the server periodically.
 */
final class License {
    private static final String BASE =
            "http://activation.example/dorrovel-activate";
    /**
     * Values are in seconds. Paid licenses keep 3 days of use after expiry, a token stays valid 30
     * days after issue, and refreshDue asks for a server check every 6 hours.
     */
    private static final long GRACE = 3 * 86400;
    private static final long ACT_VALID = 30 * 86400;
    private static final long CHECK_EVERY = 6 * 3600;
    private static final String OFFLINE =
            "Sin conexión con el servidor. Revisa tu Internet e inténtalo de nuevo.";
    /**
     * Modulus of the RSA public key; together with exponent 65537 it verifies every key and token.
     */
    private static final String PUBLIC_N_HEX = "bbc1fc09661c6c8adedfffb9e59c5e15f04b1bb9e688dc436e6c6d22beee6c0d1b4cb46ed5019c9165508b078fd09b2dd702ea463cfe01ba95f1ab002a91723cd077a613c597d5030db1aa642d4034b8de4edc7507227b065286cfb2f5d45641b5853ce0ea10cfaf21b6fbbe98cf4eaaf8b511dbc2ad9c849b91419a7c038ae75e8eb38328db29ffd3fa1fbec70b3644c2d13ad87b795620ebf8b49fe99bb95d701ca314f57d09c2e8f3de00d03e729926452415ba2cc0f62bc65af6bbbd4fd26370ae00c34d84eaacba986595409697a649da0a69414948d1a5610ef15d82b209c554a6ecc7f4089181e02e8c0de1a6e8dfdf027737aeb1ea7ed75ba72855d5";

    private final Context ctx;
    private final SharedPreferences prefs;

    License(Context context) {
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences("tm_license", Context.MODE_PRIVATE);
    }

    /**
     * Hashes the Android ID with a fixed prefix using SHA-256 and keeps the first 32 hex
     * characters (128 bits). A missing ID hashes the prefix alone, and any failure yields 32
     * zeros.
     */
    String machineId() {
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("tm-machine-v2|android|" + (androidId == null ? "" : androidId))
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.substring(0, 32);
        } catch (Exception e) {
            return "00000000000000000000000000000000";
        }
    }

    private String label() {
        String model = Build.MODEL == null ? "Android" : Build.MODEL;
        // Keeps only the letters, digits, spaces, dots and hyphens of the model name, which is
        // sent to the server as the device label.
        return model.replaceAll("[^A-Za-z0-9 .-]", "").trim();
    }

    /**
     * Produces 12 random bytes as 24 hex characters. Each request gets a fresh nonce, and the
     * reply token must echo it.
     */
    private static String nonce() {
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] b64d(String text) {
        return Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** URL_SAFE decode after normalizing a text wrap; null unless signed. */
    private static JSONObject parseSigned(String value, String prefix) {
        try {
            // Whitespace is stripped so that a key pasted with line breaks still parses. The value
            // must then be exactly prefix.payload.signature and no longer than 2048 characters.
            String clean = value == null ? "" : value.replaceAll("\\s", "");
            String[] parts = clean.split("\\.");
            if (parts.length != 3 || !prefix.equals(parts[0]) || clean.length() > 2048) return null;
            byte[] payload = b64d(parts[1]);
            byte[] signature = b64d(parts[2]);
            // The signature covers the decoded payload bytes, not the base64 text. A bad
            // signature, a payload that is not JSON, or a "v" field other than 1 all yield null.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(PUBLIC_N_HEX, 16),
                            BigInteger.valueOf(65537))));
            verifier.update(payload);
            if (!verifier.verify(signature)) return null;
            JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return data.optInt("v") == 1 ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Trial keys issued for 14 days are capped at 7 days from issue. */
    static long effExp(JSONObject key) {
        // A missing or null "exp" means no expiry and is returned as -1. For example, a trial with
        // iat 1000 and exp 1000+1209600 spans exactly 14 days, so the result is 1000+604800. A
        // trial issued for any other span keeps its exp.
        long exp = key.isNull("exp") ? -1 : key.optLong("exp");
        if ("trial".equals(key.optString("plan")) && key.has("iat") && exp >= 0
                && exp - key.optLong("iat") == 14 * 86400) {
            return Math.min(exp, key.optLong("iat") + 7 * 86400);
        }
        return exp;
    }

    /** null when healthy, otherwise the precise reason. */
    String problem() {
        // Checks run in order and the first failure wins. The order is: missing pair, invalid key,
        // token not matching this key or device, expiry, token issued in the future, then stale
        // token.
        String keyRaw = prefs.getString("key", "");
        String tokenRaw = prefs.getString("token", "");
        if (keyRaw.isEmpty() || tokenRaw.isEmpty()) {
            return "Inicia sesión o activa una licencia para usar Tech Movil.";
        }
        JSONObject key = parseSigned(keyRaw, "TM1");
        if (key == null) return "La licencia guardada no es válida.";
        JSONObject token = parseSigned(tokenRaw, "TA1");
        if (token == null || !token.optString("lid").equals(key.optString("id"))
                || !token.optString("mid").equals(machineId())) {
            return "Esta licencia debe activarse en este teléfono (requiere Internet).";
        }
        long now = System.currentTimeMillis() / 1000;
        boolean trial = "trial".equals(key.optString("plan"));
        long expiry = effExp(key);
        // Trials end exactly at the effective expiry, while other plans get GRACE more; for
        // example, exp 1000 allows use until now reaches 1000+259200. An expiry of -1 never ends.
        if (expiry >= 0 && now > expiry + (trial ? 0 : GRACE)) {
            return trial ? "Tu prueba gratis terminó. Adquiere un plan para continuar." : "Tu licencia venció.";
        }
        long issued = token.optLong("iat");
        // A token issued more than 300 seconds in the future means the phone's clock is behind the
        // server's.
        if (issued > now + 300) return "La fecha del teléfono es inconsistente.";
        // After 30 days without a newer token, the device must reach the server again, even if the
        // key itself is still valid.
        if (now - issued > ACT_VALID) {
            return "Hace más de 30 días que este teléfono no valida la licencia. Conéctalo a Internet.";
        }
        return null;
    }

    boolean ok() { return problem() == null; }

    String email() { return prefs.getString("email", ""); }
    boolean hasKey() { return !prefs.getString("key", "").isEmpty(); }

    boolean refreshDue() {
        long now = System.currentTimeMillis() / 1000;
        // last_check defaults to 0, so a stored key with no recorded check is due at once. Without
        // a key, no refresh is ever due.
        return hasKey() && now - prefs.getLong("last_check", 0) > CHECK_EVERY;
    }

    /** The stored key's signed payload; null without a valid key. */
    JSONObject key() { return parseSigned(prefs.getString("key", ""), "TM1"); }

    String summary() {
        JSONObject key = parseSigned(prefs.getString("key", ""), "TM1");
        if (key == null) return "Sin licencia activa.";
        boolean trial = "trial".equals(key.optString("plan"));
        long expiry = effExp(key);
        // A negative expiry shows as permanent. Otherwise the seconds are converted to
        // milliseconds and formatted as day/month/year in the device locale.
        String validity = expiry < 0 ? "permanente"
                : "vence " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        .format(new Date(expiry * 1000));
        String account = prefs.getString("email", "");
        return (trial ? "Prueba de 7 días" : "Licencia") + " · " + validity
                + (account.isEmpty() ? "" : "\nCuenta: " + account)
                + "\nEquipo: " + label();
    }

    /**
     * Clears every stored value at once: key, token, email and last check time.
     */
    void signOut() { prefs.edit().clear().apply(); }

    // ---- HTTP ----

    private static String[] post(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection)
                new URL(System.getProperty("tm.activation", BASE) + path).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(18000);
        http.setInstanceFollowRedirects(false);  // never re-POST to a redirect target
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the exact body size instead of buffering or chunking the
        // request.
        http.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = http.getOutputStream()) { output.write(data); }
        int status = http.getResponseCode();
        // Error statuses are read from the error stream so the server's JSON message can reach
        // failure. A status of 400 or more with no body gives an empty string.
        InputStream stream = status >= 400 ? http.getErrorStream() : http.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (stream != null) {
            byte[] chunk = new byte[4096];
            int read;
            // Reading stops once at least 16384 bytes are buffered, and the last chunk can add up
            // to 4095 more. The status is returned as text next to the body.
            while ((read = stream.read(chunk)) >= 0 && output.size() < 16384) {
                output.write(chunk, 0, read);
            }
            stream.close();
        }
        return new String[] { String.valueOf(status),
                new String(output.toByteArray(), StandardCharsets.UTF_8) };
    }

    /** Validates and stores a signed key+token pair; null = accepted. */
    private String accept(String key, JSONObject reply, String nonce, String email) {
        // The reply is accepted only if all of these hold: the key verifies and is machine-bound
        // (md at least 1), the token verifies, it echoes this request's nonce, it names this
        // device, and it refers to the key's id. Otherwise nothing is stored.
        JSONObject parsedKey = parseSigned(key, "TM1");
        JSONObject parsedToken = parseSigned(reply.optString("token"), "TA1");
        if (parsedKey == null || parsedKey.optInt("md", 0) < 1 || parsedToken == null
                || !nonce.equals(parsedToken.optString("n"))
                || !machineId().equals(parsedToken.optString("mid"))
                || !parsedToken.optString("lid").equals(parsedKey.optString("id"))) {
            return "Respuesta del servidor inválida.";
        }
        // Key, token, email and check time are written in one edit, so the pair is replaced as a
        // unit.
        prefs.edit().putString("key", key)
                .putString("token", reply.optString("token"))
                .putString("email", email)
                .putLong("last_check", System.currentTimeMillis() / 1000).apply();
        return null;
    }

    private String failure(String[] response, String fallback) {
        // Uses the server's "message" field when the body is JSON; otherwise it returns the given
        // fallback.
        try { return new JSONObject(response[1]).optString("message", fallback); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Any exception, whether from the network or from JSON, is reported as the offline message.
     * The email is stored trimmed and lowercased.
     */
    String login(String email, String password) {
        try {
            String nonce = nonce();
            String[] response = post("/login", new JSONObject()
                    .put("email", email).put("password", password)
                    .put("machine_id", machineId()).put("label", label())
                    .put("nonce", nonce).put("platform", "android"));
            if (!"200".equals(response[0])) return failure(response, "No se pudo iniciar sesión");
            JSONObject reply = new JSONObject(response[1]);
            return accept(reply.optString("key"), reply, nonce,
                    email.trim().toLowerCase());
        } catch (Exception e) { return OFFLINE; }
    }

    String activateKey(String key, String email) {
        try {
            String clean = key == null ? "" : key.replaceAll("\\s", "");
            JSONObject parsed = parseSigned(clean, "TM1");
            if (parsed == null) return "La clave de licencia no es válida.";
            // Keys without a positive md are refused before contacting the server, since accept
            // would reject them anyway.
            if (parsed.optInt("md", 0) < 1) {
                return "Esta clave antigua no está ligada a equipos; pide una clave nueva"
                        + " al administrador.";
            }
            String nonce = nonce();
            String[] response = post("/activate", new JSONObject()
                    .put("key", clean).put("machine_id", machineId())
                    .put("label", "Teléfono " + label()).put("nonce", nonce));
            if (!"200".equals(response[0])) return failure(response, "No se pudo activar la licencia");
            return accept(clean, new JSONObject(response[1]), nonce, email == null ? "" : email);
        } catch (Exception e) { return OFFLINE; }
    }

    String register(JSONObject form) {
        try {
            // The form gets an empty "website" field and "terms" set to true before sending. The
            // key in the reply is then activated on this device, just like a typed key.
            form.put("website", "").put("terms", true);
            String[] response = post("/register", form);
            if (!"200".equals(response[0])) return failure(response, "No se pudo completar el registro");
            JSONObject body = new JSONObject(response[1]);
            return activateKey(body.optString("key"), form.optString("email").trim().toLowerCase());
        } catch (Exception e) { return OFFLINE; }
    }

    /** ok / denied / offline — denied deletes local rights, offline keeps grace. */
    String refresh() {
        try {
            String key = prefs.getString("key", "");
            // With no stored key, the result is "denied" and no request is made.
            if (key.isEmpty()) return "denied";
            String nonce = nonce();
            String[] response = post("/check", new JSONObject()
                    .put("key", key).put("machine_id", machineId())
                    .put("label", "Teléfono " + label()).put("nonce", nonce));
            int status = Integer.parseInt(response[0]);
            // A 200 reply whose pair fails accept counts as offline, not denied, so the stored
            // pair stays. A successful accept also updates last_check.
            if (status == 200) {
                return accept(key, new JSONObject(response[1]), nonce,
                        prefs.getString("email", "")) == null ? "ok" : "offline";
            }
            // Only statuses 403, 404 and 409 remove local rights; every other status and every
            // exception counts as offline.
            if (status == 403 || status == 404 || status == 409) {
                signOut();
                return "denied";
            }
            return "offline";
        } catch (Exception e) { return "offline"; }
    }
}
