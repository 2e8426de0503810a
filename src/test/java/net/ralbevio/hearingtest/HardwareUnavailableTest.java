/*
 * Checks that each screen that plays sound reports unavailable audio hardware in a dialog, and
 * that its OK button closes the screen. The shadow AudioTrack is set to throw on play for the
 * whole loop, and restoreAudio turns that off again after the test.
 */
package net.ralbevio.hearingtest;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HardwareUnavailableTest {

    @After
    public void restoreAudio() {
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    @Test
    public void everyScreenThatPlaysSaysSoAndOkClosesIt() throws Exception {
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        for (Class<? extends Activity> screen : java.util.List.of(Main.class,
                net.ralbevio.hearingtest.freqrange.Instructions.class,
                net.ralbevio.hearingtest.freqrange.Test.class,
                net.ralbevio.hearingtest.freqdiff.Instructions.class,
                net.ralbevio.hearingtest.freqdiff.Test.class)) {
            // Clears the previous screen's dialogs so that showing() can only find the dialog of
            // this screen.
            ShadowDialog.reset();
            Activity activity = open(screen).get();
            AlertDialog unavailable = showing(R.string.hardware_unavailable);
            assertNotNull(screen.getName(), unavailable);
            // The positive button is OK, after which the screen must be finishing.
            answer(unavailable, AlertDialog.BUTTON_POSITIVE);
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }
}
