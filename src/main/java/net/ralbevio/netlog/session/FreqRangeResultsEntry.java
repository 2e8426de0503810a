/*
 * Records one hearing-range test as an INFO log entry. It holds a list of per-tone SoundResult
 * trials, plus the low and high threshold bounds, the false-detection counts and the instruction
 * time set by the caller. The low and high hearing frequencies are the midpoints of their min/max
 * bounds. From them the entry derives 0–2 quality codes, an age bracket and an animal label.
 * formatDetails renders the trials as a numbered list, while formatText appends a CRLF-separated
 * summary of every derived value and raw trial to the base LogEntry prefix.
 */
package net.ralbevio.netlog.session;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class FreqRangeResultsEntry extends LogEntry {

    /**
     * One tone trial: whether a sound was actually played, its frequency, how often it was
     * repeated, the headphone state and whether a detection was reported. As a non-static inner
     * class, each instance needs an enclosing entry, so it is created through addSoundResult.
     */
    public class SoundResult {
        public boolean soundPlayed;
        public double freq;
        public int numTimesPlayed;
        public boolean headphones;
        public boolean detected;
    }

    public FreqRangeResultsEntry(long time) {
        super(Level.INFO, time);
        // Starts with an empty list so addSoundResult works without a prior setResults call.
        setResults(new LinkedList<SoundResult>());
    }

    /**
     * Appends in call order, and that order becomes the 1-based numbering used by formatDetails
     * and formatTextSummary.
     */
    public void addSoundResult(boolean soundPlayed,
                               double freq,
                               int numTimesPlayed,
                               boolean headphones,
                               boolean detected) {
        SoundResult r = new SoundResult();
        r.soundPlayed = soundPlayed;
        r.freq = freq;
        r.numTimesPlayed = numTimesPlayed;
        r.headphones = headphones;
        r.detected = detected;
        getResults().add(r);
    }

    /**
     * Stores the bounds that getLowFrequency and getHighFrequency average, and the counts printed
     * as the false-detection ratio; more than 1 false detection also forces the noVoice animal.
     */
    public void setRangeResult(float lowMin,
                               float lowMax,
                               float highMin,
                               float highMax,
                               int numFalseDetections,
                               int numNoSound) {

        setLowMin(lowMin);
        setLowMax(lowMax);
        setHighMin(highMin);
        setHighMax(highMax);
        setNumFalseDetections(numFalseDetections);
        setNumNoSound(numNoSound);

    }

    public int getNumFalseDetections() {
        return numFalseDetections;
    }

    public String formatDetails() {
        return formatDetails("Test Tones", "Hz", "played and heard.  ",
                             "played, NOT HEARD.  ", "Sound not played, FALSE DETECTION.  ",
                             "Sound not played, not heard.  ");
    }

    /**
     * The outcome labels map as: PH played and heard, PN played not heard, NH not played but
     * heard, NN neither. Each line ends with a bare newline, unlike the CRLF used by
     * formatTextSummary.
     */
    public String formatDetails(String testTones,
                                String hz,
                                String outcomePH,
                                String outcomePN,
                                String outcomeNH,
                                String outcomeNN) {
        // Default-locale formatter capped at one decimal, so 1234.56 prints as 1,234.6 and 1000.0
        // as 1,000 in an English locale.
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);
        String details = testTones + ":\n\n";
        int i = 0;
        for (SoundResult r : getResults()) {
            ++i;
            details += i + ".  ";
            // The frequency is printed only when a sound was played; a silent trial's line holds
            // just the outcome label, e.g. "3.  Sound not played, not heard.  ".
            if (r.soundPlayed) {
                if (r.detected) {
                    details += fmt.format(r.freq) + " " + hz + " " + outcomePH + "\n";
                } else {
                    details += fmt.format(r.freq) + " " + hz + " " + outcomePN + "\n";
                }
            } else {
                if (r.detected) {
                    details += outcomeNH + "\n";
                } else {
                    details += outcomeNN + "\n";
                }
            }
        }
        return details;
    }

    /**
     * Time 1500 with delta 1000 gives "500(INFO) FREQUENCY RANGE RESULTS" followed by the summary
     * lines.
     */
    @Override
    public String formatText(long delta) {
        return super.formatText(delta) + " FREQUENCY RANGE RESULTS\r\n" +
                formatTextSummary();
    }

    public String formatTextSummary() {
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);
        String summary = "Hearing Range: " +
                fmt.format(getLowFrequency()) + "-" +
                fmt.format(getHighFrequency())+
                "\r\n";
        // Printed as numFalseDetections/numNoSound, e.g. "1/3"; both counts come from
        // setRangeResult, not from the trial list.
        summary += "False detections: " + getNumFalseDetections() +
            "/" + getNumNoSound() + "\r\n";
        summary += "Hearing Age: " + lookupHearingAge() + "\r\n";
        summary += "Instructions duration: " + getInstructionTime() +"\r\n";
        summary += "Hearing Quality: Low=" + getLowFrequencyQualityFormat() +
                " High=" + getHighFrequencyQualityFormat() + "\r\n";
        summary += "Animal: " + getAnimal() + "\r\n";
        int rNum = 1;
        for (SoundResult r : getResults()) {
            // Unlike formatDetails, the frequency here is the raw double concatenated, so 1000 Hz
            // appears as "1000.0 Hz"; headphones and repeat count are added too.
            summary += "#" + rNum + " Freq: " +
                (r.soundPlayed ? (r.freq + " Hz") : "No sound") +
                (r.detected ? ", sound heard.  " : ", no sound heard.  ") +
                "Headphones " + (r.headphones ? "on" : "off") +
                " times played: " + r.numTimesPlayed + "\r\n";
            ++rNum;
        }
        summary += "\r\n";
        return summary;
    }

    /**
     * Float midpoint of the bounds: lowMin 20 and lowMax 30 give 25.
     */
    public float getLowFrequency() {
        return (getLowMin() + getLowMax()) / 2;
    }
    public float getHighFrequency() {
        return (getHighMin() + getHighMax()) / 2;
    }

    public String getLowFrequencyQualityFormat() {
        return getQualityFormat(getLowFrequencyQuality());
    }

    public String getHighFrequencyQualityFormat() {
        return getQualityFormat(getHighFrequencyQuality());
    }

    /**
     * Maps the 0–2 codes from the quality methods to words; any other value yields "UNKNOWN".
     */
    public String getQualityFormat(int quality) {
        String s;
        switch (quality) {
        case 0:
            s = "Faulty";
            break;
        case 1:
            s = "Good";
            break;
        case 2:
            s = "Great";
            break;
        default:
            s = "UNKNOWN";
            break;
        }
        return s;
    }

    /**
     *
     * @return an integer 0, 1, 2 code for a verbal description of the
     * quality.
     */
    public int getLowFrequencyQuality() {
        // Lower is better here: a midpoint of 25 fails freq < 25 but passes freq < 40, giving 1
        // (Good); 24.9 gives 2 and 40 or more gives 0.
        float freq = getLowFrequency();
        int i = 0;
        if (freq < 25) {
            i = 2;
        } else if (freq < 40) {
            i = 1;
        }
        return i;
    }

    /**
     *
     * @return an integer 0, 1, 2 code for a verbal description of the
     * quality.
     */
    public int getHighFrequencyQuality() {
        // Higher is better: exactly 20000 is not above 20000, so it scores 1; 14000 or less scores
        // 0.
        float freq = getHighFrequency();
        int i = 0;
        if (freq > 20000) {
            i = 2;
        } else if (freq > 14000) {
            i = 1;
        }
        return i;
    }

    /**
     * Indexed [low quality][high quality], so low 2 and high 0 give "an Elephant"; the two extra
     * labels can override the table.
     */
    public String getAnimal() {
        // rows: low frequency quality, columns: high frequency quality
        return getAnimal(new String[][] {
            { "a Chicken", "a Mouse", "a Dolphin" },
            { "an Ox", "a Rabbit", "a Dolphin" },
            { "an Elephant", "an Elephant", "a Ferret" },
        }, "a Snake", "a Rock");
    }

    protected String getAnimal(String[][] animals,
                               String noVoice,
                               String noEars) {
        int lowQuality = getLowFrequencyQuality();
        int highQuality = getHighFrequencyQuality();
        // Both indices are always 0, 1 or 2, so a caller's table must be at least 3x3 or this
        // throws ArrayIndexOutOfBoundsException.
        String animal = animals[lowQuality][highQuality];
        // More than one false detection replaces the table entry with noVoice, skipping the
        // hearing check.
        if (getNumFalseDetections() <= 1) {
            int numNotHeard = 0;
            for (SoundResult r : getResults()) {
                numNotHeard += r.detected ? 0 : 1;
            }
            // When no trial was reported detected, noEars wins; an empty result list also lands
            // here, since 0 equals size 0.
            if (numNotHeard == getResults().size()) {
                animal = noEars;
            }
        } else {
            // too many false detections
            animal = noVoice;
        }
        return animal;
    }

    /**
     * Uses only the high-frequency midpoint with strict greater-than tests: exactly 16000 fails >
     * 16000 and passes > 15000, yielding "35-40".
     */
    public String lookupHearingAge() {
        String age;
        float highFreq = getHighFrequency();

        if (highFreq > 20000)       age = "18 or less";
        else if (highFreq > 19000)  age = "18-22";
        else if (highFreq > 18000)  age = "22-24";
        else if (highFreq > 17000)  age = "24-30";
        else if (highFreq > 16000)  age = "30-35";
        else if (highFreq > 15000)  age = "35-40";
        else if (highFreq > 14000)  age = "40-50";
        else if (highFreq > 12000)  age = "50-60";
        else if (highFreq > 10000)  age = "60-70";
        else                        age = "Greater than 70";

        return age;
    }

    public void setInstructionTime(float instructionTime) {
        this.instructionTime = instructionTime;
    }
    public float getInstructionTime() { return instructionTime; }

    public void setLowMin(float lowMin) {
        this.lowMin = lowMin;
    }
    public float getLowMin() { return lowMin; }

    public void setLowMax(float lowMax) {
        this.lowMax = lowMax;
    }
    public float getLowMax() { return lowMax; }

    public void setHighMin(float highMin) {
        this.highMin = highMin;
    }
    public float getHighMin() { return highMin; }

    public void setHighMax(float highMax) {
        this.highMax = highMax;
    }
    public float getHighMax() { return highMax; }

    public void setNumFalseDetections(int numFalseDetections) {
        this.numFalseDetections = numFalseDetections;
    }
    public void setNumNoSound(int numNoSound) {
        this.numNoSound = numNoSound;
    }
    public int getNumNoSound() { return numNoSound; }

    /**
     * Replaces the list wholesale; getResults hands back this same list, so additions made through
     * it are seen by every formatter.
     */
    public void setResults(List<SoundResult> results) {
        this.results = results;
    }
    public List<SoundResult> getResults() { return results; }

    /**
     * All of these start at 0 until set, so a fresh entry reports a 0-0 range, low quality 2 and
     * high quality 0.
     */
    private float instructionTime, lowMin, lowMax, highMin, highMax;
    private int numFalseDetections, numNoSound;
    private List<SoundResult> results;
}
