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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.LinkedList;
import java.util.List;

import net.ralbevio.hearingtest.Main;
import net.ralbevio.hearingtest.R;
import net.ralbevio.hearingtest.WavePlayer;
import net.ralbevio.netlog.AdEventHandler;
import net.ralbevio.netlog.LoggedActivity;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;

/**
 * Frequency-discrimination test screen. Each trial plays two one-second tones back to back, and
 * the user answers whether they differed. Seven frequencies are narrowed down by a fixed decision
 * tree. Four control trials use identical tones to catch false positives. That makes 7*3 + 4 = 25
 * trials in all.
 */
public class Test extends LoggedActivity {
	
	public static final float BASE_FREQ = 1046.502f;
	/**
	 * Seven octave-spaced test frequencies, from BASE_FREQ/8 to BASE_FREQ*8, about 130.8 Hz to
	 * 8372 Hz. Index i here is also the curTest value for that frequency.
	 */
	private static final float[] FREQS = {BASE_FREQ / 8f, BASE_FREQ / 4f,  BASE_FREQ / 2f,
		BASE_FREQ, BASE_FREQ * 2f, 4f * BASE_FREQ, 8f * BASE_FREQ};
	// logarithmically spaced frequency differences
	public static final float DIFFS[] = {(float) Math.pow(2, 2/1200.), (float) Math.pow(2, 2/600.), 
		(float) Math.pow(2, 2/300.), (float) Math.pow(2, 2/150.), (float) Math.pow(2, 2/75.), 
		(float) Math.pow(2, 2/37.5), (float)Math.pow(2, 2/18.75)};
	
	// state graph: arrays hold the next state for {no difference heard, difference heard},
	// integers are final states
	private static final Object NEXT[] = {new int[]{8, 7}, new int[]{2, 0}, new int[]{10, 9},
		new int[]{5, 1}, new int[]{12, 11}, new int[]{6, 4}, new int[]{14, 13}, 0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * MIN_DIFF and MAX_DIFF are indexed by state (0 to 14) and bound the DIFFS index of the
	 * threshold. DIFFS holds ratios 2^(c/1200) for c = 2, 4, 8 ... 128 cents, about 1.0012 up to
	 * 1.0768. Decision states 0 to 6 test DIFFS[state]. In NEXT, state 3 is the root: "no
	 * difference" moves toward larger ratios, "heard" toward smaller, and entries 7 to 14 are
	 * leaves. E.g. the never-heard path 3 -> 5 -> 6 -> 14 gives bounds 6..7, where 7 means above
	 * the largest ratio.
	 */
	private static final int[] MIN_DIFF = {-1, -1, 1, -1, 3, 3, 5, -1,  0, 1, 2, 3, 4, 5, 6};
	private static final int[] MAX_DIFF = {1, 3, 3, 7, 5, 7, 7, 0, 1, 2, 3, 4, 5, 6, 7};
	
	private int curTest;		// 0 thru 6 for each of the 7 frequencies, 7 for "no diff"
	private float firstTone;
	private float secondTone;
	private short[] waveformToPlay;

	private Button playButton;
	private Button noDiffButton;
	private Button diffButton;
	private TextView titleText;
	private StatusView status;
	private SeekBar volume;
	private AudioManager manager;
	
	private int iTestTones;			// how many tones have been presented so far
	private int nTestTones;			// how many will the user listen to in total
	/**
	 * testState[0..6] hold NEXT states; testState[7] instead counts control trials done.
	 */
	private int[] testState;		// the progression of each frequency towards perception
	/**
	 * Control trials answered "difference heard". More than one shows the restart dialog and lets
	 * back exit without asking.
	 */
	private int numFalseDetections;
	private int numTimesPlayed;

	private ResultsContextualized bin;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        NetLog.getLogger().logInfo(CheckPoint.DIFF_TEST_START);

		//force portrait orientation and no title bar
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		// Load the encoded state from the parent activity. Used to restore state
		// in the event the program is restarted by orientation changes, etc.
		if (savedInstanceState != null) {
			byte[] encodedState = savedInstanceState.getByteArray(TestState.TEST_STATE_KEY);
			if (encodedState != null) {
				// Decoded before the new results object below is made, so the restored instruction
				// time is copied into it.
				TestState.getSingleton().decodeState(encodedState);
			}
		}

        // Create the structure to store the test results and then copy the
        // instruction time to the results for the test.
        bin = new ResultsContextualized(System.currentTimeMillis());
        bin.setInstructionTime(TestState.getSingleton().getInstructionTime());
        
        // Store reference to the results structure in the test state
        TestState.getSingleton().setResults(bin);

		// The "volume" of this application is that of the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//get audio manager to detect headphones
		manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				
		//load wave player, displaying error but continuing if unsupported
		try {
			// getInstance throws IllegalStateException when playback is unsupported. The dialog
			// finishes the activity on OK, but the setup below still runs.
			WavePlayer.getInstance();
        }
        catch (IllegalStateException e) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getText(R.string.hardware_unavailable))
    				.setCancelable(false)
    				.setPositiveButton(getString(R.string.okay), 
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface alert, int id) {
    								Test.this.finish();
    							}
    						});
    		// show() can throw IllegalArgumentException if the window is already gone; the dialog
    		// is then skipped.
    		try {
    			builder.show();
    		} catch (IllegalArgumentException exc) {}
        }
        
		//set up user interface
		setContentView(buildUI());
		// All three stay disabled until the first waveform is generated; the worker thread in
		// setupNextTest enables play.
		playButton.setEnabled(false);
		noDiffButton.setEnabled(false);
		diffButton.setEnabled(false);
		
		//initialize test state and tell the user how to use this screen
		initTests();
		// initTests must run first because setupNextTest reads testState and the counters. Trial
		// progress is not in the saved bundle, so every onCreate starts again at trial 1.
		setupNextTest();
	}
	
    /** Called to save the test state as the activity is shutdown. This happens
      * if the user rotates the screen or if the application is haulted */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putByteArray(TestState.TEST_STATE_KEY,
				TestState.getSingleton().encodeState());
	}

	
	/** this is quite simple -- proportions of screen set with linearlayout's 
	 * "weight", premade button images with padding */
	public View buildUI() {
		//root, with background
	    LinearLayout mainLayout = new LinearLayout(this);
	    mainLayout.setBackgroundResource(R.drawable.bg_test);
	    // The weight sum of 0.6 is split among the three 0.2-weighted buttons; the other children
	    // only wrap their content.
	    mainLayout.setWeightSum(.6f);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
	    mainLayout.setOrientation(LinearLayout.VERTICAL);
	    mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    //title textview states progress
	    titleText = new TextView(this);
	    titleText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)); 
        titleText.setText(getText(R.string.test_title2) + " " + iTestTones + "/"  
        		+ nTestTones);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(titleText);
        
        //add the top status view
        status = new StatusView(this);
        status.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(status);
        
	    //need a textview related to the test state describing the controls 
	    TextView instr = new TextView(this);
	    instr.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        instr.setText(getText(R.string.test_instructions_small2));
        instr.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(instr);
        
        //layout such that volume control is to left of the bar
        LinearLayout volumeBarLayout = new LinearLayout(this);
        volumeBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        volumeBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        volumeBarLayout.setGravity(Gravity.CENTER);
        
        //label with volume text
        TextView volumeText = new TextView(this);
        volumeText.setText(getText(R.string.volume) + ": ");
        volumeText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        volumeBarLayout.addView(volumeText);
        
        //make bar that controls the volume
        volume = new SeekBar(this);
        volume.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        volume.setMax(100);
        volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
        	//nothing to do on begin/end drag
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps the bar's 0..100 onto at most 70% of the stream maximum; e.g. progress 25
				// with max 15 gives (int)(0.25*15*0.7) = 2. Also fires when setProgress is called
				// from code, not only on drags.
				int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
				manager.setStreamVolume(AudioManager.STREAM_MUSIC, //stream type
						(int)((progress / 100.0) * max * .7), //index
						0); //flags--don't display anything		
			}
		});
        volumeBarLayout.addView(volume);
        mainLayout.addView(volumeBarLayout);
        
    	//play button with big icon
    	playButton = new Button(this);
    	playButton.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
        	LinearLayout.LayoutParams.WRAP_CONTENT,
        	.2f)); //weighted
    	playButton.setText(getText(R.string.play_tones));
    	playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_32, 0, 0, 0);
    	playButton.setTextSize(20);
    	//plays tones in a background thread
    	playButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			// Disabled while playing so playbacks cannot overlap; re-enabled from the
    			// completion callback.
    			playButton.setEnabled(false);
    			++numTimesPlayed;
    			// Answer buttons are enabled only after a full playback, so no answer comes before
    			// both tones were heard. Play stays available for replays.
    			WavePlayer.getInstance().playWave(waveformToPlay, new Runnable() {
    				public void run() {
    					runOnUiThread(new Runnable() {
    						public void run() {
    							playButton.setEnabled(true);
    							noDiffButton.setEnabled(true);
    							diffButton.setEnabled(true);
    						}
    					});
    				}
    			});
    		}
    	});
    	mainLayout.addView(playButton);
    	
    	//heard no difference (x) button
    	noDiffButton = new Button(this);
    	noDiffButton.setLayoutParams(new LinearLayout.LayoutParams(
    		LinearLayout.LayoutParams.WRAP_CONTENT,
    		LinearLayout.LayoutParams.WRAP_CONTENT,
    		.2f)); //weighted
    	noDiffButton.setText(getText(R.string.heard_no_diff));
    	noDiffButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_32, 0, 0, 0);
    	noDiffButton.setTextSize(20);
    	noDiffButton.setOnClickListener(new View.OnClickListener(){
    		// Disabled before recording so a double tap cannot record the same trial twice.
    		public void onClick(View v){
    			noDiffButton.setEnabled(false);
    			diffButton.setEnabled(false);
    			recordResult(false);
    			setupNextTest();
    		}
    	});
    	mainLayout.addView(noDiffButton);
    	
    	//heard difference (check) button
    	diffButton = new Button(this);
    	diffButton.setLayoutParams(new LinearLayout.LayoutParams(
    		LinearLayout.LayoutParams.WRAP_CONTENT,
    		LinearLayout.LayoutParams.WRAP_CONTENT,
    		.2f)); //weighted
    	diffButton.setText(getText(R.string.heard_diff));
    	diffButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_32, 0, 0, 0);
    	diffButton.setTextSize(20);
    	diffButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			noDiffButton.setEnabled(false);
    			diffButton.setEnabled(false);
    			recordResult(true);
    			setupNextTest();
    		}
    	});
    	mainLayout.addView(diffButton);
    	
    	//dummy button to get to last test fast (not added to the layout)
    	Button testButton = new Button(this);
    	testButton.setLayoutParams(new LinearLayout.LayoutParams(
        	LinearLayout.LayoutParams.WRAP_CONTENT,
        	LinearLayout.LayoutParams.WRAP_CONTENT,
        	.2f)); //weighted
        	testButton.setText("SKIP TO LAST TEST");
        	testButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			iTestTones = 24;
        			recordResult(false);
        		}
        	});
        	
    	//advertisement
    	AdView ads = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); 
    	ads.setLayoutParams(new LinearLayout.LayoutParams(
   			LinearLayout.LayoutParams.WRAP_CONTENT,
   			LinearLayout.LayoutParams.WRAP_CONTENT)); 
    	ads.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
    	ads.setAdListener(new AdEventHandler("YOUR_ADMOB_PUBLISHER_ID"));
        mainLayout.addView(ads);
    	AdRequest req = new AdRequest();
    	req.setKeywords(Main.keywords);
    	ads.loadAd(req);
    	
    	//this is it
	    return mainLayout;
	}
	
	/** the states of frequency difference judgement are represented in an array */
	public void initTests() {
		// 25 = 7 frequencies * 3 answers + 4 control trials. The end check in recordResult depends
		// on this count exactly.
		iTestTones = 0;
		nTestTones = 25;
		
		// Every frequency starts at root state 3 (DIFFS[3], 16 cents); slot 7 is the control
		// counter starting at 0.
		testState = new int[] {3, 3, 3, 3, 3, 3, 3, 0};
		
		numFalseDetections = 0;
	}
	
	/** a new frequency is chosen among the ones not yet determined, the first 
	 * and second tones are set up, and the waveform is generated while a 
	 * please-wait box is displayed */
	public void setupNextTest() {
		// Reset number of attempts to play back the sound sample
		numTimesPlayed = 0;
		
		//reset volume down a bit
		volume.setProgress(25);
		
		//update title text to say which number
		titleText.setText(getText(R.string.test_title2) + " " 
				+ (iTestTones + 1) + "/" + nTestTones);
		
		//generate test difference vector, only including tests not done yet
		List<Integer> toBeDone = new LinkedList<Integer>();
		// Slot 7 is compared by count (4 control trials) because its value is not a NEXT state.
		// The others stay pending while their state still points to an int[] decision node.
		for (int i = 0; i < 8; ++i)
			if (i == 7){
				if (testState[i] < 4)
					toBeDone.add(i);
			} else if (NEXT[testState[i]] instanceof int[]){
				toBeDone.add(i);
			}
		
		// Empty only once every frequency has reached a leaf and all 4 controls have run; then
		// nothing is set up.
		if (!toBeDone.isEmpty()){
			// select a tone to test
			curTest = toBeDone.get((int)Math.floor(Math.random() * toBeDone.size()));
			// Setup the frequencies to be tested.
			if (curTest == 7){
				// Control trial: both tones are the same random frequency, so "difference heard"
				// counts as a false detection.
				firstTone = FREQS[(int)Math.floor(Math.random() * 7)];
				secondTone = firstTone;
			} else {
				firstTone = FREQS[curTest];
				// E.g. at state 3 the second tone is FREQS[i] * 2^(16/1200), about 0.93% higher.
				secondTone = FREQS[curTest] * DIFFS[testState[curTest]];
			}
			
			// catch case where screen changes right after test dialog created
			try {
				//dialog which will be shown while file is generated
				final ProgressDialog dialog = ProgressDialog.show(this, "",
						"" + getText(R.string.generating_sound) + (iTestTones+1), true);
				
				//run actual generation in the background
				new Thread(new Runnable(){
					public void run(){
						// Play is enabled only after this assignment, from the UI thread.
						waveformToPlay = genTones(firstTone, secondTone);
						
						//dismiss, catching exception in case screen switches right away
						runOnUiThread(new Runnable(){public void run(){
							// dismiss throws IllegalArgumentException if the window was replaced
							// meanwhile; it is ignored.
							try{dialog.dismiss();} catch(IllegalArgumentException e){}
							
							//show play button
							playButton.setEnabled(true);
						}});
					}
				}).start();
			} catch (IllegalArgumentException e) {}
            NetLog.getLogger().logInfo("Frequency diff. sounds prepared:" +
                    " first tone=" + firstTone +
                    " second tone=" + secondTone);
		}
	}
	
	/** Updates state graph based on result of the current test */
	public void recordResult(boolean diff) {
		
		NetLog.getLogger().logInfo( (diff?"":"No ") + "frequency difference heard.  ");
		
		//if a control test, where both tones are the same
		if (curTest == 7){		
			// The counter only rises, so slot 7 leaves the pending list after four control
			// answers.
			++testState[curTest];			// continue deeper
			if (diff)
				++numFalseDetections;		// increment number of false positives

			// check for failure in controlled tests
			if (numFalseDetections > 1) {
				// This check is outside the diff branch, so once two false detections exist the
				// dialog reappears after every later control trial.
				NetLog.getLogger().logInfo("" + numFalseDetections
						+ " false detections, showing restart dialog");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.too_many_false_pos2))
						.setCancelable(false)
						.setPositiveButton(getText(R.string.start_over), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									NetLog.getLogger().logInfo(CheckPoint.DIFF_FALSE_DETECT_EXIT);

									// Finish the test activity and return to
									// the instructions.
									Test.this.finish();
									Intent myIntent = new Intent(Test.this, Instructions.class);
									startActivityForResult(myIntent, 0);
								}
							})
						.setNegativeButton(getText(R.string.continue_anyway),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									NetLog.getLogger().logInfo(CheckPoint.DIFF_FALSE_DETECT_CONT);
								}
							});
				try {
					builder.show();
				} catch (IllegalArgumentException exc) {}
			}
		} else {
			//move graph forward
			// Only reached for frequencies still at a decision node, so the cast to int[] holds;
			// the new state may be a leaf.
			testState[curTest] = ((int[])NEXT[testState[curTest]])[diff?1:0];
		}
		
        // Check whether headphones are in use.
        boolean headphones = manager.isBluetoothA2dpOn() || manager.isWiredHeadsetOn();

		// Record the results of the test.
		bin.addSoundResult(this.curTest != 7, this.firstTone, this.secondTone / this.firstTone,
				numTimesPlayed, headphones, diff);

		//update number of tests done
		iTestTones++;

		int[] testResultMin = new int[7];
		int[] testResultMax = new int[7];

		float[] maxFreqDiff = new float[7];
		// Bounds for all seven frequencies are recomputed after every answer to refresh the status
		// view.
		for (int i = 0; i < 7; i++) {
			testResultMin[i] = MIN_DIFF[testState[i]];
			testResultMax[i] = MAX_DIFF[testState[i]];
			// MAX_DIFF 7 means nothing was heard even at DIFFS[6] (about 1.077), so 1.5 stands for
			// "above the tested range".
			maxFreqDiff[i] = (testResultMax[i] > 6) ? 1.5f :  DIFFS[testResultMax[i]];
		}

		status.setCurrentState(testResultMin, testResultMax);

		//check for end-of-test condition
		if (iTestTones == nTestTones) {
			// Open the results activity
			Intent myIntent = new Intent(this, Results.class);
			
			// Update the results structure with the intermediate results of the
			// test.
			bin.setDiffResult(Test.FREQS, maxFreqDiff, numFalseDetections, 4);
			
			// Add the test results to the log record.
			NetLog.getRecord().add(bin);
	        NetLog.getLogger().logInfo(CheckPoint.DIFF_FINISHED_TEST);

			// Results are stored and logged before leaving; finish() keeps back from returning to
			// a completed test.
			startActivityForResult(myIntent, 0);
			finish();
	    }
	}
	
	// volume keys move the volume bar
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// Volume keys move the bar by 10 within 0..100, and setProgress then sets the stream
		// volume through the listener. Returning true consumes the key so the system does not also
		// change the volume. Other keys return false and leave the bar where it was.
		boolean handled = false;
		int curVol = volume.getProgress();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handled = true;
				curVol -= 10;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				handled = true;
				curVol += 10;
				break;
		}
	
		curVol = (curVol > 100) ? 100 : (curVol < 0 ? 0 : curVol);
		volume.setProgress(curVol);
		
		return handled;
    }
	
	// see above
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		// Volume key-ups are consumed to match onKeyDown. Back is sent to onBackPressed here, and
		// super.onKeyUp is never called.
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handled = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				handled = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				break;
		}
		return handled;
	}
	
	// ask user if they really want to quit when button pressed
	@Override
	public void onBackPressed() {
        NetLog.getLogger().logInfo(CheckPoint.DIFF_TEST_BACK_PRESSED);
		//exception-handle all dialog creation in case the screen switches
		if (numFalseDetections > 1 ) {
            NetLog.getLogger().logInfo(CheckPoint.DIFF_TEST_BACK_EXIT);
			// After two false detections, back exits without the confirm dialog.
			finish();							// who cares -- they failed the test
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.quit_ask))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.quit_affirm), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                            NetLog.getLogger().logInfo(CheckPoint.DIFF_TEST_BACK_EXIT);
							Test.this.finish();
						}
					})
						.setNegativeButton(getText(R.string.quit_cancel), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			try {
				builder.create().show();
			} catch (IllegalArgumentException e) {}
		}
	}

	/**
	 * Builds a 2-second 16-bit buffer at 44100 samples per second, 88200 samples: the first tone
	 * fills the first second, the second tone the next. Phase carries across the switch, so the
	 * wave has no jump at the one-second mark. It is static and touches no UI, so it can run on
	 * the worker thread.
	 */
	public static short[] genTones(float firstTone, float secondTone) {
		//generate the entire file to be played in one shot
		final int SECOND = WavePlayer.FREQ;
		short[] tones_wave = new short[2 * SECOND];
		int n_wave = tones_wave.length;
		
		// 24576 is 75% of full scale 32768, leaving headroom inside the short range.
		double amplitude = 24576.0;
		//position within the current cycle, from 0 to 1
		float phase = 0;
		//generate a pure sin wave
		for (int i = 0; i < n_wave; i++) {
			// Phase grows by tone/SECOND per sample; e.g. 1046.502 Hz advances about 0.0237 cycle
			// per sample. Integer i / SECOND is 0 for samples 0..44099 and 1 after that.
			tones_wave[i] = (short) (Math.sin(Math.PI * 2 * phase) * amplitude);
			
			//first tone during the first second, second tone afterwards
			float tone = (i / SECOND) < 1 ? firstTone : secondTone;
			
			//advance by the fraction of a cycle covered during this sample period
			phase += tone / SECOND;
			
			//wrap around at the end of a cycle
			if (phase > 1) phase -= 1;
		}
		return tones_wave;
	}
}
