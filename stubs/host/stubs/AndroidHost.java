// Stand-in for the Android host (see README): Robolectric plays the phone. Run as a JUnit class
// (mvn -q test -Dtest=AndroidHost), it starts the stub server, points the JVM's HTTP proxy
// setting at it, launches the activity that the manifest names as launcher, lets the main thread
// run, and prints what the screen shows: its texts and those of the dialog on top.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    /** Starts the stub server on a free port and points the JVM's HTTP proxy setting at it. */
    public static HttpServer serve(Properties settings) throws IOException {
        HttpServer server = StubServer.start(0, settings);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server;
    }

    /** Starts the activity an intent names, as Android does, and brings it to the screen. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Starts the activity the manifest names as launcher, as Android's launcher does. */
    public static ActivityController<? extends Activity> startLauncher() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets the main thread run the work posted to it for the given time. */
    public static void runMainThread(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the screen shows, then those of the dialog on top, if one is showing. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            text.append("-- dialog --\n");
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void launch() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/server.properties")) {
            settings.load(in);
        }
        HttpServer server = serve(settings);
        Activity main = startLauncher().get();
        runMainThread(2000);
        System.out.println(screen(main));
        server.stop(0);
    }
}
