/*
 * Tests Main's launch screen: the texts and start buttons it shows, the hidden upgrade button, the
 * ad placed last in its layout, and the disclaimer dialog. Agreeing and declining are both logged;
 * only declining closes Main.
 */
package net.ralbevio.hearingtest;

import static net.ralbevio.UserSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.ralbevio.netlog.session.CheckPoint;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void tearDown() {
        releasePlayer();
    }

    @Test
    public void startShowsTheTestsAndTheDisclaimerAndAgreeIsLogged() throws Exception {
        Activity main = AndroidHost.startLauncher().get();
        String screen = AndroidHost.screen(main);
        for (int text : new int[] {R.string.main_title_text, R.string.frequency_range,
                R.string.frequency_diff, R.string.more_tests, R.string.disclaimer}) {
            assertTrue(screen, screen.contains(main.getString(text)));
        }
        // With a limit of -1, split keeps trailing empty strings, so three pieces mean that the
        // Start text followed by a newline appears exactly twice, once for each test.
        assertEquals(screen, 3, screen.split(main.getString(R.string.start_test) + "\n", -1).length);
        assertEquals(View.INVISIBLE, button(main, R.string.upgrade).getVisibility());
        // The first child of the content frame is the screen's root layout, and the ad must be its
        // last child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);

        // Positive is agree: it is logged and Main keeps running.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(logged(CheckPoint.TOS_AGREE.getMessage()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void declineIsLoggedAndClosesMain() throws Exception {
        Activity main = AndroidHost.startLauncher().get();
        // Negative is decline, which is logged and finishes Main.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(logged(CheckPoint.TOS_DECLINE.getMessage()));
        assertTrue(main.isFinishing());
    }
}
