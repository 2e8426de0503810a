package net.ralbevio.hearingtest;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;

/**
 * A wrapper of AudioTrack which queues up waveforms and plays them
 * one-by-one, such that multiple producers can send samples without
 * gaps or interruptions.  Note that WavePlayer is implemented as a
 * singleton class since there should only be one instance writing to
 * the AudioTrack created by this class.
 * 
 */
public class WavePlayer {
	private static WavePlayer singleton = null;
	private static Object lock = new Object();
	public static final int FREQ = 44100;
	/**
	 * 4410 frames, which is 100ms at 44100 Hz. The player thread tries to keep this much audio
	 * written ahead of the playback head, and the silence buffer is this long.
	 */
	private static final int MIN_BUF_SIZE = FREQ / 10; // 100ms buffer allocated
	
	public static WavePlayer getInstance() {
		synchronized (lock) {
			if ( singleton == null ) {
				singleton = new WavePlayer();
			}
			return singleton;
		}
	}
	
	public static void releaseInstance() {
		synchronized (lock) {
			if ( singleton != null ) {
				singleton.stop();
				singleton = null;
			}
		}
	}
	
	private int bufSize;				// size of buffer
	private AudioTrack track;			// wrapped AudioTrack
	private LinkedBlockingQueue<Waveform> waveforms;	// queued waveforms
	private volatile boolean runPlayer;
	private short[] blankWaveform;
	
	/**
	 * Compared with getPlaybackHeadPosition(), which also counts frames, to find how far the
	 * writes are ahead of playback.
	 */
	private int numWritten; // number of frames written to this (*mono*) buffer
	
	private Thread playerThread;
	
	private WavePlayer()
	{
		bufSize = AudioTrack.getMinBufferSize(FREQ, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		
		// hard-coded minimum buffer size in case the one we get (above) is too small
		if ( bufSize < MIN_BUF_SIZE ) {
			bufSize = MIN_BUF_SIZE;
		}
		
		track = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				FREQ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufSize,
				AudioTrack.MODE_STREAM
				);
		
		try {
			track.play();
		} catch (IllegalStateException e) {
			track.release();
			throw e;
		}
		
		// The state is checked after play(). Throwing here leaves the singleton null, so a later
		// getInstance() tries to build a new track; the failed one is released first.
		if ( track.getState() != AudioTrack.STATE_INITIALIZED ) {
			NetLog.getLogger().logError(CheckPoint.PLAYER_NOT_INIT);
			track.release();
			throw new IllegalStateException("WavePlayer could not get audio resources.  ");
		}

		// Holds at most 5 waveforms. When it is full, playWave drops the new one with only a
		// warning.
		waveforms = new LinkedBlockingQueue<Waveform>(5);
		
		runPlayer = true;
		
		// Padding and idle writes take their silence from this one buffer.
		blankWaveform = new short[MIN_BUF_SIZE];
		Arrays.fill(blankWaveform, (short)0);
		
		numWritten = 0;
		
		playerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (runPlayer) {
					// poll() does not block. An empty queue falls through to the silence branch,
					// which keeps the track fed so playback never underruns.
					Waveform nextWave = waveforms.poll();

					if (nextWave != null) {
						short[] nextWaveform = nextWave.samples;

						int nextWaveWritten = 0;

						while (runPlayer && nextWaveWritten < nextWaveform.length) {
							// determine how much more to write until 100ms in advance
							int headPos = track.getPlaybackHeadPosition();
							// Frames queued but not yet played. For example, numWritten 10000 and
							// head 7000 give a lead of 3000, so dataToWrite is 1410.
							int bufAhead = numWritten - headPos;
							int dataToWrite = MIN_BUF_SIZE - bufAhead;
							int nextWaveRemaining = nextWaveform.length - nextWaveWritten;

							int numJustWritten = 0;

							if (nextWaveRemaining < dataToWrite) {
								// waveform not long enough to fill up buffer
								numJustWritten += track.write(nextWaveform,
										nextWaveWritten,
										nextWaveRemaining);
								if ( numJustWritten < 0 ) {
									NetLog.getLogger().logError(
											CheckPoint.PLAYER_WRITE_ERROR);
									throw new IllegalStateException("Error while writing samples to player");
								}
								nextWaveWritten += numJustWritten;

								// pad the rest of the buffer with silence
								numJustWritten += track.write(blankWaveform,
										0, (dataToWrite - nextWaveRemaining));
								if ( numJustWritten < 0 ) {
									NetLog.getLogger().logError(
											CheckPoint.PLAYER_WRITE_ERROR);
									throw new IllegalStateException("Error while writing samples to player");
								}
							}
							else {
								// waveform long enough to fill the buffer
								numJustWritten += track.write(nextWaveform,
										nextWaveWritten, dataToWrite);
								nextWaveWritten += numJustWritten;
							}
							numWritten += numJustWritten;

							if (nextWaveWritten == nextWaveform.length) {
								// finished writing this waveform
								if (nextWave.runAfter != null) {
									// This runs on the player thread once the last samples are
									// written. Up to about 100ms of them may still be unheard.
									nextWave.runAfter.run();
								}
							} else {
								try {
									// Yields between top-ups. An interrupt clears runPlayer, which
									// ends the loop before the rest of the waveform is written.
									Thread.sleep(0);
								} catch (InterruptedException e) {
									runPlayer = false;
								}
							}
						}
					} 
					else {
						if (track != null) {
							// determine how much more to write until 100ms in advance
							int headPos = track.getPlaybackHeadPosition();
							int bufAhead = numWritten - headPos;
							int blanksToWrite = MIN_BUF_SIZE - bufAhead;
							int numJustWritten = track.write(blankWaveform, 0,
									blanksToWrite);
							if ( numJustWritten < 0 ) {
								NetLog.getLogger().logError(
										CheckPoint.PLAYER_WRITE_ERROR);
								throw new IllegalStateException("Error while writing samples to player");
							}

							numWritten += numJustWritten;
						}

						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							runPlayer = false;
						}
					}

				}
			}
		});
		
		playerThread.start();
	}
	
	/**
	 * Stop the player
	 */
	private void stop() {
		if ( playerThread != null ) {
			runPlayer = false;
			playerThread.interrupt();
			// The track is released only once the player thread has stopped using it.
			try { playerThread.join(); } catch (InterruptedException e) { }
		}

		track.stop();
		track.release();
		track = null;
		playerThread = null;
	}

	/**
	 * Queue a waveform to play
	 * @param wave		samples of the waveform to play
	 * @param runAfter	run once the waveform has been written, may be null
	 */
	public void playWave(short[] wave, Runnable runAfter) {
		// The waveform is still queued when the player is stopped; the call only logs a warning.
		if ( ! runPlayer ) {
			NetLog.getLogger().logWarning(CheckPoint.PLAYER_NOT_RUNNING);
		}
		Waveform w = new Waveform();
		w.samples = wave;
		w.runAfter = runAfter;
		if ( ! waveforms.offer(w) ) {
			NetLog.getLogger().logWarning(CheckPoint.PLAYER_QUEUE_FULL);
		}
	}
	
	private class Waveform {
		public short[] samples;
		public Runnable runAfter;
	}
	
}
