/*
 * Robolectric tests for the frequency difference test, from Main through all 25 trials to Results.
 * The tone pair of each trial is read back from the last matching NetLog record, which lets a
 * simulated listener answer as a real one would. give() clicks the answer buttons directly, so
 * that trials run without waiting for playback. Results is also opened on hand-built
 * ResultsContextualized objects to check its texts, images, buttons, dialogs and restoration from
 * saved state. Each test releases the shared player afterwards, and tests that open Test twice
 * also release it between runs.
 */
package net.ralbevio.hearingtest.freqdiff;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ralbevio.hearingtest.R;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class FreqDiffTest {

    @After
    public void tearDown() {
        releasePlayer();
    }

    /** The two tones about to be played, from the log. */
    private static float[] preparedTones() {
        // Only the last "prepared" record is parsed, so this reflects the pair for the current
        // trial.
        String record = NetLog.getRecord().formatText();
        String ready = record.substring(record.lastIndexOf("Frequency diff. sounds prepared:"));
        // "first tone=" has 11 characters and "second tone=" has 12; the first value ends before "
        // second" and the second before the first CRLF after the marker.
        return new float[] {
            Float.parseFloat(ready.substring(ready.indexOf("first tone=") + 11, ready.indexOf(" second"))),
            Float.parseFloat(ready.substring(ready.indexOf("second tone=") + 12, ready.indexOf("\r\n")))};
    }

    /** A listener who hears a change of 0.5% below 1 kHz and of 4% from there up. */
    private static boolean hears(float[] tones) {
        // Equal tones give a ratio of 1 and are never heard. For example 500 and 503 Hz give 1.006
        // > 1.005, which is heard, while 2000 and 2060 Hz give 1.03, which is not over 1.04 and so
        // is not heard.
        return tones[1] / tones[0] > (tones[0] < 1000 ? 1.005f : 1.04f);
    }

    /** Answers the current trial as its button does, without waiting for the tones. */
    private static void give(Activity test, boolean difference) throws Exception {
        // performClick skips tap()'s enabled check, so an answer can be given before the tones
        // have played.
        button(test, difference ? R.string.heard_diff : R.string.heard_no_diff).performClick();
        // Waits for the sounds of the next trial to be generated.
        waitUntil(() -> !generating());
    }

    @org.junit.Test
    public void wholeTestFromMainToResults() throws Exception {
        Activity main = AndroidHost.startLauncher().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The second Start button on Main opens the frequency difference instructions.
        tap(find(main, main.getText(R.string.start_test)).get(1));
        Activity instructions = follow(main);
        waitUntil(() -> !generating());
        // Stays on the instructions for at least 100 ms, so the recorded instruction time must
        // come out at 0.1 or more.
        Thread.sleep(100);
        tap(button(instructions, R.string.start_test));
        assertTrue(TestState.getSingleton().getInstructionTime() >= 0.1f);
        Activity test = follow(instructions);

        for (int trial = 1; trial <= 25; trial++) {
            waitUntil(() -> !generating());
            // Exactly one view shows the trial counter, e.g. the title followed by " 3/25".
            assertEquals(1, find(test, test.getText(R.string.test_title2) + " " + trial + "/25").size());
            View diff = button(test, R.string.heard_diff);
            // The difference answer stays disabled until the tones have been played.
            assertFalse(diff.isEnabled());
            for (int play = 1; play <= (trial == 1 ? 2 : 1); play++) { // the first pair is played twice
                View replay = button(test, R.string.play_tones);
                tap(replay);
                waitUntil(() -> diff.isEnabled() && replay.isEnabled());
            }
            // The simulated listener answers from the ratio of the prepared tones.
            tap(hears(preparedTones()) ? diff : button(test, R.string.heard_no_diff));
        }
        assertTrue(test.isFinishing());
        ResultsContextualized result = TestState.getSingleton().getResults();
        assertTrue(logged(result.formatTextSummary()));
        assertTrue(logged(CheckPoint.DIFF_FINISHED_TEST.getMessage()));
        // With that listener, the three frequencies under 1 kHz end at DIFFS[3] and the four from
        // 1 kHz up at DIFFS[6], one threshold for each of the seven.
        float[] expected = {Test.DIFFS[3], Test.DIFFS[3], Test.DIFFS[3], Test.DIFFS[6], Test.DIFFS[6], Test.DIFFS[6], Test.DIFFS[6]};
        assertArrayEquals(expected, result.getDiffs(), 0);
        assertEquals(25, result.getResults().size());
        // The first pair was played twice and the second once, and numTimesPlayed records exactly
        // that.
        assertEquals(2, result.getResults().get(0).numTimesPlayed);
        assertEquals(1, result.getResults().get(1).numTimesPlayed);

        Activity results = follow(test);
        String screen = AndroidHost.screen(results);
        // The Results screen has to show the best and the worst threshold, each with its
        // frequency, and the instrument that matches these thresholds.
        assertTrue(screen, screen.contains(results.getString(R.string.best) + ": 0.9% " + results.getString(R.string.at) + " 130.8 Hz"));
        assertTrue(screen, screen.contains(results.getString(R.string.worst) + ": 7.7% " + results.getString(R.string.at) + " 1,046.5 Hz"));
        assertTrue(screen, screen.contains(results.getString(R.string.instruement_is) + " " + results.getString(R.string.drums) + "."));
        assertEquals(R.drawable.drums, ((Results) results).getResultImageId());
    }

    @org.junit.Test
    public void eachFrequencyWalksThreeStepsDownTheTreeAndTheTwentyFifthEndsTheTest() throws Exception {
        // Runs once for a listener who hears every real difference and once for one who hears
        // none. The player is released at the end of each run, since the loop opens Test twice in
        // one test.
        for (boolean heard : new boolean[] {true, false}) {
            Activity test = open(Test.class).get();
            // The status chart is the second child of the layout that holds the play button.
            View status = ((ViewGroup) button(test, R.string.play_tones).getParent()).getChildAt(1);
            int controls = 0;
            for (int trial = 1; trial <= 25; trial++) {
                float[] tones = preparedTones();
                // Trials with equal tones are controls; 7 frequencies walked in 3 steps each plus
                // 4 controls make the 25 trials.
                controls += tones[0] == tones[1] ? 1 : 0;
                shadowOf(status).clearWasInvalidated();
                // A difference is claimed only when the tones really differ, so no false detection
                // can be counted.
                give(test, heard && tones[0] != tones[1]);
                // The status view must be a StatusView and must have been invalidated by the
                // answer.
                assertTrue(status instanceof StatusView && shadowOf(status).wasInvalidated()); // the chart redraws
                // Only the 25th answer may finish the activity.
                assertEquals(trial == 25, test.isFinishing());
            }
            assertEquals(4, controls);
            ResultsContextualized result = TestState.getSingleton().getResults();
            for (float threshold : result.getDiffs()) {
                // always heard: 16, 4, 2 cents, below the smallest step; never: 16, 64, 128, above the range
                assertEquals(heard ? Test.DIFFS[0] : 1.5f, threshold, 0);
            }
            // Each of the four controls was answered with no difference.
            assertEquals(4, result.getNumNoDiff());
            assertEquals(0, result.getNumFalseDetections());
            // On finishing, Test starts Results.
            assertEquals(Results.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
            releasePlayer();
        }
    }

    @org.junit.Test
    public void differenceHeardOnControlsAsksToStartOverFromTheSecond() throws Exception {
        Activity test = open(Test.class).get();
        int controls = 0;
        // Runs until the third control has been answered. A difference is claimed on the first two
        // controls only, and every other trial is answered with no difference.
        while (controls < 3) {
            float[] tones = preparedTones();
            boolean control = tones[0] == tones[1];
            controls += control ? 1 : 0;
            give(test, control && controls <= 2);
            AlertDialog tooMany = showing(R.string.too_many_false_pos2);
            // The too-many dialog must be absent after non-control trials and after the first
            // control, and must show after every later control, including the third, which is
            // answered with no difference.
            assertEquals(control && controls >= 2, tooMany != null);
            // At the second control the user chooses to continue, which is logged and leaves the
            // test running.
            if (tooMany != null && controls == 2) {
                answer(tooMany, AlertDialog.BUTTON_NEGATIVE); // continue anyway
                assertTrue(logged(CheckPoint.DIFF_FALSE_DETECT_CONT.getMessage()));
                assertFalse(test.isFinishing());
            }
        }
        // The third control's dialog is answered with start over, which finishes Test and opens
        // the instructions.
        startOver(test, R.string.too_many_false_pos2, Instructions.class);
    }

    @org.junit.Test
    public void backAsksFirstButQuitsAtOnceAfterFalseDetectionsAndKeysMoveTheSlider() throws Exception {
        Activity test = open(Test.class).get();
        backAsksBeforeQuitting(test);
        // Quitting through Back is logged.
        assertTrue(logged(CheckPoint.DIFF_TEST_BACK_EXIT.getMessage()));

        Activity failed = open(Test.class).get();
        android.media.AudioManager audio = (android.media.AudioManager) failed.getSystemService(android.content.Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        // The volume key is handled, and one press sets the stream to (int) (0.35 * max * 0.7);
        // with a max of 15 that is (int) 3.675 = 3.
        assertTrue(failed.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals((int) (0.35 * max * 0.7), audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        // Claims a difference on every trial until two controls have gone by, which brings up the
        // too-many dialog.
        for (int controls = 0; controls < 2; ) {
            float[] tones = preparedTones();
            controls += tones[0] == tones[1] ? 1 : 0;
            give(failed, true);
        }
        answer(showing(R.string.too_many_false_pos2), AlertDialog.BUTTON_NEGATIVE);
        // Once the false detections have been accepted, Back finishes at once without asking.
        failed.onBackPressed();
        assertNull(showing(R.string.quit_ask));
        assertTrue(failed.isFinishing());
    }

    /** Opens Results on thresholds for the low (2), mid (3) and high (2) frequencies. */
    private static Results results(float low, float mid, float high, int falseDetections) throws Exception {
        ResultsContextualized result = new ResultsContextualized(System.currentTimeMillis());
        // Seven frequencies: the first two get the low threshold, the next three the mid one and
        // the last two the high one.
        float[] freqs = {130.8f, 261.6f, 523.3f, 1046.5f, 2093f, 4186f, 8372f};
        result.setDiffResult(freqs, new float[] {low, low, mid, mid, mid, high, high}, falseDetections, 4);
        // The details test expects these two as a 1% difference heard at 130.8 Hz and a
        // no-difference trial, played twice, that was not heard at 523.3 Hz.
        result.addSoundResult(true, 130.8f, 1.01f, 1, false, true);
        result.addSoundResult(false, 523.3f, 1f, 2, false, false);
        TestState.getSingleton().setResults(result);
        // open() waits for sound generation, as it does for every screen.
        return (Results) open(Results.class).get();
    }

    @org.junit.Test
    public void resultsShowQualitiesAndInstrumentOrTheWarning() throws Exception {
        // Each row gives the low, mid and high thresholds, then the expected instrument text, its
        // image and the quality text for each band. In these rows 1.001 gives quality2, 1.01 gives
        // quality1 and 1.5 gives quality0.
        Object[][] cases = {
            {1.001f, 1.001f, 1.001f, R.string.microphone, R.drawable.mic, R.string.quality2, R.string.quality2, R.string.quality2},
            {1.5f, 1.01f, 1.5f, R.string.drums, R.drawable.drums, R.string.quality0, R.string.quality1, R.string.quality0},
            {1.001f, 1.5f, 1.5f, R.string.bass_guitar, R.drawable.bass, R.string.quality2, R.string.quality0, R.string.quality0},
            {1.5f, 1.001f, 1.001f, R.string.guitar, R.drawable.guitar, R.string.quality0, R.string.quality2, R.string.quality2},
            {1.01f, 1.01f, 1.01f, R.string.keyboard, R.drawable.keyboard, R.string.quality1, R.string.quality1, R.string.quality1},
        };
        for (Object[] c : cases) {
            Results results = results((Float) c[0], (Float) c[1], (Float) c[2], 1);
            String screen = AndroidHost.screen(results);
            assertTrue(screen, screen.contains(results.getString(R.string.instruement_is) + " " + results.getString((Integer) c[3]) + "."));
            assertEquals((int) (Integer) c[4], results.getResultImageId());
            assertTrue(screen, screen.contains(results.getString(R.string.low_freqs) + ": " + results.getString((Integer) c[5])));
            assertTrue(screen, screen.contains(results.getString(R.string.mid_freqs) + ": " + results.getString((Integer) c[6])));
            assertTrue(screen, screen.contains(results.getString(R.string.high_freqs) + ": " + results.getString((Integer) c[7])));
            // With a single false detection the normal results show, including the rate button.
            assertEquals(1, find(results, results.getText(R.string.rate_app)).size());
        }
        // Two false detections replace the thresholds with a warning, drop the rate button and
        // show the dj image.
        Results warned = results(1.001f, 1.001f, 1.001f, 2);
        String screen = AndroidHost.screen(warned);
        assertTrue(screen, screen.contains(warned.getString(R.string.result_false_detects2)));
        assertFalse(screen, screen.contains(warned.getString(R.string.freq_diff_thresh)));
        assertEquals(0, find(warned, warned.getText(R.string.rate_app)).size());
        assertEquals(R.drawable.dj, warned.getResultImageId());
    }

    @org.junit.Test
    public void resultsShareSuggestRateAndDetailsInPercentAndCents() throws Exception {
        Results results = results(1.01f, 1.01f, 1.01f, 0);
        // The store address is expected both as the rate intent's data and inside the suggestion
        // text.
        Uri store = Uri.parse("market://details?id=net.ralbevio.hearingtest");
        tap(button(results, R.string.rate_app));
        assertEquals(store, shadowOf(results).getNextStartedActivity().getData());
        tap(button(results, R.string.suggest_test));
        // The suggest and share intents come wrapped, the real intent sitting in EXTRA_INTENT.
        Intent suggestion = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(suggestion.getStringExtra(Intent.EXTRA_TEXT).contains(store.toString()));
        tap(button(results, R.string.share_results));
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // The shared picture is a JPEG written to tmp_results.jpg in external storage.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_results.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(button(results, R.string.result_details));
        String details = "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        String cents = " " + results.getString(R.string.cents) + ") " + results.getString(R.string.at) + " ";
        // 1.01 is 1% and 1200 * log2(1.01) ≈ 17.2 cents.
        assertTrue(details, details.contains("1% (17.2" + cents + "130.8 Hz\n"));
        assertTrue(details, details.contains("1.  1% (17.2" + cents + "130.8 Hz, " + results.getString(R.string.diff_heard)));
        assertTrue(details, details.contains("2.  " + results.getString(R.string.no_diff) + " " + results.getString(R.string.at)
                + " 523.3 Hz, " + results.getString(R.string.diff_not_heard)));
        // The neutral button closes the details dialog.
        answer(AlertDialog.BUTTON_NEUTRAL);
        tap(button(results, R.string.test_details));
        assertNotNull(showing(R.string.test_details_text2));
        answer(AlertDialog.BUTTON_NEUTRAL);

        Bundle saved = new Bundle();
        // A fresh Results built from the current TestState supplies the saved bundle.
        Robolectric.buildActivity(Results.class).setup().saveInstanceState(saved);
        String summary = TestState.getSingleton().getResults().formatTextSummary();
        // With the results cleared, the recreated screen can only get them back from the bundle.
        TestState.getSingleton().setResults(null); // the process is lost
        Activity restored = Robolectric.buildActivity(Results.class).setup(saved).get();
        assertEquals(summary, TestState.getSingleton().getResults().formatTextSummary());
        // The restored screen must read exactly like the one the user saw.
        assertEquals(AndroidHost.screen(results), AndroidHost.screen(restored));
    }
}
