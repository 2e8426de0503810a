/*
 * Tests of how Main applies the app-init answer from the server: a ticker text, a current version
 * with an optional forced update, a log server name, and the case where no server can be reached.
 * Each test passes key/value settings to serve() and starts the launcher. It then waits until the
 * answer shows on screen and checks views, started intents, the session record or the log. The
 * server field is stopped in tearDown. STORE is the store page that both an offered and a forced
 * update must open.
 */
package net.ralbevio.servercom;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ralbevio.hearingtest.R;
import net.ralbevio.hearingtest.freqrange.Instructions;
import net.ralbevio.netlog.DeviceID;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;
import stubs.AndroidHost;

/** The app-init exchange with the (stub) server, as Main runs it at start. */
@RunWith(RobolectricTestRunner.class)
public class AppInitTest {

    private static final Uri STORE = Uri.parse("market://details?id=net.ralbevio.hearingtest");

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(1);
        releasePlayer();
    }

    private static TextView ticker(Activity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        // The ticker is found by position, as the second child of the layout's root view, so a
        // change to the layout order breaks this lookup.
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private static Activity startWithTicker() throws Exception {
        Activity main = AndroidHost.startLauncher().get();
        // An empty ticker means the answer has not been applied yet, so waiting on its text waits
        // for the exchange.
        waitUntil(() -> ticker(main).getText().length() > 0);
        return main;
    }

    @Test
    public void tickerIsShownAndANewerVersionOffersTheStorePage() throws Exception {
        server = serve("current_version", "2.0", "ticker_text", "<b>News</b> today");
        Activity main = startWithTicker();
        Spanned ticker = (Spanned) ticker(main).getText();
        // The answer's HTML is parsed, so the tags drop out of the text and the bold part becomes
        // exactly one StyleSpan.
        assertEquals("News today", ticker.toString());
        assertEquals(1, ticker.getSpans(0, ticker.length(), StyleSpan.class).length);

        View update = button(main, R.string.upgrade);
        assertEquals(View.VISIBLE, update.getVisibility());
        tap(update);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void noUpdateIsOfferedForTheSameOrAnEmptyVersion() throws Exception {
        // "1.0" equals the installed version and "" is no version at all; neither offers an
        // update, even with force_update set.
        for (String version : new String[] {"1.0", ""}) {
            server = serve("current_version", version, "force_update", "true", "ticker_text", "hi");
            Activity main = startWithTicker();
            assertEquals(View.INVISIBLE, button(main, R.string.upgrade).getVisibility());
            assertFalse(logged(CheckPoint.UPDATE_REQUIRED.getMessage()));
            // Each pass stops its own server, because tearDown only stops the last one assigned.
            server.stop(0);
            releasePlayer();
        }
    }

    @Test
    public void forcedUpdateOpensTheStorePageAndClosesMain() throws Exception {
        server = serve("current_version", "2.0", "force_update", "true");
        Activity main = AndroidHost.startLauncher().get();
        String required = main.getString(R.string.update_required);
        waitUntil(() -> dialogShowing()
                && required.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The forced-update dialog's only button is the neutral one; it opens the store page and
        // finishes Main.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getData());
        assertTrue(main.isFinishing());
        assertTrue(logged(CheckPoint.UPDATE_REQUIRED.getMessage()));
    }

    @Test
    public void sessionRecordGetsTheServersTimeClientInfoAndLogServer() throws Exception {
        server = serve("log_server", "logs.example", "ticker_text", "hi");
        ActivityController<? extends Activity> main = AndroidHost.startLauncher();
        waitUntil(() -> ticker(main.get()).getText().length() > 0);
        String record = NetLog.getRecord().formatText();
        assertTrue(record, record.contains("Device ID: " + DeviceID.getDeviceID(main.get()) + ", IP: 127.0.0.1"));
        // new Date(-1) is one millisecond before the epoch, so this check means the start time in
        // the record was set from the exchange.
        assertFalse(record, record.contains("Start time: " + new Date(-1)));

        main.pause().stop().destroy();
        Intent relay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The log server named in the answer reaches the relay intent as its "server" extra.
        assertEquals("logs.example", relay.getStringExtra("server"));
    }

    @Test
    public void unreachableServerIsLoggedAndMainStaysUsable() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket yields a port with nothing listening, so every
        // proxied request fails with ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + closedPort);
        Activity main = AndroidHost.startLauncher().get();
        waitUntil(() -> logged("(ERROR) java.net.ConnectException"));
        // Accepting the opening dialog and moving to Instructions shows that Main stays usable
        // after the failed exchange.
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(button(main, R.string.start_test));
        assertTrue(follow(main) instanceof Instructions);
    }
}
