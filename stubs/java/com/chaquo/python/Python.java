package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Chaquopy's runtime, which can't load off Android: runs the project's modules in
 * the machine's python3, one JSON line a call each way. The system property python.path names
 * the modules' folder (src/main/python unless set).
 */
public final class Python {
    /** Stand-in for Chaquopy's platform: what the app hands to start(). */
    public abstract static class Platform {}

    // What a module prints goes to stderr, so the channel carries only replies.
    private static final String SERVE = "import importlib, json, sys\n"
            + "channel, sys.stdout = sys.stdout, sys.stderr\n"
            + "for line in sys.stdin:\n"
            + "    call = json.loads(line)\n"
            + "    try:\n"
            + "        module = importlib.import_module(call['module'])\n"
            + "        reply = {'value': getattr(module, call['attribute'])(*call['args'])}\n"
            + "    except Exception as error:\n"
            + "        reply = {'error': repr(error)}\n"
            + "    channel.write(json.dumps(reply) + '\\n')\n"
            + "    channel.flush()\n";
    private static Python instance;
    private final BufferedReader replies;
    private final Writer calls;

    private Python() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("python3", "-c", SERVE)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PYTHONPATH",
                new File(System.getProperty("python.path", "src/main/python")).getAbsolutePath());
        Process process = builder.start();
        replies = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8));
        calls = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * The platform is ignored in this stub, while Chaquopy's start sets its interpreter up from
     * it.
     */
    public static synchronized void start(Platform platform) {
        try {
            if (instance == null) instance = new Python();
        } catch (IOException error) {
            throw new IllegalStateException("python3 did not start", error);
        }
    }

    public static synchronized boolean isStarted() { return instance != null; }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /**
     * Nothing is imported here in this stub, so a bad module name fails only at the first call;
     * Chaquopy's getModule imports at once.
     */
    public PyObject getModule(String name) { return new PyObject(name); }

    synchronized Object call(String module, String attribute, Object... args) {
        JSONObject reply;
        try {
            calls.write(new JSONObject().put("module", module).put("attribute", attribute)
                    .put("args", new JSONArray(args)) + "\n");
            calls.flush();
            reply = new JSONObject(replies.readLine());
        } catch (Exception error) {
            throw new IllegalStateException("python3 did not answer", error);
        }
        // A Python error becomes an IllegalStateException holding its repr here, where Chaquopy
        // throws PyException.
        if (reply.has("error")) throw new IllegalStateException(reply.optString("error"));
        return reply.opt("value");
    }
}
