/*
 * Robolectric tests for the frequency range test, from Main through 25 trials to Results. The
 * frequency of each trial, or none for a silent one, is read from the last matching NetLog record,
 * so a simulated listener can answer. The tests cover the bisection of the low and high limits and
 * its redrawn status chart, the false-detection and low-volume dialogs, the volume keys, leaving
 * and coming back, and Results as built from hand-made ResultsContextualized objects. Recreation
 * after the process's state is lost is checked for both Test and Results. The player is released
 * after each test, and also between the runs of looping tests.
 */
package net.ralbevio.hearingtest.freqrange;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import net.ralbevio.hearingtest.R;
import net.ralbevio.netlog.NetLog;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class FreqRangeTest {

    @After
    public void tearDown() {
        releasePlayer();
    }

    /** The frequency of the tone about to be played, from the log; 0 for a silent trial. */
    private static float preparedFrequency() {
        // Only the last "Ready to play" record is read, so this is the frequency of the current
        // trial.
        String record = NetLog.getRecord().formatText();
        String ready = record.substring(record.lastIndexOf("Ready to play test sound"));
        // "freq=" has 5 characters, and the value ends at the first ')'. Commas are removed, so
        // "1,000" parses as 1000.
        String freq = ready.substring(ready.indexOf("freq=") + 5, ready.indexOf(')')).replace(",", "");
        return freq.equals("none") ? 0 : Float.parseFloat(freq);
    }

    /** Answers the current trial as its button does, without waiting for the tone. */
    private static void give(Activity test, int answer) throws Exception {
        // performClick skips tap()'s enabled check, so an answer can be given before the tone has
        // played.
        button(test, answer).performClick();
        waitUntil(() -> !generating());
    }

    @org.junit.Test
    public void wholeTestFromMainToResults() throws Exception {
        Activity main = AndroidHost.startLauncher().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        // button() takes the first Start button, which is the frequency range test's.
        tap(button(main, R.string.start_test));
        Activity instructions = follow(main);
        waitUntil(() -> !generating());
        AudioManager audio = (AudioManager) instructions.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The instructions set the stream to a quarter of its maximum, e.g. 15 / 4 = 3 in integer
        // division.
        assertEquals(max / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At least 100 ms on the instructions gives a recorded instruction time of 0.1 or more.
        Thread.sleep(100);
        tap(button(instructions, R.string.start_test));
        assertTrue(TestState.getSingleton().getInstructionTime() >= 0.1f);
        Activity test = follow(instructions);
        // The instructions close once the test starts.
        assertTrue(instructions.isFinishing());

        for (int trial = 1; trial <= 25; trial++) {
            waitUntil(() -> !generating());
            assertEquals(1, find(test, test.getText(R.string.test_title) + " " + trial + "/25").size());
            View heard = button(test, R.string.heard_tone);
            View notHeard = button(test, R.string.not_heard_tone);
            assertFalse(heard.isEnabled());
            tap(button(test, R.string.play_tone));
            // The heard answer becomes enabled only after the tone has played.
            waitUntil(heard::isEnabled);
            float freq = preparedFrequency();
            // The simulated listener hears only strictly between 30 and 15000 Hz, and never on a
            // silent trial, whose frequency is 0.
            if (freq > 30 && freq < 15000) {
                tap(heard);
            } else {
                tap(notHeard);
                // A not-heard answer may bring up a dialog asking to try a higher volume;
                // accepting it needs the answer to be given again.
                if (showing(R.string.try_higher_volume) != null) {
                    answer(showing(R.string.try_higher_volume), AlertDialog.BUTTON_POSITIVE);
                    tap(notHeard);
                }
            }
        }
        assertTrue(test.isFinishing());
        ResultsContextualized result = TestState.getSingleton().getResults();
        assertTrue(logged(result.formatTextSummary()));
        assertEquals(0, result.getNumFalseDetections());
        assertEquals(25, result.getResults().size());
        // The measured limits must enclose the simulated listener's 30 Hz and 15 kHz with a small
        // margin.
        assertTrue(result.getLowFrequency() > 25 && result.getLowFrequency() < 40);
        assertTrue(result.getHighFrequency() > 14000 && result.getHighFrequency() < 16000);

        Activity results = follow(test);
        String screen = AndroidHost.screen(results);
        assertTrue(screen, screen.contains(results.getString(R.string.rabbit)));
        // A listener up to about 15 kHz is shown as a rabbit of 40-50 years.
        assertTrue(screen, screen.contains("40-50 " + results.getString(R.string.years_old)));
        assertEquals(R.drawable.rabbit, ((Results) results).chooseResultsImageSource());
    }

    @org.junit.Test
    public void answersNarrowTheLowThenTheHighLimitAndTheTwentyFifthEndsTheTest() throws Exception {
        // One run hears every tone and one hears none. The player is released at the end of each
        // run, since the loop opens Test twice in one test.
        for (boolean heard : new boolean[] {true, false}) {
            Activity test = open(Test.class).get();
            // The status chart is the second child of the layout that holds the play button.
            StatusView status = (StatusView) ((ViewGroup) button(test, R.string.play_tone).getParent()).getChildAt(1);
            shadowOf(status).clearWasInvalidated();
            int silent = 0;
            for (int trial = 1; trial <= 25; trial++) {
                if (trial == 2) { // the status bar redraws with the low limit the first answer moved
                    assertTrue(shadowOf(status).wasInvalidated());
                    Canvas canvas = new Canvas(Bitmap.createBitmap(status.getWidth(), status.getHeight(), Bitmap.Config.ARGB_8888));
                    status.draw(canvas);
                    // The chart runs from 1/20 to 19/20 of the width; for a width of 400 that
                    // gives left 20 and span 360.
                    int left = status.getWidth() / 20, span = status.getWidth() * 19 / 20 - left;
                    // The low limit spans 72 units, from -81 to -9. The first answer keeps 65.19%
                    // of the span, from the bottom if the tone was heard and from the top if not.
                    // The cast truncates toward zero: if heard, 46.94 - 81 = -34.06 becomes -34,
                    // and adding 81 gives 47; if not heard, 25.06 - 81 = -55.94 becomes -55, which
                    // gives 26.
                    int moved = (int) (72 * (heard ? 0.6519f : 0.3481f) - 81) + 81;
                    ShadowCanvas drawn = shadowOf(canvas);
                    // The centres are computed in integer arithmetic: for width 400, heard, circle
                    // 7 lies at 20 + 47 * 360 / 72 = 255.
                    assertEquals(left + (heard ? 0 : moved) * span / 72, drawn.getDrawnCircle(6).centerX, 0);
                    assertEquals(left + (heard ? moved : 72) * span / 72, drawn.getDrawnCircle(7).centerX, 0);
                }
                boolean tone = preparedFrequency() > 0;
                silent += tone ? 0 : 1;
                // Heard is claimed only when a tone plays, so silent trials never count as false
                // detections.
                give(test, tone && heard ? R.string.heard_tone : R.string.not_heard_tone);
                if (showing(R.string.try_higher_volume) != null) {
                    // Moving on keeps the not-heard answer and starts the next trial, which is
                    // waited for.
                    answer(showing(R.string.try_higher_volume), AlertDialog.BUTTON_NEGATIVE); // move on
                    waitUntil(() -> !generating());
                }
                assertEquals(trial == 25, test.isFinishing());
            }
            // 20 tone trials plus 5 silent ones make the 25.
            assertEquals(5, silent);
            ResultsContextualized result = TestState.getSingleton().getResults();
            // ten answers on each limit, each keeping 65.19% (low) or 67.89% (high) of its span
            float bottomSpan = 72 * (float) Math.pow(0.6519, 10), topSpan = 48 * (float) Math.pow(0.6789, 10);
            // Hearing everything drives the low limit to the bottom of its range, -81; hearing
            // nothing drives it to the top, -9. The high range runs from 4 to 52, and there the
            // directions are the same.
            float lowMin = heard ? -81 : -9 - bottomSpan, lowMax = heard ? -81 + bottomSpan : -9;
            float highMin = heard ? 52 - topSpan : 4, highMax = heard ? 52 : 4 + topSpan;
            // Test.calcFreq turns these units into Hz, and a tolerance of 1% of the measured value
            // is allowed.
            assertEquals(Test.calcFreq(lowMin), result.getLowMin(), 0.01f * result.getLowMin());
            assertEquals(Test.calcFreq(lowMax), result.getLowMax(), 0.01f * result.getLowMax());
            assertEquals(Test.calcFreq(highMin), result.getHighMin(), 0.01f * result.getHighMin());
            assertEquals(Test.calcFreq(highMax), result.getHighMax(), 0.01f * result.getHighMax());
            assertEquals(5, result.getNumNoSound());
            assertTrue(logged("FREQUENCY RANGE RESULTS"));
            assertEquals(Results.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
            releasePlayer();
        }
    }

    @org.junit.Test
    public void secondFalseDetectionAsksToStartOverOrContinue() throws Exception {
        Activity test = open(Test.class).get();
        int falseDetections = 0;
        // Heard is claimed on every trial, so each silent trial is a false detection; the loop
        // stops after the third.
        while (falseDetections < 3) {
            boolean tone = preparedFrequency() > 0;
            give(test, R.string.heard_tone);
            falseDetections += tone ? 0 : 1;
            AlertDialog tooMany = showing(R.string.too_many_false_pos);
            // The too-many dialog must show exactly after the silent trials from the second one
            // on.
            assertEquals(!tone && falseDetections >= 2, tooMany != null);
            if (tooMany != null && falseDetections == 2) {
                // At the second false detection the user continues, and the test stays open.
                answer(tooMany, AlertDialog.BUTTON_NEGATIVE); // continue anyway
                assertFalse(test.isFinishing());
            }
        }
        // The third false detection's dialog is answered with start over, which finishes Test and
        // opens the instructions.
        startOver(test, R.string.too_many_false_pos, Instructions.class);
    }

    @org.junit.Test
    public void backAsksFirstButQuitsAtOnceAfterFalseDetections() throws Exception {
        Activity test = open(Test.class).get();
        backAsksBeforeQuitting(test);

        Activity failed = open(Test.class).get();
        // Claims heard on every trial until two silent trials have been answered, which brings up
        // the too-many dialog.
        for (int falseDetections = 0; falseDetections < 2; ) {
            falseDetections += preparedFrequency() > 0 ? 0 : 1;
            give(failed, R.string.heard_tone);
        }
        answer(showing(R.string.too_many_false_pos), AlertDialog.BUTTON_NEGATIVE);
        // Once the false detections have been accepted, Back finishes at once without asking.
        failed.onBackPressed();
        assertNull(showing(R.string.quit_ask));
        assertTrue(failed.isFinishing());
    }

    @org.junit.Test
    public void notHeardAtLowVolumeAsksToTryAgainOrMoveOn() throws Exception {
        Activity test = open(Test.class).get();
        // The same results object receives every answer, so its size counts the answers recorded.
        ResultsContextualized bin = TestState.getSingleton().getResults();
        AudioManager audio = (AudioManager) test.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        give(test, R.string.not_heard_tone);
        // Trying again records nothing and sets the stream to 70% of its maximum, the top of the
        // slider.
        answer(showing(R.string.try_higher_volume), AlertDialog.BUTTON_POSITIVE); // try again
        assertEquals(0, bin.getResults().size());
        assertEquals((int) (max * 0.7), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At that volume a second not-heard answer is recorded without asking.
        give(test, R.string.not_heard_tone);
        assertNull(showing(R.string.try_higher_volume));
        assertEquals(1, bin.getResults().size());

        give(test, R.string.not_heard_tone); // the next trial sets the slider back to 25
        answer(showing(R.string.try_higher_volume), AlertDialog.BUTTON_NEGATIVE); // move on
        // Moving on records the answer, so the third trial begins.
        waitUntil(() -> !generating());
        assertEquals(2, bin.getResults().size());
        assertEquals(1, find(test, test.getText(R.string.test_title) + " 3/25").size());
    }

    @org.junit.Test
    public void volumeKeysMoveTheSliderInTensUpToSeventyPercentAndTooLowWarns() throws Exception {
        Activity test = open(Test.class).get();
        AudioManager audio = (AudioManager) test.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The first press moves the slider up by ten, to 35, giving (int) (0.35 * max * 0.7), e.g.
        // 3 for a max of 15.
        assertTrue(test.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals((int) (0.35 * max * 0.7), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Ten more presses stop at the top, 70% of the maximum; ten presses down reach zero.
        for (int i = 0; i < 10; i++) test.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals((int) (max * 0.7), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        for (int i = 0; i < 10; i++) test.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Keys other than volume are not handled.
        assertFalse(test.onKeyDown(KeyEvent.KEYCODE_A, null));

        // Playing at zero volume shows a too-low toast.
        tap(button(test, R.string.play_tone));
        assertEquals(test.getString(R.string.volume_too_low), ShadowToast.getTextOfLatestToast());
    }

    @org.junit.Test
    public void leavingMidTestAndComingBackKeepsTheAnswersGiven() throws Exception {
        ActivityController<? extends Activity> test = open(Test.class);
        // Three answers have been given, so the fourth trial should be next.
        for (int trial = 1; trial <= 3; trial++) give(test.get(), R.string.heard_tone);
        ResultsContextualized bin = TestState.getSingleton().getResults();
        // Leaves the screen and comes back through the whole lifecycle without recreating the
        // activity.
        test.pause().stop().restart().start().resume();
        waitUntil(() -> !generating());
        assertSame(bin, TestState.getSingleton().getResults());
        assertEquals(3, bin.getResults().size());
        // The counter continues at 4/25 instead of starting over.
        assertEquals(1, find(test.get(), test.get().getText(R.string.test_title) + " 4/25").size());
    }

    /** Opens the screen, saves its state, loses the process's state, and makes it anew from the saved. */
    private static Activity restoredAfterProcessDeath(Class<? extends Activity> screen) throws Exception {
        Bundle saved = new Bundle();
        // open() returns the controller, whose saved state fills the bundle.
        open(screen).saveInstanceState(saved);
        // Clears the singleton, as losing the process would, so whatever comes back must come from
        // the bundle.
        TestState.getSingleton().setInstructionTime(0);
        TestState.getSingleton().setResults(null);
        Activity restored = Robolectric.buildActivity(screen).setup(saved).get();
        waitUntil(() -> !generating());
        return restored;
    }

    @org.junit.Test
    public void testKeepsTheInstructionTimeAcrossRecreation() throws Exception {
        TestState.getSingleton().setInstructionTime(12.5f);
        restoredAfterProcessDeath(Test.class);
        // Both the singleton and the results object get the instruction time back from the saved
        // state.
        assertEquals(12.5f, TestState.getSingleton().getInstructionTime(), 0);
        assertEquals(12.5f, TestState.getSingleton().getResults().getInstructionTime(), 0);
    }

    /** Opens Results on a result with the given limits, false detections and answers. */
    private static Results results(float low, float high, int falseDetections, boolean... detected) throws Exception {
        ResultsContextualized result = new ResultsContextualized(System.currentTimeMillis());
        // The same value is given as both the lower and the upper bound of each limit.
        result.setRangeResult(low, low, high, high, falseDetections, 5);
        // One 1000 Hz answer is added for each flag, so detected sets both the answers and their
        // number.
        for (boolean d : detected) result.addSoundResult(true, 1000, 1, false, d);
        TestState.getSingleton().setResults(result);
        return (Results) open(Results.class).get();
    }

    @org.junit.Test
    public void resultsShowRangeAgeQualitiesAndAnimalOrTheWarning() throws Exception {
        // Each row gives the low and high limits and the false detections, then the expected
        // animal, its image, age text and low and high quality. In these rows 20 Hz gives
        // quality2, 35 Hz quality1 and 50 Hz quality0; 21000 Hz gives quality2, while 12500 and
        // 10000 Hz give quality0.
        Object[][] cases = {
            {20f, 21000f, 0, R.string.ferret, R.drawable.ferret, "18 or less", R.string.quality2, R.string.quality2},
            {50f, 10000f, 1, R.string.chicken, R.drawable.chicken, "Greater than 70", R.string.quality0, R.string.quality0},
            {20f, 12500f, 0, R.string.elephant, R.drawable.elephant, "50-60", R.string.quality2, R.string.quality0},
            {35f, 21000f, 0, R.string.dolphin, R.drawable.dolphin, "18 or less", R.string.quality1, R.string.quality2},
        };
        for (Object[] c : cases) {
            // Every case answers one tone heard and one not heard.
            Results results = results((Float) c[0], (Float) c[1], (Integer) c[2], true, false);
            String screen = AndroidHost.screen(results);
            assertTrue(screen, screen.contains(results.getString(R.string.hear_like) + " " + results.getString((Integer) c[3]) + "."));
            assertTrue(screen, screen.contains(c[5] + " " + results.getString(R.string.years_old)));
            assertTrue(screen, screen.contains(results.getString(R.string.low_freqs) + ": " + results.getString((Integer) c[6])));
            assertTrue(screen, screen.contains(results.getString(R.string.high_freqs) + ": " + results.getString((Integer) c[7])));
            assertEquals((int) (Integer) c[4], results.chooseResultsImageSource());
            assertEquals(1, find(results, results.getText(R.string.rate_app)).size());
        }
        // With no tone heard, the result is a rock, whatever the limits.
        Results deaf = results(20f, 21000f, 0, false, false);
        assertTrue(AndroidHost.screen(deaf).contains(deaf.getString(R.string.rock)));
        assertEquals(R.drawable.rock, deaf.chooseResultsImageSource());

        // Two false detections replace the range with a warning, drop the rate button and show the
        // snake image.
        Results warned = results(20f, 21000f, 2, true);
        String screen = AndroidHost.screen(warned);
        assertTrue(screen, screen.contains(warned.getString(R.string.result_false_detects)));
        assertFalse(screen, screen.contains(warned.getString(R.string.hearing_range)));
        assertEquals(0, find(warned, warned.getText(R.string.rate_app)).size());
        assertEquals(R.drawable.snake, warned.chooseResultsImageSource());
    }

    @org.junit.Test
    public void resultsShareSuggestRateAndDetailsAndSurviveRecreation() throws Exception {
        Results results = results(30f, 15000f, 1, true, false);
        tap(button(results, R.string.rate_app));
        assertEquals(Uri.parse("market://details?id=net.ralbevio.hearingtest"), shadowOf(results).getNextStartedActivity().getData());

        tap(button(results, R.string.suggest_test));
        Intent suggestion = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(suggestion.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=net.ralbevio.hearingtest"));

        File storage = Environment.getExternalStorageDirectory(), card = new File(storage, "tmp_results.jpg");
        tap(button(results, R.string.share_results));
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(card), share.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] jpeg = Files.readAllBytes(card.toPath());
        // A JPEG file begins with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Once the file and the storage directory are deleted, sharing starts no activity.
        assertTrue(card.delete() && storage.delete()); // no storage: nothing to share
        tap(button(results, R.string.share_results));
        assertNull(shadowOf(results).getNextStartedActivity());

        tap(button(results, R.string.result_details));
        String details = "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // Answers are listed in the order they were given, with the frequency written with a
        // thousands separator.
        assertTrue(details, details.contains("1.  1,000 Hz " + results.getString(R.string.outcome_ph)));
        assertTrue(details, details.contains("2.  1,000 Hz " + results.getString(R.string.outcome_pn)));
        answer(AlertDialog.BUTTON_NEUTRAL);
        tap(button(results, R.string.test_details));
        assertNotNull(showing(R.string.test_details_text));
        answer(AlertDialog.BUTTON_NEUTRAL);

        String before = AndroidHost.screen(results);
        String summary = TestState.getSingleton().getResults().formatTextSummary();
        // Results is recreated after the process's state is cleared, and must restore the same
        // summary and the same screen text.
        Activity restored = restoredAfterProcessDeath(Results.class);
        assertEquals(summary, TestState.getSingleton().getResults().formatTextSummary());
        assertEquals(before, AndroidHost.screen(restored));
    }
}
