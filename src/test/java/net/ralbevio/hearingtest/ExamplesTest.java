/*
 * Robolectric tests for the example buttons on the two instructions screens, reached from Main as
 * a user would reach them. A listener on the shadow AudioTrack copies every buffer the app writes
 * into one byte stream. play() resets that stream before a tap and reads it once both example
 * buttons are enabled again. The listener is added before each test, and the listener and the
 * player are released after it.
 */
package net.ralbevio.hearingtest;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ExamplesTest {

    /**
     * Shared by the audio listener and the test thread, so every access below synchronizes on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener device =
            (track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } };
    private ActivityController<? extends Activity> main;

    @Before
    public void listen() {
        // ShadowAudioTrack keeps its listeners statically, so tearDown must remove this one or
        // later tests would keep writing into this instance's buffer.
        ShadowAudioTrack.addAudioDataListener(device);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(device);
        releasePlayer();
    }

    /** Opens the instructions of the test whose Start button is the given one on Main. */
    private Activity instructions(int startButton) throws Exception {
        // Kept in the field so a test can later drive Main's lifecycle through the controller.
        main = AndroidHost.startLauncher();
        // Agrees to the disclaimer dialog that Main shows on launch.
        answer(AlertDialog.BUTTON_POSITIVE);
        // Start buttons are found in screen order: index 0 opens the frequency range test and
        // index 1 the frequency difference test, as the tests below use them.
        tap(find(main.get(), main.get().getText(R.string.start_test)).get(startButton));
        Activity instructions = follow(main.get());
        waitUntil(() -> !dialogShowing());
        return instructions;
    }

    /** Plays one example and returns whether any sample that reached the device was not silent. */
    private boolean play(View example, View other) throws Exception {
        // Cleared first so that only this example's samples are judged.
        synchronized (played) { played.reset(); }
        tap(example);
        // Both example buttons must be disabled while one of them plays.
        assertFalse(example.isEnabled());
        assertFalse(other.isEnabled());
        waitUntil(() -> example.isEnabled() && other.isEnabled());
        synchronized (played) {
            byte[] samples = played.toByteArray();
            // At least 2 * 88200 = 176400 bytes must have reached the device.
            assertTrue(samples.length >= 2 * 88200);
            // A single nonzero byte counts as sound, so the silent example may write nothing but
            // zeros.
            for (byte b : samples) if (b != 0) return true;
            return false;
        }
    }

    @Test
    public void frequencyRangeExamplesPlayAToneAndSilence() throws Exception {
        Activity instructions = instructions(0);
        View sound = button(instructions, R.string.sound_example);
        View noSound = button(instructions, R.string.no_sound_example);
        assertTrue(play(sound, noSound));
        assertFalse(play(noSound, sound));
    }

    @Test
    public void leavingTheAppWhileAnExamplePlaysStopsThePlayerCleanly() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, the player's included, instead of letting them pass
        // unseen; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tap(button(instructions(0), R.string.sound_example));
            // The first sleep lets playback begin; the second gives a failing player thread time
            // to throw before the check.
            Thread.sleep(200);
            main.pause().stop().destroy();
            Thread.sleep(200);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void frequencyDifferenceExamplesPlayTones() throws Exception {
        Activity instructions = instructions(1);
        View diff = button(instructions, R.string.diff_example);
        View noDiff = button(instructions, R.string.no_diff_example);
        assertTrue(play(diff, noDiff));
        // The no-difference example plays two equal tones, so it must not be silent either.
        assertTrue(play(noDiff, diff));
    }
}
