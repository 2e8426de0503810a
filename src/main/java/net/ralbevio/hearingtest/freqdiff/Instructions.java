/*
 * Shows the instructions screen for the frequency-difference test and lets the user hear one
 * example of each answer before starting. onCreate first makes sure the shared WavePlayer can be
 * built, and shows a blocking alert that finishes the activity if it cannot. It then builds the
 * UI, generates both example waveforms on a worker thread behind a progress dialog, and sets the
 * music volume. Each example button queues its waveform and keeps both buttons disabled until the
 * player's callback re-enables them. The continue button stores the reading time in TestState and
 * hands over to Test.
 */
package net.ralbevio.hearingtest.freqdiff;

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

/**
 * Short activity to display instructions before the difference test.  
 * 
 */
public class Instructions extends LoggedActivity {
	// Instance widgets
	private Button diffButton;
	/**
	 * Both buttons are fields because each button's listener disables and re-enables the other one
	 * as well.
	 */
	private Button noDiffButton;
	
	// Waveforms for frequency difference or no difference
	private short[] differenceWaveform;
	/**
	 * Both arrays are assigned by the worker thread started in onCreate, so they stay null until
	 * tone generation has finished.
	 */
	private short[] noDifferenceWaveform;

	// Instructions start time (used for measuring time spent reading instructions)
	private long startTime;
	
	/**
	 * Activity instantiation - build UI
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Force portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Initialize WavePlayer
        try {
        	// The returned player is discarded; only whether construction throws matters here.
        	// Each later getInstance call retries construction while the singleton is still null.
        	WavePlayer.getInstance();
        }
        catch (IllegalStateException e) {
        	// Throw up an alert dialog saying the hardware is not present
 			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 			// The dialog is not cancelable, so pressing OK, which finishes the activity, is the
 			// only way out of it.
 			builder.setMessage(getText(R.string.hardware_unavailable))
 			       .setCancelable(false)
 			       .setPositiveButton(getString(R.string.okay),
 			    		   new DialogInterface.OnClickListener() {
			    	   public void onClick(DialogInterface dialog, int id) {
			    		   // Dismiss the alert, finish instruction activity
			    		   Instructions.this.finish();
			    	   }
 			       });
 			try {
 				builder.show();
 			}
 			catch (IllegalArgumentException except) {
 				// If activity is already closed
 			}
        }
        
        // The layout is set even when the player failed, so it sits behind the alert until OK is
        // pressed.
        setContentView(buildUI());
        
        // Build difference waveform
        try {
        	// The message is the generating_sound text with "0" appended, and the progress bar is
        	// indeterminate.
        	final ProgressDialog generatingDialog = 
        		ProgressDialog.show(this, "", getText(R.string.generating_sound) + 
        				"0", true);
        	new Thread(new Runnable() {
        		public void run() {
                	// The second tone is one equal-tempered semitone higher, a ratio of 2^(1/12) ≈
                	// 1.0595; a 1000 Hz base would give about 1059.5 Hz.
                	differenceWaveform = Test.genTones(Test.BASE_FREQ, (float)Math.pow(2,
                			1.0/12) * Test.BASE_FREQ);
                	// The no-difference example uses the base frequency for both tones.
                	noDifferenceWaveform = Test.genTones(Test.BASE_FREQ, Test.BASE_FREQ);
                	// The dialog was created on the UI thread, so it is dismissed there rather
                	// than from the worker.
                	runOnUiThread(new Runnable() {
                		public void run() {
                			try {
                				generatingDialog.dismiss();
                			}
                			catch (IllegalArgumentException e) {
                				// If activity is already finished
                			}
                		}
                	});
                }
            }).start();
        }
        catch (IllegalArgumentException e) {
        	// If activity is closed, don't try to show dialog
        }
        
        // This runs while the tones may still be generating, because generation does not block
        // onCreate.
        NetLog.getLogger().logInfo(CheckPoint.DIFF_INST_START);
        
        // Save starting time
        startTime = System.currentTimeMillis();
        
        // Set the volume to 25% of max
        AudioManager aman = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int max = aman.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division rounds down, so a maximum of 15 sets the volume to 3.
        aman.setStreamVolume(AudioManager.STREAM_MUSIC, max/4, 0);
    }
    
    /**
     * Build the user interface
     * @return Returns a View containing the UI
     */
    public View buildUI() {
    	// Layout and input objects
        ScrollView mainScroll = new ScrollView(this);
    	// A ScrollView takes a single child, so every widget goes into this vertical layout, which
    	// can scroll when the instructions are long.
    	LinearLayout mainLayout = new LinearLayout(this);
    	
    	mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
    			LayoutParams.FILL_PARENT));
    	mainLayout.setBackgroundResource(R.drawable.bg_test);
    	mainLayout.setOrientation(LinearLayout.VERTICAL);
    	mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	// Title text
    	TextView titleText = new TextView(this);
    	titleText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
    			LayoutParams.WRAP_CONTENT));
    	titleText.setText(getText(R.string.instructions_title));
    	titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
    	titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    	mainLayout.addView(titleText);
    	
    	// Instructions
    	TextView instructionsText = new TextView(this);
    	instructionsText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
    			LayoutParams.WRAP_CONTENT));
    	instructionsText.setText(getText(R.string.instructions_text2));
    	mainLayout.addView(instructionsText);

    	// Difference example button
    	diffButton = new Button(this);
    	diffButton.setLayoutParams(
    			new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	diffButton.setText(getText(R.string.diff_example));
    	// The check icon goes on the left; the zeros leave the other three sides without a
    	// drawable.
    	diffButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_32, 0, 0, 0);
    	diffButton.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			NetLog.getLogger().logInfo(CheckPoint.DIFF_PRESS_EX_DIFF);
    			// Disabling both buttons stops a second example from being queued while one is
    			// still playing.
    			diffButton.setEnabled(false);
    			noDiffButton.setEnabled(false);
    			// WavePlayer calls runAfter on its player thread once the last samples are written
    			// to the track. Up to about 100 ms of audio may still be buffered at that point.
    			WavePlayer.getInstance().playWave(differenceWaveform, new Runnable() {
    				// after difference example plays
    				public void run() {
    					// Re-enable buttons from UI thread
    					runOnUiThread(new Runnable() {
    						// The callback arrives on the player thread, so the view changes are
    						// posted to the UI thread.
    						public void run() {
    							diffButton.setEnabled(true);
    				    		noDiffButton.setEnabled(true);    							
    						}
    					});
    				}
    			});
    		}
    	});
    	mainLayout.addView(diffButton);
    	
    	// No difference example button
    	noDiffButton = new Button(this);
    	LinearLayout.LayoutParams noDiffLayout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	// The margin is in pixels and leaves a gap between the examples and the continue button.
    	noDiffLayout.bottomMargin = 20;
    	noDiffButton.setLayoutParams(noDiffLayout);
    	noDiffButton.setText(getText(R.string.no_diff_example));
    	noDiffButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_32, 0, 0, 0);
    	noDiffButton.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			NetLog.getLogger().logInfo(CheckPoint.DIFF_PRESS_EX_NO_DIFF);
    			// Disable buttons during example playing time
    			diffButton.setEnabled(false);
    			noDiffButton.setEnabled(false);
    			WavePlayer.getInstance().playWave(noDifferenceWaveform, new Runnable() {
    				// after non-difference example plays
    				public void run() {
    					// Re-enable buttons
    					runOnUiThread(new Runnable() {
    						public void run() {
    							diffButton.setEnabled(true);
    							noDiffButton.setEnabled(true);
    						}
    					});
    				}
    			});
    		}
    	});
    	mainLayout.addView(noDiffButton);
    	
    	// Continue button
    	Button continueButton = new Button(this);
    	continueButton.setLayoutParams(
    			new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	continueButton.setText(getText(R.string.start_test));
    	continueButton.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			// Switch to test activity
    			Intent myIntent = new Intent(Instructions.this, Test.class);
    			
    			// The elapsed milliseconds become seconds; for example, 45,300 ms gives 45.3.
    			float instrTime = (System.currentTimeMillis() - startTime) / 1000.0f;
    			TestState.getSingleton().setInstructionTime(instrTime);

    			NetLog.getLogger().logInfo("Finished reading freq. diff. instructions " +
    					"(" + instrTime + " seconds spent on instructions).  ");
    			
    			startActivityForResult(myIntent, 0);
    			// Finishing removes the instructions from the back stack, so Back in the test does
    			// not come back here.
    			Instructions.this.finish();
    		}
    	});
    	mainLayout.addView(continueButton);
    	
    	mainScroll.addView(mainLayout);
    	// The scroll view, not the inner layout, is the root view passed to setContentView.
    	return mainScroll;
    }
}
