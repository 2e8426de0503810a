/*
 * Adds Context-dependent formatting to the frequency-range results entry it extends. Its methods
 * read the raw values, such as frequencies, qualities, false detections and hearing age, from the
 * superclass getters. They turn those values into localized text: an HTML summary for the results
 * card, labels for the quality levels, the details dialog text and a localized animal name.
 * Results calls formatHtmlSummary and formatDetailsDisplay on the object held by the TestState
 * singleton.
 */
package net.ralbevio.hearingtest.freqrange;

import android.content.Context;

import java.text.NumberFormat;

import net.ralbevio.hearingtest.R;
import net.ralbevio.netlog.session.FreqRangeResultsEntry;

public class ResultsContextualized
    extends FreqRangeResultsEntry {

    /**
     * arrivalTime is passed unchanged to the superclass.
     */
    public ResultsContextualized(long arrivalTime) {

        super(arrivalTime);

    }

    //////////////////////////////////////////////////////////////////////////////////
    // Format the results in HTML
    //////////////////////////////////////////////////////////////////////////////////
    public String formatHtmlSummary(Context c) {

        // The formatter uses the default locale, keeps at most one fraction digit and groups
        // digits, so 12345.67 shows as 12,345.7 in an English locale.
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);

        String results;
        // With more than one false detection the summary is replaced by a single message; the
        // leading line breaks push it down the card.
        if (getNumFalseDetections() > 1) {
            results = "<BR><BR><BR><BR>" + c.getText(R.string.result_false_detects);
        }
        else {
            results = "<B>" + c.getText(R.string.hearing_range) + ":</B><BR>";
            results += fmt.format(getLowFrequency()) + c.getText(R.string.hz) + " " +
                c.getText(R.string.range_to) + " " + fmt.format(getHighFrequency()) +
                c.getText(R.string.hz) + "<BR>";

            results += "<B>" + c.getText(R.string.hearing_age) + ":</B><BR>";
            // The hearing age comes from the superclass lookup and is followed by the localized
            // years label.
            results += lookupHearingAge() + " " + c.getText(R.string.years_old) + "<BR>";

            results += "<B>" + c.getText(R.string.low_freqs) + ":</B> " +
                getLowFrequencyQualityFormat(c) + "<BR>";
            results += "<B>" + c.getText(R.string.high_freqs) + ":</B> " +
                getHighFrequencyQualityFormat(c) + "<BR>";

            // This is the localized animal name; the picture in Results is picked from the
            // no-argument English name instead.
            results += c.getText(R.string.hear_like) + " <B>" + getAnimal(c) +
                "</B>" + c.getText(R.string.period) + "  <BR>";
        }

        return results;

    }

    //////////////////////////////////////////////////////////////////////////////////
    // Hearing quality
    //////////////////////////////////////////////////////////////////////////////////
    public String getLowFrequencyQualityFormat(Context c) {

        return getQualityFormat(getLowFrequencyQuality(), c);

    }

    public String getHighFrequencyQualityFormat(Context c) {

        return getQualityFormat(getHighFrequencyQuality(), c);

    }

    public String getQualityFormat(int quality, Context c) {
        String qualityString;

        // Qualities 0 to 2 map to localized labels; any other value shows the unlocalized text
        // UNKNOWN, and adding "" turns each CharSequence into a plain String.
        switch (quality) {
            case 0:
                qualityString = c.getText(R.string.quality0) + "";
                break;
            case 1:
                qualityString = c.getText(R.string.quality1) + "";
                break;
            case 2:
                qualityString = c.getText(R.string.quality2) + "";
                break;
            default:
                qualityString = "UNKNOWN";
                break;
        }

        return qualityString;
    }

    public String formatDetailsDisplay(Context c) {

        // The six localized labels go to the superclass formatDetails by position, so their order
        // has to match its parameters.
        return formatDetails(
                c.getText(R.string.test_tones).toString(),
                c.getText(R.string.hz).toString(),
                c.getText(R.string.outcome_ph).toString(),
                c.getText(R.string.outcome_pn).toString(),
                c.getText(R.string.outcome_nh).toString(),
                c.getText(R.string.outcome_nn).toString());

    }

    public String getAnimal(Context c) {

        // The three-by-three table of localized names and the separate snake and rock names are
        // handed to the superclass getAnimal overload to choose from; elephant appears twice, so
        // both of those cells give the same name.
        String[][] binAnimals = {
            { c.getText(R.string.chicken) + "", c.getText(R.string.mouse) + "", c.getText(R.string.dolphin) + "" },
            { c.getText(R.string.ox) + "", c.getText(R.string.rabbit) + "", c.getText(R.string.dolphin) + "" },
            { c.getText(R.string.elephant) + "", c.getText(R.string.elephant) + "", c.getText(R.string.ferret) + "" },
        };

        return getAnimal(
            binAnimals,
            c.getText(R.string.snake) + "",
            c.getText(R.string.rock) + "");

    }

}
