package net.ralbevio.hearingtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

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
            AlertDialog unavailable = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && activity.getString(R.string.hardware_unavailable)
                        .equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                    unavailable = (AlertDialog) d;
                }
            }
            assertNotNull(screen.getName(), unavailable);
            assertTrue(unavailable.isShowing());
            unavailable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }
}
