/*
 * Runs a 25-trial hearing test that narrows two note ranges, one near the lowest audible pitch and
 * one near the highest, by playing warbled tones and recording whether the user heard each one.
 * Notes are semitone offsets from BASE_FREQ, converted by calcFreq and calcNote. onCreate picks
 * five silent catch trials and builds the UI, and onStart resets the ranges and prepares the first
 * sound. Each answer button then calls recordSoundResult, increments iTestSound and calls
 * resetSoundGeneration, which synthesizes the next waveform on a worker thread. Answers collect in
 * a ResultsContextualized that is shared through TestState so it can be saved across recreation,
 * and it is logged when the final trial is answered.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.ralbevio.hearingtest.Main;
import net.ralbevio.hearingtest.R;
import net.ralbevio.hearingtest.WavePlayer;
import net.ralbevio.netlog.AdEventHandler;
import net.ralbevio.netlog.LoggedActivity;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;

public class Test extends LoggedActivity {
	/**
	 * Range limits in semitones relative to BASE_FREQ; through calcFreq the bottom range spans
	 * about 9.7 Hz to 622 Hz and the top range about 1319 Hz to 21.1 kHz.
	 */
	public static final int MIN_BOTTOM = -81;
	public static final int MAX_BOTTOM = -9;
	public static final int MIN_TOP = 4;
	public static final int MAX_TOP = 52;
	public static final float BASE_FREQ = 1046.502f;	// note C6
	
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	private StatusView status;
	private SeekBar volume;
	private Button playButton, noSoundButton, soundButton;
	private TextView titleText;
	private AudioManager manager;
	private ResultsContextualized bin;
	
	/**
	 * nTestBottom and nTestTop count tone trials spent on each range and decide whose turn is
	 * next; iTestSound is the zero-based index of the current trial out of nTestSound;
	 * numTimesPlayed counts presses of Play in the current trial.
	 */
	private int nTestBottom, nTestTop, nTestSound, iTestSound, numTimesPlayed;
	/**
	 * Current bounds of the two ranges in notes; numFalseDetections counts silent trials answered
	 * as heard, and testNote is the note of the current tone.
	 */
	private float minBottom, maxBottom, minTop, maxTop, numFalseDetections, testNote;
	/**
	 * iNoSound marks which trial indices are silent; noSoundPlayed caches that flag for the
	 * current trial.
	 */
	private boolean iNoSound[], noSoundPlayed;
	
	/**
	 * Latest synthesized sound, written by the worker thread in resetSoundGeneration and read by
	 * the Play button.
	 */
	private short[] waveform;
	
	/** Calculate frequency corresponding to musical note */
	public static float calcFreq(float note) {
		// Twelve notes per octave: note 12 gives 2 × 1046.502 = 2093.004 Hz and note -12 gives
		// 523.251 Hz.
		return (float) Math.pow(2, note / 12.0f) * BASE_FREQ;
	}
	
	/** Calculate note corresponding to frequency */
	public static float calcNote(float freq) {
		// Inverse of calcFreq: 2093.004 Hz returns 12.
		return (float) (Math.log(freq / BASE_FREQ) / Math.log(2) * 12.0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		NetLog.getLogger().logInfo(CheckPoint.FREQ_TEST_START);

		// hardware volume keys adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// retrieve stored shared state
		if(savedInstanceState != null) {
			// State saved by onSaveInstanceState is loaded back into the shared TestState before
			// the instruction time is read from it below.
			byte[] encodedState = savedInstanceState.getByteArray(TestState.TEST_STATE_KEY);
			if(encodedState != null) {
				TestState.getSingleton().decodeState(encodedState);
			}
		}
		
		bin = new ResultsContextualized(System.currentTimeMillis());		// set up data bin
		bin.setInstructionTime(TestState.getSingleton().getInstructionTime());
		
		manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 	// media manager (to query current output volume)
		try {
			// If no player can be created, a dialog that cannot be dismissed finishes the activity
			// once acknowledged; the setup below still runs meanwhile.
			WavePlayer.getInstance();		// make sure we can set up a player
		} catch(IllegalStateException e) {
			// can't do it - complain and finish
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.hardware_unavailable))
				   .setCancelable(false)
				   .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   Test.this.finish();
				       }
				   });
			try {
				builder.show();
			} catch(IllegalArgumentException e2) {
				// ignore it
			}
		}
		
		// prepare test sequence
		iTestSound = 0;		// current index
		nTestSound = 25;	// total number of sounds tested
		List<Integer> choices = new ArrayList<Integer>(nTestSound);
		for(int i=1; i<=nTestSound; i++) choices.add(i);		// choose indices at random without replacement: e.g. 5 of 25
		iNoSound = new boolean[nTestSound];
		// Five distinct trial indices are drawn; removing each pick from choices keeps it from
		// being drawn again.
		for(int i=0; i<5; i++) {
			int randNum = (int) (Math.floor(Math.random() * (choices.size()-1)));
			iNoSound[choices.remove(randNum)] = true;
		}
		
		setContentView(buildUI());
		
		// NOTE onStart() will be called next, to initialize the test coming out of this onCreate()
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save state for recreation later e.g. on screen rotation
		outState.putByteArray(TestState.TEST_STATE_KEY, TestState.getSingleton().encodeState());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Each volume key press moves the slider by 10 out of 100, clamped to 0..100 (95 plus 10
		// gives 100); the slider listener then sets the stream volume, and returning true marks
		// the key as consumed. Other keys leave curVol unchanged and return false.
		int curVol = volume.getProgress();
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			handled = true;
			curVol -= 10;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			handled = true;
			curVol += 10;
		}
		if(curVol > 100) curVol = 100; else if(curVol < 0) curVol = 0;
		volume.setProgress(curVol);
		return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key releases are consumed to match onKeyDown; Back is routed to onBackPressed for
		// its confirmation dialog.
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			handled = true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			handled = true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackPressed();
		}
		return handled;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Coming back to the screen mid-test keeps the answers given so far.
		if(iTestSound > 0) return;
		
		// initialize states
		nTestBottom = 0;
		// Ranges start at their full width; the bottom range gets the first tone because
		// nTestBottom <= nTestTop holds at 0 and 0.
		nTestTop = 0;
		minBottom = MIN_BOTTOM;
		maxBottom = MAX_BOTTOM;
		minTop = MIN_TOP;
		maxTop = MAX_TOP;
		numFalseDetections = 0;
		
		// build 1st sound
		resetSoundGeneration();
		

		// This bin is registered in TestState so onSaveInstanceState encodes the same object that
		// recordSoundResult fills.
		bin = new ResultsContextualized(System.currentTimeMillis());		// set up data bin
		bin.setInstructionTime(TestState.getSingleton().getInstructionTime());
		TestState.getSingleton().setResults(bin);
	}
	
	/**
	 * Called once per trial before the caller increments iTestSound, so the finish check below
	 * sees the index of the trial just answered.
	 */
	public void recordSoundResult(boolean soundDetected) {
		NetLog.getLogger().logInfo("Sound result recorded (heard="+(soundDetected ? "yes":"no")+")");
		
		boolean headphones = manager.isBluetoothA2dpOn() || manager.isWiredHeadsetOn();
		// For silent trials the stored frequency comes from whatever note testNote last held.
		bin.addSoundResult(!noSoundPlayed, calcFreq(testNote), numTimesPlayed, headphones, soundDetected);
		
		if(noSoundPlayed) {		// record results of pure silence trial
			if(soundDetected) {
				numFalseDetections++;
				// The second false detection shows the dialog, and every later one shows it again.
				if(numFalseDetections > 1) {
					// tell them the test is probably invalid and they should try to eliminate outside noise
					AlertDialog.Builder builder = new AlertDialog.Builder(Test.this);
					builder.setMessage(getText(R.string.too_many_false_pos));
					builder.setCancelable(false);
					builder.setPositiveButton(getText(R.string.start_over), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							NetLog.getLogger().logInfo(numFalseDetections+" false detections, user chose to start over.  ");
							// Start over closes this activity and opens the instructions screen;
							// nothing is added to the log record.
							finish();
							Intent myIntent = new Intent(Test.this, Instructions.class);
							startActivityForResult(myIntent, 0);
						}
					});
					builder.setNegativeButton(getText(R.string.continue_anyway), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							NetLog.getLogger().logInfo(numFalseDetections+" false detections, but chose to go on anyway.  ");
						}
					});

					try { builder.show(); } catch(IllegalArgumentException ex) { }	// watch for exceptions due to element lifecycle
				}
			}
		} else {			// record results of tone trial
			// Tone trials alternate between ranges, bottom first; silent trials change neither
			// counter, so they never shift whose turn it is.
			if(nTestBottom <= nTestTop) {	// test bottom end if it's its turn
				if(soundDetected) {
					// The tone sat at the midpoint, and either branch keeps 65.19% of the span:
					// from -81..-9 (span 72), heard gives maxBottom = 72 × 0.6519 - 81 = -34.06,
					// not heard gives minBottom = 72 × 0.3481 - 81 = -55.94.
					maxBottom = (maxBottom - minBottom)*0.6519f + minBottom;
				} else {
					minBottom = (maxBottom - minBottom)*0.3481f + minBottom;
				}
				nTestBottom++;
				
			} else {	// it's the turn of the top end of the range
				if(soundDetected) {
					// Heard raises minTop and not heard lowers maxTop, keeping 67.89% of the span:
					// from 4..52 (span 48), heard gives minTop = 48 × 0.3211 + 4 = 19.41, not
					// heard gives maxTop = 48 × 0.6789 + 4 = 36.59.
					minTop = (maxTop - minTop)*0.3211f + minTop;
				} else {
					maxTop = (maxTop - minTop)*0.6789f + minTop;
				}
				nTestTop++;
			}
		}
		
		// Bounds are cast to int, truncating toward zero, for display.
		status.setCurrentLimits((int)minBottom, (int)maxBottom, (int)minTop, (int)maxTop);
		
		// Index 24 is the 25th trial; after it the caller's increment takes iTestSound to 25, and
		// resetSoundGeneration's guard then skips further setup.
		if(iTestSound >= nTestSound - 1) {		// finished
			// forward user to results screen
			Intent myIntent = new Intent(this, net.ralbevio.hearingtest.freqrange.Results.class);
			NumberFormat fmt = NumberFormat.getInstance();
			fmt.setMaximumFractionDigits(1);
			NetLog.getLogger().logInfo("Finished frequency range test "
					+"Freq=("+fmt.format(Test.calcFreq((minBottom+maxBottom)/2))
					+", "+fmt.format(Test.calcFreq((minTop+maxTop)/2))+") Hz");
			// Bounds are stored as frequencies in Hz; the last argument matches the five silent
			// trials chosen in onCreate.
			bin.setRangeResult(Test.calcFreq(minBottom), Test.calcFreq(maxBottom),
					Test.calcFreq(minTop), Test.calcFreq(maxTop), (int)numFalseDetections, 5);
			NetLog.getRecord().add(bin);
			startActivityForResult(myIntent, 0);
			// Finishing here means Back from the results screen does not return to this test.
			finish();
		}
	}
	
	/**
	 * Prepares trial iTestSound: chooses its note, disables both answer buttons until the sound
	 * has been played, resets the slider and synthesizes the waveform off the UI thread behind a
	 * progress dialog.
	 */
	public void resetSoundGeneration() {
		if(iTestSound < nTestSound) {		// normal case
			noSoundPlayed = iNoSound[iTestSound];
			numTimesPlayed = 0;
			
			if(!noSoundPlayed) {
				// set the frequency for the test to the center of the current range
				if(nTestBottom <= nTestTop) {	// test bottom end if it's its turn
					// For example -81..-9 gives note -45, about 77.8 Hz.
					testNote = (minBottom + maxBottom) / 2;
				} else {	// it's the turn of the top end of the range
					testNote = (minTop + maxTop) / 2;
				}
			}
			noSoundButton.setEnabled(false);
			soundButton.setEnabled(false);
			titleText.setText(getText(R.string.test_title)+" "+(iTestSound+1)+"/"+nTestSound);
			volume.setProgress(25);		// this is a fairly safe level
				
			final ProgressDialog dialog;
			try {
				dialog = ProgressDialog.show(this, "", ""+getText(R.string.generating_sound)+(iTestSound+1), true);
				new Thread(new Runnable() {
					public void run() {
						// The waveform field is replaced only when synthesis ends; the dialog is
						// then dismissed from the UI thread.
						waveform = genSound(testNote, noSoundPlayed);
						Test.this.runOnUiThread(new Runnable() {	// UI updates must run on main UI thread, so send it back there
							public void run() {
								try { dialog.dismiss(); } catch(IllegalArgumentException e) { }
							}
						});
					}
				}).start();
			} catch(IllegalArgumentException e) {
				// ignore it
			}
			
			NumberFormat fmt = NumberFormat.getInstance();
			fmt.setMaximumFractionDigits(1);
			NetLog.getLogger().logInfo("Ready to play test sound "+(iTestSound+1)
					+" (freq="+(noSoundPlayed ? "none" : fmt.format(Test.calcFreq(testNote)))+")");
		}
	}
	
	/**
	 * Builds the layout from top to bottom and assigns the view fields the other methods use, so
	 * it must run before onStart calls resetSoundGeneration.
	 */
	public View buildUI() {
		// top-level layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundResource(R.drawable.bg_test);
		// The three buttons each take weight 0.2, filling this 0.6 sum.
		mainLayout.setWeightSum(0.6f);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// title
		titleText = new TextView(this);
		titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		titleText.setText(getText(R.string.test_title)+" "+iTestSound+"/"+nTestSound);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.addView(titleText);
		
		// frequency scale
		status = new StatusView(this);
		status.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		status.setOriginalLimits(MIN_BOTTOM, MAX_BOTTOM, MIN_TOP, MAX_TOP);
		mainLayout.addView(status);
		
		// instructions
		TextView instr = new TextView(this);
		instr.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		instr.setText(getText(R.string.test_instructions_small));
		instr.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.addView(instr);
		
		// volume slider
		LinearLayout volumeBarLayout = new LinearLayout(this);
		volumeBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		volumeBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		volumeBarLayout.setGravity(Gravity.CENTER);
		TextView volumeText = new TextView(this);
		volumeText.setText(getText(R.string.volume)+": ");
		volumeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		volumeBarLayout.addView(volumeText);
		volume = new SeekBar(this);
		volume.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		volume.setMax(100);
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	// react to user changing volume slider
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Slider 0..100 maps linearly onto at most 70% of the stream maximum, truncated:
				// with a maximum index of 15, progress 25 gives (int) 2.625 = 2 and progress 100
				// gives (int) 10.5 = 10.
				manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (progress/100.0 * max * 0.7), 0);		// restrict to 70% of the maximum
			}
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		volumeBarLayout.addView(volume);
		mainLayout.addView(volumeBarLayout);
		
		// tone buttons		
		playButton = new Button(this);
		playButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0.2f));
		playButton.setText(getText(R.string.play_tone));
		playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_32, 0, 0, 0);
		playButton.setTextSize(20);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Replays are allowed and counted per trial; Play stays disabled while the sound
				// plays.
				numTimesPlayed++;
				playButton.setEnabled(false);
				// Below 10 on the slider only a warning is shown; the sound still plays.
				if(volume.getProgress() < 10) {
					Toast t = Toast.makeText(Test.this, getText(R.string.volume_too_low), Toast.LENGTH_LONG);
					t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 150);
					t.show();
				}
				
				boolean headphones = manager.isBluetoothA2dpOn() || manager.isWiredHeadsetOn();
				NetLog.getLogger().logInfo("Sound played (Vol="+volume.getProgress()+"%, Headset="+headphones+")");
				
				// The completion callback posts to the UI thread to re-enable the buttons, so the
				// answer buttons first become usable after the first playback of the trial ends.
				WavePlayer.getInstance().playWave(waveform, new Runnable() {
					@Override
					public void run() {
						Test.this.runOnUiThread(new Runnable() {
							public void run() {
								playButton.setEnabled(true);
								noSoundButton.setEnabled(true);
								soundButton.setEnabled(true);
							} });
					}
				});
			}
		});
		mainLayout.addView(playButton);
		
		noSoundButton = new Button(this);
		noSoundButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0.2f));
		noSoundButton.setText(getText(R.string.not_heard_tone));
		noSoundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_32, 0, 0, 0);
		noSoundButton.setTextSize(20);
		noSoundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int progress = manager.getStreamVolume(AudioManager.STREAM_MUSIC);		// measured from the AudioManager rather than the slider
				// A not-heard answer is accepted directly only at 60% of the stream maximum or
				// more; since the slider reaches at most 70%, with a maximum of 15 this needs
				// index 9, which takes slider progress of about 86 or more.
				if(progress*100.0 / max < 60.0) {
					// tell them the test is probably invalid
					AlertDialog.Builder builder = new AlertDialog.Builder(Test.this);
					builder.setMessage(getText(R.string.try_higher_volume));
					builder.setCancelable(false);
					builder.setPositiveButton(getText(R.string.try_again), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Try again leaves the trial unanswered so the tone can be replayed
							// louder.
							volume.setProgress(100);
							dialog.cancel();
						}
					});
					builder.setNegativeButton(getText(R.string.move_on), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Move on records the answer anyway, then advances in the same order
							// as the normal path.
							recordSoundResult(false);
							iTestSound++;
							resetSoundGeneration();
						}
					});

					try { builder.show(); } catch(IllegalArgumentException ex) { }	// watch for exceptions due to element lifecycle
				} else {
					recordSoundResult(false);
					iTestSound++;
					resetSoundGeneration();
				}
			}
		});
		mainLayout.addView(noSoundButton);
	
		soundButton = new Button(this);
		soundButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0.2f));
		soundButton.setText(getText(R.string.heard_tone));
		soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_32, 0, 0, 0);
		soundButton.setTextSize(20);
		soundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every answer path follows the same order: record, advance the index, prepare the
				// next trial.
				recordSoundResult(true);
				iTestSound++;
				resetSoundGeneration();
			}
		});
		mainLayout.addView(soundButton);
		
		// DEBUG skip to last test button (not added to the layout)
		Button testButton = new Button(this);
		testButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0.2f));
		testButton.setText("SKIP TO LAST TEST");
		testButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recordSoundResult(true);
				// Jumps to the last trial index so the next answer ends the test; this button is
				// never added to the layout.
				iTestSound = 24;
				resetSoundGeneration();
			}
		});
		
		// ad widget
		AdView ads = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
		ads.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		ads.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		ads.setAdListener(new AdEventHandler(AD_UNIT_ID));
		mainLayout.addView(ads);
		AdRequest req = new AdRequest();
		req.setKeywords(Main.keywords);
		ads.loadAd(req);
		
		return(mainLayout);
	}
	
	@Override
	public void onBackPressed() {
		// after too many false detections the results are invalid anyway, so quit without asking
		if(numFalseDetections > 1) {
			this.finish();
		} else {
			// ask for confirmation
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Quitting finishes without adding the bin to the log record; cancelling leaves the
			// test running.
			builder.setMessage(getText(R.string.quit_ask))
				   .setCancelable(false)
				   .setPositiveButton(getText(R.string.quit_affirm), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   Test.this.finish();
				       }
				   })
				   .setNegativeButton(getText(R.string.quit_cancel), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				       }
				   });
			AlertDialog alert = builder.create();
			try {
				alert.show();
			} catch(IllegalArgumentException ex) {	// watch for exceptions due to element lifecycle
				// ignore it
			}
		}
	}
	
	/**
	 * Builds a tone whose frequency swings sinusoidally around calcFreq(testNote) by a quarter
	 * tone with a 0.2 s period, with shaped edges; for a silent trial the same tone is built and
	 * then zeroed, so both cases do the same synthesis work.
	 */
	public static short[] genSound(float testNote, boolean noSoundPlayed) {
		short samples[] = new short[88200];	// 2 sec at 44.1 kHz

		double freq = calcFreq(testNote);			// centre frequency of the tone
		double amplitude = 24576;					// 75% of MAX_VALUE for headroom against clipping

		// frequency wobble of up to a quarter tone, kept below 22 kHz
		double freqAmplitude = calcFreq(0.5f + testNote) - freq;
		// The clamp keeps the peak instantaneous frequency at or below 22000 Hz.
		if(freq+freqAmplitude > 22000) freqAmplitude = 22000 - freq;
		double freqPeriod = 0.2;					// wobble period (sec)
		
		double phase = 0;							// phase in cycles
		int taperSamp = 22050;						// 0.5 sec fade-in/out
		for (int i = 0; i < samples.length; i++) {
			// Phase is summed sample by sample from the instantaneous frequency divided by the
			// sample rate, which keeps the waveform continuous while the frequency changes.
			phase += (Math.sin((2 * Math.PI) / freqPeriod * i / WavePlayer.FREQ) * freqAmplitude + freq) / WavePlayer.FREQ;
			samples[i] = (short) (Math.sin((2 * Math.PI) * phase) * amplitude);
			
			if (i < taperSamp) {	// fade-in
				// Gain is exp(-d²/(9 × 22050)) with d samples left before the taper ends: about
				// 1/e at d = 445 and about 0.02 at d = 891, so the rise happens within the last
				// few hundred samples; d² peaks at 22050² = 486202500, within int range.
				samples[i] = (short) (samples[i] * Math.exp(-(taperSamp-i)*(taperSamp-i)/9f/taperSamp));
			} else if(i > samples.length - taperSamp) {	// fade-out
				// Mirror of the fade-in, with d counted back from the end of the buffer.
				samples[i] = (short) (samples[i] * Math.exp(-(taperSamp-(samples.length-i))*(taperSamp-(samples.length-i))/9f/taperSamp));
			}
		}
		
		// If no sound is to be played, zero all the samples
		if(noSoundPlayed) {
			for (int i = 0; i < samples.length; i++) {
				samples[i] = 0;
			}
		}
		return samples;
	}

}
