/*
 * Adds Context-dependent text to the inherited result record: an HTML summary for the results
 * screen and a plain-text breakdown for the details dialog. Numbers come from inherited accessors
 * and the results list, while every label comes from string resources. The output therefore
 * follows the device language, and NumberFormat.getInstance follows the default locale's number
 * style.
 */
package net.ralbevio.hearingtest.freqdiff;

import android.content.Context;

import java.text.NumberFormat;

import net.ralbevio.hearingtest.R;
import net.ralbevio.netlog.session.FreqDiffResultsEntry;

public class ResultsContextualized
    extends FreqDiffResultsEntry
{

    public ResultsContextualized(long timeGenerated)
    {
        super(timeGenerated);
    }

    /**
     * With at most one false detection, finds the smallest and largest ratio in getDiffs and
     * reports them with their frequencies. The smallest counts as best. A ratio is shown as 100 ×
     * (ratio − 1) percent, so 1.005 reads as 0.5%. With more false detections only the
     * false-detection message is returned, led by three line breaks.
     */
    public String formatHtmlSummary(Context c)
    {
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);
        String s = "";
        if ( getNumFalseDetections() <= 1 )
        {
            int minI = -1;
            // Starting bounds of 100 and 0 mean a ratio becomes the minimum only if below 100 and
            // the maximum only if above 0; the strict comparisons keep the first index on ties.
            float minV = 100;
            int maxI = -1;
            float maxV = 0;
            for (int i = 0; i < getDiffs().length; ++i)
            {
                if (getDiffs()[i] < minV)
                {
                    minV = getDiffs()[i];
                    minI = i;
                }

                if (getDiffs()[i] > maxV)
                {
                    maxV = getDiffs()[i];
                    maxI = i;
                }
            }
            s += "<B>" + c.getText(R.string.freq_diff_thresh) + "</B><BR>";
            s += "<B>" + c.getText(R.string.best) + ":</B> " + fmt.format(100 * (getDiffs()[minI] - 1)) + "% " + c.getText(R.string.at) + " " + fmt.format(getFreqs()[minI]) + " " + c.getText(R.string.hz) + "<BR>";
            s += "<B>" + c.getText(R.string.worst) + ":</B> " + fmt.format(100 * (getDiffs()[maxI] - 1)) + "% " + c.getText(R.string.at) + " " + fmt.format(getFreqs()[maxI]) + " " + c.getText(R.string.hz) + "<BR>";
            s += "<B>" + c.getText(R.string.high_freqs) + ":</B> " + formatHighFreqQuality(c) + "<BR>";
            s += "<B>" + c.getText(R.string.mid_freqs) + ":</B> " + formatMidFreqQuality(c) + "<BR>";
            s += "<B>" + c.getText(R.string.low_freqs) + ":</B> " + formatLowFreqQuality(c) + "<BR>";
            s += c.getText(R.string.instruement_is) + " <B>" + getInstrument(c) + c.getText(R.string.period) + "</B>";
        }
        else // too many false positives
        {
            s += "<BR><BR><BR>" + c.getText(R.string.result_false_detects2);
        }
        return s;
    }

    private String formatHighFreqQuality(Context c)
    {
        return formatQuality(c, getHighFreqQuality());
    }

    private String formatMidFreqQuality(Context c)
    {
        return formatQuality(c, getMidFreqQuality());
    }

    private String formatLowFreqQuality(Context c)
    {
        return formatQuality(c, getLowFreqQuality());
    }

    private String formatQuality(Context c, int quality)
    {
        // Hands the quality level and three localized labels to the inherited formatQuality(int,
        // String, String, String).
        return formatQuality(quality, c.getText(R.string.quality0) + "", c.getText(R.string.quality1) + "", c.getText(R.string.quality2) + "");
    }

    public String getInstrument(Context c)
    {
        // Same order as the keys in Results.getResultImageId, so the localized labels and the key
        // labels line up position by position.
        return getInstrument(c.getText(R.string.guitar) + "", c.getText(R.string.bass_guitar) + "", c.getText(R.string.keyboard) + "", c.getText(R.string.drums) + "", c.getText(R.string.microphone) + "", c.getText(R.string.dj) + "");
    }

    public String formatDetailsDisplay(Context c)
    {
        // Two passes: every threshold ratio with its frequency, then each tone pair in results,
        // numbered from 1. fmt3 allows three fraction digits, so ratio 1.00125 shows as 0.125%,
        // while frequencies use fmt1.
        NumberFormat fmt1 = NumberFormat.getInstance();
        fmt1.setMaximumFractionDigits(1);
        NumberFormat fmt3 = NumberFormat.getInstance();
        fmt3.setMaximumFractionDigits(3);

        String details = "";
        details += c.getText(R.string.freq_diff_threshold) + ":\n";
        for (int i = 0; i < getDiffs().length; ++i)
        {
            details += fmt3.format(100 * (getDiffs()[i] - 1)) + "% (" + fmt1.format(diffToCent(getDiffs()[i])) + " " + c.getText(R.string.cents) + ") "
                       + c.getText(R.string.at) + " " + fmt1.format(getFreqs()[i]) + " " + c.getText(R.string.hz) + "\n";
        }
        details += "\n";
        details += c.getText(R.string.indiv_tone_pairs) + ":\n";
        for (int i = 0; i < results.size(); ++i)
        {
            details += (i + 1) + ".  ";
            // For pairs that differ, the offset is shown as a percentage and in cents via
            // diffToCent, as for the thresholds above. For example, 1.01 gives 17.2 cents.
            details += results.get(i).isDifferent ? fmt3.format(100 * (results.get(i).diff - 1)) + "% (" + fmt1.format(diffToCent(results.get(i).diff)) + " " + c.getText(R.string.cents) + ") " : ( c.getText(R.string.no_diff) + " " );
            // Each pair line ends with whether a difference was heard, taken from diffDetected.
            details += c.getText(R.string.at) + " " + fmt1.format(results.get(i).freq) + " " + c.getText(R.string.hz) + ", " + (results.get(i).diffDetected ? c.getText(R.string.diff_heard) : c.getText(R.string.diff_not_heard)) + c.getText(R.string.period) + "  \n";
        }

        return details;
    }

}
