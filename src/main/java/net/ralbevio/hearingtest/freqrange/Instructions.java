/*
 * Shows the instructions screen for the frequency-range test and lets the user play two example
 * waveforms before the test starts. The two examples come from Test.genSound with its flag set to
 * false and to true. onCreate first checks that the audio player can be obtained and then builds
 * the UI. It generates both waveforms on a worker thread while a progress dialog is shown, starts
 * the timer and sets the music volume. The waveform fields are written by that worker thread and
 * read by the example buttons. The continue button reads startTime, stores the elapsed time in
 * TestState, then opens Test and closes this screen.
 */
package net.ralbevio.hearingtest.freqrange;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ralbevio.hearingtest.R;
import net.ralbevio.hearingtest.WavePlayer;
import net.ralbevio.netlog.LoggedActivity;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;

public class Instructions
    extends LoggedActivity {

    /**
     * Stays null until the worker thread started in onCreate assigns it, and the sound example
     * button plays it.
     */
    private short[] soundWaveform;
    private short[] noSoundWaveform;
    /**
     * Wall-clock milliseconds taken at the end of onCreate; the continue handler subtracts it to
     * get the time spent reading.
     */
    private long startTime;

    /**
     * Both buttons are fields so that either click handler can disable both while an example
     * plays.
     */
    private Button soundButton;
    private Button noSoundButton;

    //////////////////////////////////////////////////////////////////////////////////
    // Startup
    //////////////////////////////////////////////////////////////////////////////////
    public void onCreate(Bundle savedInstanceState) {

        // Set screen orientation
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature has to run before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Make sure the audio device is enabled
        try {
            // The catch below treats an IllegalStateException from getInstance as the audio
            // hardware being unavailable.
            WavePlayer.getInstance();
        }
        catch (IllegalStateException e) {
            // The dialog cannot be cancelled, so its only button is the way out, and that button
            // finishes the activity; onCreate still continues and builds the UI behind it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.hardware_unavailable))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Instructions.this.finish();
                    }
                });
            // An IllegalArgumentException from show is ignored, so the rest of onCreate still
            // runs.
            try {
                builder.show();
            }
            catch (IllegalArgumentException e2) {}
        }

        // Generate the UI
        setContentView(buildUI());

        // Generate the sound example on separate thread
        try {
            // The final argument makes the dialog indeterminate, so it shows no progress bar, only
            // the message with "0" appended.
            final ProgressDialog progressDialog = ProgressDialog.show(
                this, "", getText(R.string.generating_sound)+"0", true);
            // Both waveforms are generated off the UI thread so the screen stays responsive; the
            // buttons can be pressed before the fields are filled.
            new Thread(new Runnable() {
                public void run() {
                    soundWaveform = Test.genSound(0f, false);
                    noSoundWaveform = Test.genSound(0f, true);
                    // The dialog is dismissed through runOnUiThread because views must only be
                    // touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            }
                            catch (IllegalArgumentException ex) {}
                        }
                    });
                }
            }).start();
        }
        catch (IllegalArgumentException e) {}

        // Stats
        NetLog.getLogger().logInfo(CheckPoint.FREQ_INSTR_START);
        startTime = System.currentTimeMillis();
        AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division sets a quarter of the maximum music volume, for example a maximum of 15
        // gives 3; flags 0 shows no volume UI.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, max / 4, 0);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // User interface
    //////////////////////////////////////////////////////////////////////////////////
    public View buildUI() {

        // The scroll view keeps the buttons reachable when the instructions text is taller than
        // the screen.
        ScrollView mainScroll = new ScrollView(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundResource(R.drawable.bg_test);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titleText = new TextView(this);
        titleText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleText.setText(getText(R.string.instructions_title));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(titleText);

        TextView instructionsText = new TextView(this);
        instructionsText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        instructionsText.setText(getText(R.string.instructions_text));
        mainLayout.addView(instructionsText);

        soundButton = new Button(this);
        soundButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        soundButton.setText(getText(R.string.sound_example));
        soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_32, 0, 0, 0);
        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetLog.getLogger().logInfo(CheckPoint.FREQ_PRESS_EX_SOUND);
                // Both buttons stay disabled until playback ends, so only one example plays at a
                // time; the completion runnable switches to the UI thread before it re-enables
                // them.
                soundButton.setEnabled(false);
                noSoundButton.setEnabled(false);
                WavePlayer.getInstance().playWave( soundWaveform, new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                soundButton.setEnabled(true);
                                noSoundButton.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
        mainLayout.addView(soundButton);

        noSoundButton = new Button(this);
        LinearLayout.LayoutParams noSoundLayout = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The bottom margin is in raw pixels and separates the example buttons from the start
        // button.
        noSoundLayout.bottomMargin = 20;
        noSoundButton.setLayoutParams(noSoundLayout);
        noSoundButton.setText(getText(R.string.no_sound_example));
        noSoundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_32, 0, 0, 0);
        noSoundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetLog.getLogger().logInfo(CheckPoint.FREQ_PRESS_EX_NO_SOUND);
                soundButton.setEnabled(false);
                noSoundButton.setEnabled(false);
                WavePlayer.getInstance().playWave( noSoundWaveform, new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                soundButton.setEnabled(true);
                                noSoundButton.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
        mainLayout.addView(noSoundButton);

        Button continueButton = new Button(this);
        continueButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        continueButton.setText(getText(R.string.start_test));
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(Instructions.this, Test.class);

                // Stats
                float instrTime = (System.currentTimeMillis() - startTime) / 1000.0f;
                // instrTime is in seconds, for example 12500 ms since startTime gives 12.5.
                NetLog.getLogger().logInfo("Finished reading freq. range instructions (" +
                    instrTime + " seconds spent on instructions).  ");
                // The time is kept in the TestState singleton so later screens of the test can
                // read it.
                TestState.getSingleton().setInstructionTime(instrTime);

                // Go to test activity
                startActivityForResult(myIntent, 0);
                // finish removes this screen from the back stack once Test has been launched.
                finish();

            }
        });
        mainLayout.addView(continueButton);

        mainScroll.addView(mainLayout);

        return mainScroll;
    }
}
