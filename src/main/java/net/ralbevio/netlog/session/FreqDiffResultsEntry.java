/*
 * Holds the outcome of a frequency difference test: per-frequency threshold ratios,
 * false-detection counts, instruction time and a record of each played sound. The quality methods
 * average the ratios over low (0-1), mid (2-4) and high (5-6) indices and grade them against 8 and
 * 64 cent limits. getInstrument turns the low and high grades into a label, and formatTextSummary
 * renders everything as CRLF-separated lines.
 */
package net.ralbevio.netlog.session;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class FreqDiffResultsEntry extends LogEntry {

	protected float instructionTime = 0;
	
	/**
	 * Thresholds are frequency ratios where 1.0 means no difference; the quality methods read
	 * fixed indices 0 through 6, so replacement arrays need at least seven entries.
	 */
	private float[] freqs = new float[7];
	private float[] diffs = new float[7];
	private int numFalseDetections = 0;
	private int numNoDiff = 0;
	
	protected List<SoundResult> results = new LinkedList<SoundResult>();
	
	public class SoundResult {
		
		public boolean isDifferent;
		public float freq;
		public float diff;
		public int numTimesPlayed;
		public boolean headphones;
		public boolean diffDetected;
		
	}
	
	/**
	 * Converts a ratio to cents as 1200 times log base 2: a ratio of 2 gives 1200, and 1.0 gives
	 * 0.
	 */
	public static float diffToCent(float diff) {
		return 1200 * (float) (Math.log(diff) / Math.log(2));
	}
	
	/**
	 * Inverse of diffToCent: centToDiff(8) is about 1.0046 and centToDiff(64) about 1.0377, the
	 * grade limits used below.
	 */
	public static float centToDiff(float cent) {
		return (float) (Math.pow(2, cent / 1200));
	}
	
	public FreqDiffResultsEntry(long timestamp) {
		super(Level.INFO, timestamp);
	}
	
	public void setInstructionTime(float sec) {
		instructionTime = sec;
	}
	
	public float getInstructionTime() {
		return instructionTime;
	}
	
	public List<SoundResult> getResults() {
		return results;
	}
	
	public void addSoundResult(boolean isDifferent, float freq, float diff,
			int numTimesPlayed, boolean headphones, boolean diffDetected) {
		SoundResult entry = new SoundResult();
		entry.isDifferent = isDifferent;
		entry.freq = freq;
		entry.diff = diff;
		entry.numTimesPlayed = numTimesPlayed;
		entry.headphones = headphones;
		entry.diffDetected = diffDetected;
		results.add(entry);
	}
	
	/**
	 * Keeps the caller's arrays by reference, so later changes by the caller show here.
	 */
	public void setDiffResult(float[] freqs, float[] diffs, int numFalseDetections, int numNoDiff) {
		this.freqs = freqs;
		this.diffs = diffs;
		this.numFalseDetections = numFalseDetections;
		this.numNoDiff = numNoDiff;
	}
	
	public int getNumFalseDetections() {
		return numFalseDetections;	
	}
	
	/**
	 * Grades the mean of the two highest ratios: 2 below 8 cents, 1 below 64 cents, else 0; ratios
	 * 1.01 and 1.02 average 1.015, about 26 cents, giving 1.
	 */
	public int getHighFreqQuality() {
		float diff1 = centToDiff(8);
		float diff2 = centToDiff(64);
		float m = (diffs[5]+diffs[6])/2;
		return m < diff1 ? 2 : (m < diff2 ? 1 : 0);
	}
	
	public int getMidFreqQuality() {
		float diff1 = centToDiff(8);
		float diff2 = centToDiff(64);
		float m = (diffs[2]+diffs[3]+diffs[4])/3;
		return m < diff1 ? 2 : (m < diff2 ? 1 : 0);
	}
	
	public int getLowFreqQuality() {
		float diff1 = centToDiff(8);
		float diff2 = centToDiff(64);
		float m = (diffs[0]+diffs[1])/2;
		return m < diff1 ? 2 : (m < diff2 ? 1 : 0);
	}
	
	/**
	 * Grade 0 maps to low, 1 to mid, 2 to high, and any other value to "Unknown".
	 */
	public String formatQuality(int quality, String low, String mid, String high) {
		return quality == 0 ? low : (quality == 1 ? mid : (quality == 2 ? high : "Unknown"));
	}
	
	public String getInstrument(String guitar, String bass, String keyboard, String drums,
			String microphone, String dj) {
		// More than one false detection overrides the grades and yields the dj label.
		if (numFalseDetections <= 1) {
			int low = getLowFreqQuality();
			int high = getHighFreqQuality();
			// Branch order matters: a grade sum of 0 or 1 gives drums first; low 1 with high 1
			// sums to 2 and gives keyboard, while low 2 with high 1 gives bass.
			if (low+high <= 1) {
				return drums;
			} else if (low <= 1 && high <= 1) {
				return keyboard;
			} else if (low == 2 && high == 2) {
				return microphone;
			} else if (low == 2) {
				return bass;
			} else if (high == 2) {
				return guitar;
			} else {
				return "Unknown";
			}
		}
		return dj;
	}
	
	
	public String getInstrument() {
		return getInstrument("guitar", "bass", "keyboard", "drums", "microphone", "dj");
	}

	public void setFreqs(float[] freqs) {
		this.freqs = freqs;
	}

	public float[] getFreqs() {
		return freqs;
	}

	public void setDiffs(float[] diffs) {
		this.diffs = diffs;
	}

	public float[] getDiffs() {
		return diffs;
	}
	
	public void setNumFalseDetections(int numFalseDetections) {
		this.numFalseDetections = numFalseDetections;
	}
	
	public void setNumNoDiff(int numNoDiff) {
		this.numNoDiff = numNoDiff;
	}

	public int getNumNoDiff() {
		return numNoDiff;
	}

	@Override
	public String formatText(long delta) {
		return super.formatText(delta) + " FREQUENCY DIFF RESULTS\r\n"
				+ formatTextSummary();
	}
	
	public String formatTextSummary() {
		NumberFormat f1 = NumberFormat.getInstance();
		f1.setMaximumFractionDigits(1);
		NumberFormat f3 = NumberFormat.getInstance();
		f3.setMaximumFractionDigits(3);
		String text = "Frequency Difference Thresholds:\r\n";
		// Indexes freqs with the same i as diffs, so freqs must be at least as long as diffs; a
		// ratio of 1.005 prints as 0.5% (8.6 cents), with separators following the default locale.
		for (int i=0; i < diffs.length; i++) {
			text += f3.format((diffs[i]-1)*100) + "% (" + f1.format(diffToCent(diffs[i]))
					+ " cents) at " + f1.format(freqs[i]) + " Hz\r\n";
		}
		text += "False detections: " +  getNumFalseDetections() + "/" + getNumNoDiff() + "\r\n";
		text += "Instructions duration: " + getInstructionTime() + "\r\n";
		text += "Instrument: " + getInstrument() + "\r\n";
		int i = 1;
		for (SoundResult r : getResults()) {
			text += "#" + (i++) + " " + (r.isDifferent ? f3.format((r.diff-1)*100)
					+ "% (" + f1.format(diffToCent(r.diff)) + " cents)" :
					"No Difference") + " at " + f1.format(r.freq) + " Hz"
					+ (r.diffDetected ? ", difference heard.  " : ", difference not heard.  ")
					+ " Times played: " + r.numTimesPlayed + " Headphones: " + r.headphones + "\r\n";
		}
		text += "\r\n";
		return text;
	}
	
}
