/*
 * Shows the frequency-range test results and offers ways to share them. onCreate first restores
 * the TestState singleton from a saved bundle when the activity is recreated, then takes its
 * results object. onSaveInstanceState writes that state back into the bundle. buildUI builds a
 * scrolling column with share, suggest and rate buttons. Below them come a square white results
 * card with an animal picture, an HTML summary, a QR image, the app icon and a text tag, then info
 * buttons and a banner ad pinned to the bottom. The share handler renders the card into a bitmap,
 * writes it as a JPEG and hands it to a send chooser.
 */
package net.ralbevio.hearingtest.freqrange;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ralbevio.hearingtest.Main;
import net.ralbevio.hearingtest.R;
import net.ralbevio.netlog.AdEventHandler;
import net.ralbevio.netlog.LoggedActivity;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;

public class Results
    extends LoggedActivity {

    /**
     * The results object from the TestState singleton; it is set in onCreate before buildUI and is
     * read by buildUI and its click handlers.
     */
    private ResultsContextualized bin;

    //////////////////////////////////////////////////////////////////////////////////
    // Startup
    //////////////////////////////////////////////////////////////////////////////////
    public void onCreate(Bundle savedInstanceState) {

        // Set screen orientation
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This has to run before setContentView, which buildUI's result is passed to below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Restore the saved test state
        if (savedInstanceState != null) {
            // A bundle is only present when the activity is recreated; it holds the bytes written
            // in onSaveInstanceState, and decodeState overwrites the singleton so getResults below
            // sees the restored data.
            byte[] encodedState = savedInstanceState.getByteArray(TestState.TEST_STATE_KEY);
            if (encodedState != null)
                TestState.getSingleton().decodeState(encodedState);
        }
        // This must follow the restore, or bin would come from the singleton's state before
        // decoding.
        this.bin = TestState.getSingleton().getResults();

        NetLog.getLogger().logInfo(CheckPoint.FREQ_RESULTS_START);

        // buildUI reads bin, so it must run after bin is assigned.
        setContentView(buildUI());

    }

    //////////////////////////////////////////////////////////////////////////////////
    // Handle save state
    //////////////////////////////////////////////////////////////////////////////////
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole singleton is encoded so that onCreate can rebuild it after the activity is
        // recreated.
        outState.putByteArray(TestState.TEST_STATE_KEY, TestState.getSingleton().encodeState());
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Result image
    //////////////////////////////////////////////////////////////////////////////////

    public int chooseResultsImageSource() {

        // Rock is the default when the name matches none of the checks below.
        int resultsImageSource = R.drawable.rock;

        // This calls the no-argument getAnimal, not the Context overload, so the checks below
        // compare case-sensitive English substrings; the checks run in order and the first match
        // wins, so "Dolphin" is tested before the others.
        String animal = this.bin.getAnimal();
        NetLog.getLogger().logInfo("Displaying " + animal + " picture for hearing result.  ");

        if (animal.contains("Dolphin")) {
            resultsImageSource = R.drawable.dolphin;
        }
        else if (animal.contains("Ferret")) {
            resultsImageSource = R.drawable.ferret;
        }
        else if (animal.contains("Elephant")) {
            resultsImageSource = R.drawable.elephant;
        }
        else if (animal.contains("Chicken")) {
            resultsImageSource = R.drawable.chicken;
        }
        else if (animal.contains("Rock")) {
            resultsImageSource = R.drawable.rock;
        }
        else if (animal.contains("Mouse")) {
            resultsImageSource = R.drawable.mouse;
        }
        else if (animal.contains("Ox")) {
            resultsImageSource = R.drawable.ox;
        }
        else if (animal.contains("Snake")) {
            resultsImageSource = R.drawable.snake;
        }
        else if (animal.contains("Rabbit")) {
            resultsImageSource = R.drawable.rabbit;
        }

        return resultsImageSource;

    }

    //////////////////////////////////////////////////////////////////////////////////
    // User interface
    //////////////////////////////////////////////////////////////////////////////////
    public View buildUI() {

        // The frame is final so the share handler can draw it; it overrides onMeasure so its
        // height always equals the width offered by the parent.
        final RelativeLayout resultsFrame = new RelativeLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Keep the frame square
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = width;

                // Both specs are EXACTLY, so with an offered width of 480 px the frame and its
                // children lay out in a 480 by 480 square.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            }
        };

        // The outer RelativeLayout holds the scroll view and the ad banner as siblings so the
        // banner can stay fixed while the content scrolls.
        RelativeLayout scrollPlusAds = new RelativeLayout(this);
        scrollPlusAds.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollPlusAds.setBackgroundResource(R.drawable.bg_test);

        ScrollView mainScroll = new ScrollView(this);
        RelativeLayout.LayoutParams scrollLayout = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 2222 is the id given to the AdView further down; placing the scroll view above it keeps
        // content from sliding under the banner.
        scrollLayout.addRule(RelativeLayout.ABOVE, 2222); // AdView ID
        mainScroll.setLayoutParams(scrollLayout);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titleText = new TextView(this);
        titleText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleText.setText(getString(R.string.results_title));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(titleText);

        LinearLayout shareButtonsLayout = new LinearLayout(this);
        shareButtonsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        shareButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button shareButton = new Button(this);
        // A weight of 1 lets the share and rate buttons split the spare width, while the suggest
        // button has no weight and keeps its wrapped size.
        shareButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        shareButton.setText(getText(R.string.share_results));
        shareButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sharethis_32, 0, 0);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetLog.getLogger().logInfo(CheckPoint.FREQ_RESULTS_SHARE);

                // The bitmap takes the frame's current laid-out size; a click can only happen once
                // the screen has been laid out, so the size is already set.
                Bitmap b = Bitmap.createBitmap(resultsFrame.getWidth(),
                        resultsFrame.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                // Drawing the frame into the canvas captures the card and its children only,
                // without the buttons and the ad.
                resultsFrame.draw(c);

                // The file name is fixed in the external storage root, so each share overwrites
                // the previous image.
                File f = new File(Environment.getExternalStorageDirectory(), "tmp_results.jpg");
                // try-with-resources closes the stream even when writing fails; 90 is the JPEG
                // quality on the 0 to 100 scale.
                try (FileOutputStream s = new FileOutputStream(f)) {
                    b.compress(Bitmap.CompressFormat.JPEG, 90, s);
                    s.flush();
                }
                catch (IOException e) {
                    // A card that could not be written is not shared.
                    return;
                }

                // The file Uri goes in EXTRA_STREAM so the receiving app can read the image
                // written above.
                Uri u = Uri.fromFile(f);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/jpeg");
                i.putExtra(Intent.EXTRA_STREAM, u);
                startActivity(Intent.createChooser(i, getText(R.string.share_results_using) + ": "));

            }
        });
        shareButtonsLayout.addView(shareButton);

        Button suggestButton = new Button(this);
        suggestButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        suggestButton.setText(getText(R.string.suggest_test));
        suggestButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_arrow_32, 0, 0);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetLog.getLogger().logInfo(CheckPoint.FREQ_RESULTS_SUGGEST);

                // The suggestion is shared as plain text made from localized labels and install
                // links.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,
                    getText(R.string.try_out_test) +
                    ": \n\nmarket://details?id=net.ralbevio.hearingtest\n\n" +
                    getText(R.string.app_website) +
                    ": https://market.android.com/details?id=net.ralbevio.hearingtest\n");
                startActivity(Intent.createChooser(i, getText(R.string.suggest_using)));

            }
        });
        shareButtonsLayout.addView(suggestButton);

        Button rateButton = new Button(this);
        rateButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        rateButton.setText(getText(R.string.rate_app));
        rateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_gold_32, 0, 0);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetLog.getLogger().logInfo(CheckPoint.FREQ_RESULTS_RATE);

                // The market scheme opens the app's store page directly instead of going through a
                // chooser.
                Uri marketUri = Uri.parse("market://details?id=net.ralbevio.hearingtest");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                startActivity(marketIntent);

            }
        });
        // The rate button is only added with at most one false detection, the same threshold at
        // which formatHtmlSummary shows the full summary instead of the false-detection message.
        if (bin.getNumFalseDetections() <= 1) {
            shareButtonsLayout.addView(rateButton);
        }

        mainLayout.addView(shareButtonsLayout);

        // MATCH_PARENT is only a starting value; the onMeasure override makes the height equal to
        // the width.
        resultsFrame.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The white background makes the black text readable on screen and in the shared JPEG,
        // which has no transparency.
        resultsFrame.setBackgroundColor(Color.WHITE);

        ImageView resultImage = new ImageView(this);
        RelativeLayout.LayoutParams resultImageLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        resultImageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        resultImageLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        resultImage.setLayoutParams(resultImageLayout);
        // The picture is chosen by matching the results' animal name in chooseResultsImageSource.
        resultImage.setImageResource(chooseResultsImageSource());
        // setAlpha takes 0 to 255, so 127 is about half opacity; the picture sits behind the
        // summary text in the top corners.
        resultImage.setAlpha(127);
        resultsFrame.addView(resultImage);

        TextView resultsText = new TextView(this);
        RelativeLayout.LayoutParams resultTextLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        resultTextLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        resultTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        resultsText.setLayoutParams(resultTextLayout);
        resultsText.setTextColor(Color.BLACK);
        resultsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        // Html.fromHtml turns the tags built by formatHtmlSummary into bold and line-break spans.
        resultsText.setText(Html.fromHtml(bin.formatHtmlSummary(this)));
        resultsFrame.addView(resultsText);

        // The four corners of the card hold the picture at top right, the text at top left, the QR
        // image at bottom left and the app icon at bottom right.
        ImageView qrCode = new ImageView(this);
        RelativeLayout.LayoutParams qrLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        qrLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        qrLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrCode.setLayoutParams(qrLayout);
        qrCode.setImageResource(R.drawable.qr);
        resultsFrame.addView(qrCode);

        ImageView appIcon = new ImageView(this);
        RelativeLayout.LayoutParams appIconLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        appIconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appIconLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        appIcon.setLayoutParams(appIconLayout);
        // The id 1111 lets the tag below anchor to the icon; it is distinct from the ad's 2222.
        appIcon.setId(1111);
        appIcon.setImageResource(R.drawable.app_icon_whitebg);
        resultsFrame.addView(appIcon);

        TextView epZTag = new TextView(this);
        RelativeLayout.LayoutParams epZTagLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The tag sits left of the icon with its bottom aligned to the icon's bottom, and its text
        // is right-justified against it.
        epZTagLayout.addRule(RelativeLayout.LEFT_OF, 1111); // App icon
        epZTagLayout.addRule(RelativeLayout.ALIGN_BOTTOM, 1111);
        epZTag.setLayoutParams(epZTagLayout);
        epZTag.setTextColor(Color.BLACK);
        epZTag.setGravity(Gravity.RIGHT);
        epZTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        epZTag.setText(
                Html.fromHtml("<B>" + getText(R.string.app_name_lang) + "</B><BR>" +
                              "Sample Studio<BR>" +
                              getText(R.string.android_market)));
        resultsFrame.addView(epZTag);

        mainLayout.addView(resultsFrame);

        TextView tryAgain = new TextView(this);
        tryAgain.setText(getText(R.string.try_with_one_ear));
        tryAgain.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(tryAgain);

        LinearLayout infoButtonsLayout = new LinearLayout(this);
        infoButtonsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        infoButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button resultDetailsButton = new Button(this);
        resultDetailsButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        resultDetailsButton.setText(getText(R.string.result_details));
        resultDetailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetLog.getLogger().logInfo(CheckPoint.FREQ_RESULTS_DETAILS);

                AlertDialog.Builder alertbox = new AlertDialog.Builder(Results.this);
                // The dialog text comes from formatDetailsDisplay, which fills in the localized
                // labels.
                alertbox.setMessage(bin.formatDetailsDisplay(Results.this));
                // A null listener on the neutral button means a press just closes the dialog.
                alertbox.setNeutralButton(getText(R.string.done), null);
                alertbox.setCancelable(true);
                alertbox.show();
            }
        });
        infoButtonsLayout.addView(resultDetailsButton);

        Button testDetailsButton = new Button(this);
        testDetailsButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        testDetailsButton.setText(getText(R.string.test_details));
        testDetailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetLog.getLogger().logInfo(CheckPoint.FREQ_TEST_DETAILS);

                AlertDialog.Builder alertbox = new AlertDialog.Builder(Results.this);
                alertbox.setMessage(getText(R.string.test_details_text));
                alertbox.setNeutralButton(getText(R.string.done), null);
                alertbox.setCancelable(true);
                alertbox.show();
            }
        });
        infoButtonsLayout.addView(testDetailsButton);

        mainLayout.addView(infoButtonsLayout);

        mainScroll.addView(mainLayout);
        scrollPlusAds.addView(mainScroll);

        // The banner is created with its ad unit string; the id 2222 below is the anchor that the
        // scroll view's ABOVE rule uses.
        AdView ads = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        ads.setId(2222);
        RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The banner is pinned to the bottom of the outer layout, so it stays visible while the
        // content scrolls.
        adLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ads.setLayoutParams(adLayout);
        ads.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The ad listener gets the same id string as the banner.
        ads.setAdListener(new AdEventHandler("YOUR_ADMOB_PUBLISHER_ID"));
        scrollPlusAds.addView(ads);
        AdRequest req = new AdRequest();
        // The request carries the keywords shared from Main.
        req.setKeywords(Main.keywords);
        ads.loadAd(req);

        return scrollPlusAds;

    }


}
