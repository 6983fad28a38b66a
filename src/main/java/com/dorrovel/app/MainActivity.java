/*
 * Checks the stored licence at launch and either opens the taller or builds a sign-in form. Each
 * button and each menu action runs its blocking work on a new background thread through later, and
 * the string answer comes back on the UI thread. For sign-in buttons a null answer means open the
 * taller and any other string is shown. openTaller revalidates the licence when a refresh is due,
 * starts Engine with the key's id, name and effective expiry, then sets Engine's secret as the tm
 * cookie before loading Engine's base URL. The menu offers a licence summary with sign-out, and a
 * sync dialog.
 */
package com.dorrovel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Launcher: signs in against the licence server, then opens the taller in a WebView. */
public final class MainActivity extends Activity {
    private License license;
    /**
     * Replaced by each signIn call, and button answers write into it; it stays null if the taller
     * opens at launch, but only the sign-in form has buttons that use it.
     */
    private TextView message;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        license = new License(this);
        // A usable licence skips the form entirely; otherwise the form opens with License's
        // explanation as its first line.
        if (license.ok()) openTaller(); else signIn(license.problem());
    }

    private void signIn(String problem) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(problem);
        form.addView(message);
        EditText name = field(form, "Nombre del taller", InputType.TYPE_CLASS_TEXT);
        EditText email = field(form, "Correo", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(form, "Contraseña", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText key = field(form, "Clave de licencia", InputType.TYPE_CLASS_TEXT);
        button(form, "Iniciar sesión", () -> license.login(text(email), text(password)));
        // Callable lets JSONObject.put's checked JSONException through, and later turns any thrown
        // exception into a message on the form.
        button(form, "Crear cuenta", () -> license.register(new JSONObject()
                .put("name", text(name)).put("email", text(email))
                .put("password", text(password))));
        button(form, "Activar clave", () -> license.activateKey(text(key), text(email)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private EditText field(LinearLayout form, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        form.addView(field);
        return field;
    }

    private static String text(EditText field) { return field.getText().toString(); }

    /** A sign-in button: a null answer opens the taller, any other is shown. */
    private void button(LinearLayout form, String label, Callable<String> action) {
        Button button = new Button(this);
        button.setText(label);
        // A null answer from login, register or activation calls openTaller, which starts a second
        // background step of its own.
        button.setOnClickListener(view -> later(action, answer -> {
            if (answer == null) openTaller(); else message.setText(answer);
        }));
        form.addView(button);
    }

    /** Runs work off the main thread and hands its answer to done on the main thread. */
    private void later(Callable<String> work, Consumer<String> done) {
        // One plain thread per call, with no queue or cancel, so repeated clicks run their work
        // side by side.
        new Thread(() -> {
            String answer;
            try {
                answer = work.call();
            } catch (Exception error) {
                // An exception with no message shows as "No se pudo abrir el taller: null".
                answer = "No se pudo abrir el taller: " + error.getMessage();
            }
            // answer is assigned in both try and catch, so it is not effectively final; this copy
            // lets the UI lambda capture it.
            String result = answer;
            runOnUiThread(() -> done.accept(result));
        }).start();
    }

    void openTaller() {
        later(() -> {
            // Only a "denied" refresh sends the user back to sign-in; any other result, such as
            // "offline" when the server can't be reached, still opens the taller with the stored
            // key.
            if (license.refreshDue() && "denied".equals(license.refresh())) {
                return license.problem();
            }
            JSONObject key = license.key();
            // effExp may shorten the key's expiry: a trial with iat 1000 and exp 1000 + 14 days
            // starts with 1000 + 7 days, and a key without exp passes -1.
            Engine.start(this, key.optString("id"), key.optString("name"), License.effExp(key));
            return null;
        }, problem -> {
            if (problem != null) {
                signIn(problem);
                return;
            }
            // The cookie must be set before loadUrl, because Engine's server answers 403 to
            // requests without the matching tm cookie.
            CookieManager.getInstance().setCookie(Engine.base(), "tm=" + Engine.secret());
            WebView web = new WebView(this);
            web.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            web.setWebViewClient(new WebViewClient());
            web.loadUrl(Engine.base());
            setContentView(web);
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches these titles as text, so the two places must stay in step.
        menu.add("Licencia");
        menu.add("Sincronización");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // getTitle returns a CharSequence, hence contentEquals rather than equals; any other item
        // opens the sync dialog.
        if ("Licencia".contentEquals(item.getTitle())) {
            new AlertDialog.Builder(this).setTitle("Licencia").setMessage(license.summary())
                    .setPositiveButton("Cerrar sesión", (dialog, which) -> {
                        license.signOut();
                        signIn(license.problem());
                    })
                    .show();
            return true;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText email = field(form, "Correo", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText key = field(form, "Clave", InputType.TYPE_CLASS_TEXT);
        // The buttons' listeners are set after show() so that a click keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Sincronización")
                .setMessage(Engine.syncState()).setView(form)
                .setPositiveButton("Activar", null)
                .setNeutralButton("Sincronizar ahora", null)
                .show();
        // Engine.account's answer, such as the missing-key message, replaces the dialog text; a
        // thrown exception shows the "No se pudo abrir el taller" text here too.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> later(
                () -> Engine.account(text(email), text(key)), dialog::setMessage));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> later(() -> {
            // The state is read again after the push so that the dialog shows its outcome.
            Engine.syncNow();
            return Engine.syncState();
        }, dialog::setMessage));
        return true;
    }
}
