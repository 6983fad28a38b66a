package com.dorrovel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launches the app as the phone does and signs in against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The text License gives when no licence is stored, shown on the form's first line at launch.
     */
    private static final String SIGN_IN =
            "Inicia sesión o activa una licencia para usar Tech Movil.";
    private View screen;
    private TextView message;

    @Before public void launch() throws Exception {
        Servers.start();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
        message = find(screen, SIGN_IN);
    }

    /** The view whose text or hint is the given one. */
    private static TextView find(View view, String text) {
        // String.valueOf turns a missing hint into "null", so a view without a hint can only match
        // by its text.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        // Depth-first in child order, so the first matching view wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button and waits for the answer on the message line. */
    private String answerTo(String button) throws InterruptedException {
        find(screen, button).performClick();
        // Polls for at most 400 rounds of 50 ms, about 20 seconds; idling the main looper runs the
        // runOnUiThread task that writes the answer.
        for (int i = 0; i < 400 && SIGN_IN.contentEquals(message.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout this still returns the sign-in prompt, so the caller's assertion fails
        // on it.
        return message.getText().toString();
    }

    @Test public void launchShowsTheSignInScreen() {
        assertEquals(SIGN_IN, message.getText().toString());
    }

    @Test public void signInShowsTheServerRefusal() throws Exception {
        find(screen, "Correo").setText("ana@taller.test");
        find(screen, "Contraseña").setText("secreta");
        assertEquals("Servidor de prueba: activación rechazada.", answerTo("Iniciar sesión"));
    }

    @Test public void malformedKeyIsRejected() throws Exception {
        // A three-part TM1 key that License refuses with the message below.
        find(screen, "Clave de licencia").setText("TM1.no.firmada");
        assertEquals("La clave de licencia no es válida.", answerTo("Activar clave"));
    }
}
