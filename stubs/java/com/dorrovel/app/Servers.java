package com.dorrovel.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's activation and sync servers, on 127.0.0.1:18878. Activation refuses
 * every request; sync keeps accounts and pushed orders in memory.
 */
final class Servers {
    /** The orders last pushed by each tenant. */
    static final Map<String, JSONArray> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    private static boolean started;

    private Servers() {}

    /** Starts once per JVM: a second start, as from another sandbox, finds the port in use. */
    static synchronized void start() throws IOException {
        if (started) return;
        started = true;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18878), 0);
            server.createContext("/dorrovel-activate/", Servers::handle);
            server.createContext("/sync/", Servers::handle);
            server.start();
        } catch (BindException inUse) {
            // Already served by this JVM.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 403;
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String email = body.optString("email");
            String key = body.optString("key");
            if (path.equals("/sync/account") && (email.isEmpty() || key.isEmpty())) {
                status = 400;
                reply.put("message", "Faltan el correo o la clave de sincronización.");
            } else if (path.equals("/sync/account")) {
                ACCOUNTS.put(email, key);
                status = 200;
                reply.put("message", "Sincronización activada para " + email + ".");
            } else if (path.equals("/sync/push") && key.equals(ACCOUNTS.get(email))) {
                JSONArray orders = body.optJSONArray("orders");
                if (orders == null) orders = new JSONArray();
                ORDERS.put(body.optString("tenant"), orders);
                status = 200;
                reply.put("count", orders.length());
            } else if (path.startsWith("/sync/")) {
                reply.put("message", "Cuenta de sincronización desconocida.");
            } else {
                reply.put("message", "Servidor de prueba: activación rechazada.");
            }
        } catch (JSONException malformed) {
            status = 400;
        }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }
}
