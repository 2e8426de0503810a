package net.ralbevio.hearingtest;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class HardwareUnavailableTest {

    @After
    public void restoreAudio() {
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    @Test
    public void everyScreenThatPlaysSaysSoAndOkClosesIt() throws Exception {
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        for (Class<?> screen : new Class<?>[] {Main.class,
                net.ralbevio.hearingtest.freqrange.Instructions.class,
                net.ralbevio.hearingtest.freqrange.Test.class,
                net.ralbevio.hearingtest.freqdiff.Instructions.class,
                net.ralbevio.hearingtest.freqdiff.Test.class}) {
            ShadowDialog.reset();
            Activity activity = AndroidHost.start(new Intent(RuntimeEnvironment.getApplication(), screen)).get();
            AlertDialog unavailable = showing(R.string.hardware_unavailable);
            assertNotNull(screen.getName(), unavailable);
            answer(unavailable, AlertDialog.BUTTON_POSITIVE);
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }
}
