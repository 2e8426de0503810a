/*
 * Tests of the session record kept by NetLog, under Robolectric: each test starts the launcher
 * activity through AndroidHost, drives it with the UserSteps helpers and then checks one of three
 * things: the record's text, what the HTTP server from serve() has received, or the files and
 * preferences on the simulated device. Tests that use the network call serve() before the launcher
 * starts, so Main's first requests reach that server. The server field is shared with tearDown,
 * which stops it after each test. Expected strings are built from the same entries and CheckPoint
 * messages the code under test formats, so only their presence is checked, not their wording.
 */
package net.ralbevio.netlog;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.google.ads.AdRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.ralbevio.hearingtest.R;
import net.ralbevio.netlog.session.CheckPoint;
import net.ralbevio.netlog.session.FreqDiffResultsEntry;
import net.ralbevio.netlog.session.FreqRangeResultsEntry;
import stubs.AndroidHost;

/** The session record: what goes into it, where it is kept and how it reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class NetLogTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // The field stays null in tests that never call serve(), such as the device ID and ad
        // handler tests; stop(1) waits at most one second for exchanges still open.
        if (server != null) server.stop(1);
        releasePlayer();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void whenMainEndsTheRelayDeliversTheWholeRecordOfEveryScreen() throws Exception {
        server = serve();
        ActivityController<? extends Activity> main = AndroidHost.startLauncher();
        answer(AlertDialog.BUTTON_POSITIVE);
        FreqRangeResultsEntry range = new FreqRangeResultsEntry(1000);
        range.setRangeResult(20, 30, 15000, 17000, 0, 5);
        range.addSoundResult(true, 1046.5, 2, false, true);
        NetLog.getRecord().add(range);
        FreqDiffResultsEntry diff = new FreqDiffResultsEntry(2000);
        // Both arrays hold seven values, one ratio of 1.01 for each frequency.
        diff.setDiffResult(new float[] {1, 2, 3, 4, 5, 6, 7}, new float[] {1.01f, 1.01f, 1.01f, 1.01f, 1.01f, 1.01f, 1.01f}, 0, 4);
        diff.addSoundResult(true, 130.8f, 1.01f, 1, false, true);
        NetLog.getRecord().add(diff);
        tap(button(main.get(), R.string.start_test));
        follow(main.get());

        // Destroying Main only queues the relay intent; the test builds and starts the service
        // itself with that intent, because Robolectric does not run started services on its own.
        main.pause().stop().destroy();
        Intent relay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AnalyticsRelay.class, relay).create().startCommand(0, 1);
        // The END_SESSION checkpoint must have arrived before the record is read, so the checks
        // below do not run against a partial upload.
        waitUntil(() -> received().contains(CheckPoint.END_SESSION.getMessage()));
        String record = received();
        assertTrue(record, record.contains("Application: Hearing Test, Version: 1.0"));
        assertTrue(record, record.contains(CheckPoint.MAIN_START.getMessage()));
        assertTrue(record, record.contains(CheckPoint.TOS_AGREE.getMessage()));
        // The no-fill event is there because the AdView used here answers every loadAd with
        // NO_FILL.
        assertTrue(record, record.contains("Ad Event: type=RECV_ERR_NO_FILL"));
        assertTrue(record, record.contains(range.formatTextSummary()));
        assertTrue(record, record.contains(diff.formatTextSummary()));
    }

    @Test
    public void recordSurvivesRecreationAndAStoredRecordIsSentOnce() throws Exception {
        server = serve();
        Activity main = AndroidHost.startLauncher().get();
        tap(button(main, R.string.start_test));
        ActivityController<? extends Activity> instructions =
                AndroidHost.start(shadowOf(main).getNextStartedActivity());
        NetLog.getLogger().logInfo("before recreation");
        Object before = NetLog.getRecord();

        // Recreation restores the record from saved state: it is a new object that still holds the
        // earlier log line, the store checkpoint is logged, and no e0.session file remains.
        instructions.recreate();
        File stored = context().getFileStreamPath("e0.session");
        assertFalse(stored.exists()); // restored, so not restored or sent again later
        assertNotSame(before, NetLog.getRecord());
        assertTrue(logged("before recreation"));
        assertTrue(logged(CheckPoint.SR_STORE.getMessage()));

        // Saving state and stopping without destroying leaves the record in e0.session, as when
        // the process is killed in the background.
        instructions.pause().saveInstanceState(new Bundle()).stop(); // put away, then the process is lost
        assertTrue(stored.exists());
        ActivityController<? extends Activity> again = AndroidHost.startLauncher();
        // A fresh launcher finds the stored file, sends its contents and deletes it.
        waitUntil(() -> !stored.exists());
        assertTrue(received().contains("before recreation"));
        assertTrue(received().contains(CheckPoint.END_SESSION.getMessage()));

        // If Main then ends normally, it sends the stored record itself and removes the file, so
        // the record is not left behind to be sent a second time.
        instructions.saveInstanceState(new Bundle()); // put away again, but then Main ends and sends the record
        assertTrue(stored.exists());
        again.pause().stop().destroy();
        assertFalse(stored.exists());
    }

    @Test
    public void uncaughtExceptionIsLoggedAsFatalAndSent() throws Exception {
        server = serve();
        AndroidHost.startLauncher();
        // A crash on a background thread reaches the handler NetLog installs, which logs it as
        // FATAL_ERROR and uploads the record.
        Thread crash = new Thread(() -> { throw new IllegalStateException("crashed"); });
        crash.start();
        crash.join();
        assertTrue(received(), received().contains("(FATAL_ERROR) java.lang.IllegalStateException: crashed"));

        Thread main = Thread.currentThread(); // the thread Main runs on: a crash there is sent once
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("crashed on main"));
        String record = received(), fatal = "(FATAL_ERROR) java.lang.IllegalStateException: crashed on main";
        // The first and last positions match only when the fatal line occurs at most once in what
        // was received.
        assertEquals(record, record.indexOf(fatal), record.lastIndexOf(fatal));
    }

    @Test
    public void deviceIdIsMadeOnceAndKeptInPreferencesAndOnExternalStorage() throws Exception {
        server = serve("ticker_text", "hi");
        Activity main = AndroidHost.startLauncher().get();
        // The IP appears in the log only once the app-init exchange has answered, so the device ID
        // is read after Main has logged it.
        waitUntil(() -> logged(", IP: 127.0.0.1"));
        long id = DeviceID.getDeviceID(main);
        assertTrue(logged("Device ID: " + id + ","));
        assertEquals(id, DeviceID.getDeviceID(main));
        // The ID is kept under the key "dev" in the prefs.e0 preferences; -1 is only the default
        // for a missing entry.
        assertEquals(id, main.getSharedPreferences("prefs.e0", Context.MODE_PRIVATE).getLong("dev", -1));
        File external = new File(Environment.getExternalStorageDirectory(), "prefs.e0.conf");
        // The external copy holds the ID as plain decimal text.
        assertEquals("" + id, new String(Files.readAllBytes(external.toPath())));
    }

    @Test
    public void externalDeviceIdWinsAndAPreferencesOnlyIdIsCopiedOut() throws Exception {
        File external = new File(Environment.getExternalStorageDirectory(), "prefs.e0.conf");
        try (FileWriter out = new FileWriter(external)) {
            out.write("42");
        }
        // An ID found on external storage is used and also written into preferences.
        assertEquals(42, DeviceID.getDeviceID(context()));
        assertEquals(42, context().getSharedPreferences("prefs.e0", Context.MODE_PRIVATE).getLong("dev", -1));

        assertTrue(external.delete());
        // With the external file deleted, the ID still comes from preferences, and the file is
        // written again as "42".
        assertEquals(42, DeviceID.getDeviceID(context()));
        assertEquals("42", new String(Files.readAllBytes(external.toPath())));
    }

    @Test
    public void bannerNoFillIsLoggedWithThePublisherId() throws Exception {
        AndroidHost.startLauncher();
        assertTrue(logged("(WARNING) Ad Event: type=RECV_ERR_NO_FILL pubID=YOUR_AD_UNIT_ID"));
    }

    @Test
    public void adErrorsAreLoggedAtTheirLevels() {
        // Passing null for the ad shows the handler logs from the error code alone;
        // INVALID_REQUEST and INTERNAL_ERROR log as ERROR, NETWORK_ERROR as WARNING and a received
        // ad as INFO.
        AdEventHandler handler = new AdEventHandler("pub");
        handler.onFailedToReceiveAd(null, AdRequest.ErrorCode.INVALID_REQUEST);
        handler.onFailedToReceiveAd(null, AdRequest.ErrorCode.NETWORK_ERROR);
        handler.onFailedToReceiveAd(null, AdRequest.ErrorCode.INTERNAL_ERROR);
        handler.onReceiveAd(null);
        assertTrue(logged("(ERROR) Ad Event: type=RECV_ERR_INVALID_REQ pubID=pub"));
        assertTrue(logged("(WARNING) Ad Event: type=RECV_ERR_NETWORK pubID=pub"));
        assertTrue(logged("(ERROR) Ad Event: type=RECV_ERR_INTERNAL pubID=pub"));
        assertTrue(logged("(INFO) Ad Event: type=RECEIVE_AD pubID=pub"));
    }
}
