/*
 * Holds the instruction time and the current results bin in one lazily created shared instance,
 * and converts both to a big-endian byte array for a saved-instance Bundle and back. The layout is
 * a float instruction time followed by a results block: a long time, where 0 means no results,
 * then five floats, three ints and 15 bytes per sound result. getResultsLength sizes the array to
 * what encodeResults writes, and decodeResults reads the fields in the same order, so all three
 * must change together.
 */
package net.ralbevio.hearingtest.freqrange;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.ralbevio.netlog.session.FreqRangeResultsEntry;

/** Singleton class for maintaining test state across the activity lifecycle. */
public class TestState {
	public static final String TEST_STATE_KEY = "test_state";
	
	private float instructionTime;
	private ResultsContextualized results;
	
	private static TestState singleton = null;
	/**
	 * Synchronized so two threads cannot each create an instance.
	 */
	public static synchronized TestState getSingleton() {
		if(singleton == null) {
			singleton = new TestState();
		}
		return(singleton);
	}
	
	public TestState() {
		setInstructionTime(0);
		setResults(null);
	}
	
	public void setInstructionTime(float time) {
		this.instructionTime = time;
	}
	public float getInstructionTime() {
		return(instructionTime);
	}
	
	public void setResults(ResultsContextualized results) {
		this.results = results;
	}
	public ResultsContextualized getResults() {
		return(results);
	}

	public byte[] encodeState() {
		// encode instruction time
		byte[] encoded = new byte[Float.SIZE/8 + getResultsLength()];
		ByteBuffer encoder = ByteBuffer.wrap(encoded);
		encoder.order(ByteOrder.BIG_ENDIAN);
		encoder.putFloat(instructionTime);
		
		// append encoded results
		encodeResults(encoder);
		
		return encoded;
	}
	
	/**
	 * Overwrites the instruction time and replaces the results object; the input must come from
	 * encodeState, since ByteBuffer throws BufferUnderflowException when the array runs short.
	 */
	public void decodeState(byte[] bytes) {
		ByteBuffer decoder = ByteBuffer.wrap(bytes);
		decoder.order(ByteOrder.BIG_ENDIAN);
		
		// decode instruction time
		instructionTime = decoder.getFloat();
		
		decodeResults(decoder);
	}

	private void encodeResults(ByteBuffer encoder) {
		if(results == null) {
			encoder.putLong(0);
		} else {
			encoder.putLong(results.getTime());
			encoder.putFloat(results.getInstructionTime());
			encoder.putFloat(results.getLowMin());
			encoder.putFloat(results.getLowMax());
			encoder.putFloat(results.getHighMin());
			encoder.putFloat(results.getHighMax());
			encoder.putInt(results.getNumFalseDetections());
			encoder.putInt(results.getNumNoSound());
			encoder.putInt(results.getResults().size());
			for(FreqRangeResultsEntry.SoundResult r : results.getResults()) {
				// Each entry takes 15 bytes: played flag, double frequency, int play count,
				// headphones flag and detected flag.
				encoder.put(r.soundPlayed ? (byte)1 : 0);
				encoder.putDouble(r.freq);
				encoder.putInt(r.numTimesPlayed);
				encoder.put(r.headphones ? (byte)1 : 0);
				encoder.put(r.detected ? (byte)1 : 0);
			}
		}
	}
	private void decodeResults(ByteBuffer decoder) {
		long resultsTime = decoder.getLong();
		// A results object whose time is 0 is therefore restored as null.
		if(resultsTime == 0) {	// no results data
			results = null;
		} else {
			results = new ResultsContextualized(resultsTime);
			results.setInstructionTime(decoder.getFloat());
			results.setLowMin(decoder.getFloat());
			results.setLowMax(decoder.getFloat());
			results.setHighMin(decoder.getFloat());
			results.setHighMax(decoder.getFloat());
			results.setNumFalseDetections(decoder.getInt());
			results.setNumNoSound(decoder.getInt());
			int numSounds = decoder.getInt();
			for(int i=0; i<numSounds; i++) {
				// Entries are created through the restored results object because SoundResult is
				// an inner class.
				FreqRangeResultsEntry.SoundResult r = results.new SoundResult();
				r.soundPlayed = decoder.get() != (byte)0;
				r.freq = decoder.getDouble();
				r.numTimesPlayed = decoder.getInt();
				r.headphones = decoder.get() != (byte)0;
				r.detected = decoder.get()  != (byte)0;
				results.getResults().add(r);
			}
		}
	}
	
	/** Get the number of bytes needed to encode the raw results data (for buffer allocation) */
	private int getResultsLength() {
		if(results == null) {
			return Long.SIZE/8;
		} else {
			// With results: 8 + 20 + 12 = 40 bytes, plus 15 per entry.
			return Long.SIZE/8
				+ 5 * Float.SIZE/8
			 	+ 1 * Integer.SIZE/8
			 	+ 1 * Integer.SIZE/8
			 	+ 1 * Integer.SIZE/8	// size of vector, encoded as int
			 	+ results.getResults().size() 		// booleans (1 byte)
			 	* (Double.SIZE/8 + Integer.SIZE/8 + 3 * Byte.SIZE/8);
		}
	}
}
