package net.ralbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.ralbevio.hearingtest.R;
import net.ralbevio.hearingtest.WavePlayer;
import net.ralbevio.netlog.NetLog;
import stubs.AndroidHost;

/** What a user and the host do in the tests: launch, wait, tap, follow to the next screen. */
public class UserSteps {

    private static File received;

    /** Lets the main thread run until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void tap(View view) {
        assertTrue("tapped a disabled control", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views on the screen, shown or hidden, that show the given text, in screen order. */
    public static List<View> find(Activity activity, CharSequence text) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text.toString(), found);
        return found;
    }

    private static void find(View view, String text, List<View> found) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    public static View button(Activity activity, int text) {
        return find(activity, activity.getText(text)).get(0);
    }

    public static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    public static AlertDialog dialog() {
        assertTrue("no dialog showing", dialogShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog showing the given message, or null if none shows it. */
    public static AlertDialog showing(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && text.equals("" + shadowOf((AlertDialog) d).getMessage())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Whether a "generating sound" progress dialog is up. */
    public static boolean generating() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    public static void answer(int button) {
        answer(dialog(), button);
    }

    public static void answer(AlertDialog dialog, int button) {
        assertTrue("no such dialog showing", dialog != null && dialog.isShowing());
        tap(dialog.getButton(button));
    }

    /** Back on a test asks first: Keep testing stays, Quit closes the test. */
    public static void backAsksBeforeQuitting(Activity test) {
        test.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        answer(showing(R.string.quit_ask), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(test.isFinishing());
        test.onBackPressed();
        answer(showing(R.string.quit_ask), AlertDialog.BUTTON_POSITIVE);
        assertTrue(test.isFinishing());
    }

    /** Start over in the too-many-false-detections dialog closes the test and opens its instructions. */
    public static void startOver(Activity test, int message, Class<? extends Activity> instructions) {
        answer(showing(message), AlertDialog.BUTTON_POSITIVE);
        assertTrue(test.isFinishing());
        assertEquals(instructions.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens a screen directly and waits until its sounds are generated. */
    public static ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller =
                AndroidHost.start(new Intent(RuntimeEnvironment.getApplication(), screen));
        waitUntil(() -> !generating());
        return controller;
    }

    /** Plays the host's part: starts the activity the given one asked for. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        return AndroidHost.start(next).get();
    }

    /** Starts the stub server with the given settings, name-value pairs, and points the app at it. */
    public static HttpServer serve(String... settings) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        received = File.createTempFile("analytics", ".txt");
        received.deleteOnExit();
        properties.setProperty("analytics_out", received.getPath());
        return AndroidHost.serve(properties);
    }

    /** The session records the stub server has received. */
    public static String received() {
        try {
            return new String(Files.readAllBytes(received.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean logged(String text) {
        return NetLog.getRecord().formatText().contains(text);
    }

    public static void releasePlayer() {
        WavePlayer.releaseInstance();
    }
}
