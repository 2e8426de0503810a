/*
 * Shows the outcome of the frequency-difference test as a scrolling screen above a bottom banner
 * ad, and lets the user share the result, suggest the test or rate the app. onCreate first
 * restores the shared TestState singleton from saved bytes if the bundle holds any. It then takes
 * the results object from the singleton and builds the whole view tree in code through buildUI.
 * onSaveInstanceState writes the singleton back under the same bundle key. Inside buildUI, a
 * square white frame holds the summary text, an instrument picture, a QR image and an app tag; the
 * share button turns that frame into a JPEG file and hands it to a chooser.
 */
package net.ralbevio.hearingtest.freqdiff;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Activity whose only state is the results object read from TestState in onCreate; every result
 * shown on screen is built from that object.
 */
public class Results
extends LoggedActivity
{
    /**
     * Set once in onCreate after any saved state is decoded; buildUI and the details dialog read
     * it, so buildUI must not run before that assignment.
     */
    private ResultsContextualized contextualResults;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Logged on every creation, recreations included.
        NetLog.getLogger().logInfo(CheckPoint.DIFF_RESULTS_START);
        // Portrait is locked and the title bar is dropped before setContentView below, since
        // Android requires window features to be requested before content is set.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The singleton can be empty when the activity is recreated, so the state written in
        // onSaveInstanceState is decoded back first.
        if (savedInstanceState != null)
        {
            byte buf[] = savedInstanceState.getByteArray(TestState.TEST_STATE_KEY);
            if (buf != null)
                TestState.getSingleton().decodeState(buf);
        }
        // Read only after the decode above, so a restored activity shows the saved results rather
        // than whatever the singleton held.
        contextualResults = TestState.getSingleton().getResults();
        this.setContentView(buildUI());
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the whole singleton, not just the results, under the key onCreate reads back; the
        // byte format is defined by TestState.
        outState.putByteArray(TestState.TEST_STATE_KEY, TestState.getSingleton().encodeState());
    }

    public int getResultImageId()
    {
        // The six English keys are passed as labels to the inherited getInstrument, and the
        // returned label is matched against the same keys. A value that matches none of the first
        // five, including dj itself, falls through to the dj drawable.
        String instrument = contextualResults.getInstrument("guitar", "bass", "keyboard", "drums", "microphone", "dj");
        return instrument.equals("guitar")
            ? R.drawable.guitar
            : instrument.equals("bass")
                ? R.drawable.bass
                : instrument.equals("keyboard")
                    ? R.drawable.keyboard
                    : instrument.equals("drums")
                        ? R.drawable.drums
                        : instrument.equals("microphone")
                            ? R.drawable.mic
                            : instrument.equals("dj")
                                ? R.drawable.dj
                                : R.drawable.dj;
    }

    /**
     * Builds the tree from the root down and returns the root. The root RelativeLayout holds a
     * ScrollView and, pinned to its bottom, the ad banner. The ScrollView holds a vertical column
     * of title, share row, square result frame, hint text and info row.
     */
    public View buildUI()
    {
        // set up layouts and widgets
        RelativeLayout resultsFrame = new RelativeLayout(this)
        {
            // Forces the frame square by reusing the offered width as an exact height; in a 720 px
            // wide column the frame measures 720 x 720 whatever height the parent offered. That
            // size is also what the share handler captures.
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // keep aspect ratio of 1:1
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = width;
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        RelativeLayout scrollPlusAds = new RelativeLayout(this);
        scrollPlusAds.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        scrollPlusAds.setBackgroundResource(R.drawable.bg_test);
        ScrollView mainScroll = new ScrollView(this);
        RelativeLayout.LayoutParams scrollLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the scroll area above the view with id 2222, which is the ad banner given that id
        // further down; RelativeLayout resolves the id when it lays out, so setting the id later
        // is fine.
        scrollLayout.addRule(RelativeLayout.ABOVE, 2222);
        mainScroll.setLayoutParams(scrollLayout);
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleText = new TextView(this);
        titleText.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        titleText.setText( getString(R.string.results_title) );
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(titleText);
        LinearLayout shareButtonsLayout = new LinearLayout(this);
        shareButtonsLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        shareButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button shareButton = new Button(this);
        // Share and rate take weight 1 and split the width left over after the suggest button
        // takes its wrap width; when rate is left out, share takes all of it.
        shareButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f) );
        shareButton.setText( getText(R.string.share_results) );
        shareButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sharethis_32, 0, 0);
        shareButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    NetLog.getLogger().logInfo(CheckPoint.DIFF_RESULTS_SHARE);
                    // Captures the frame at its current laid-out size, so the image matches what
                    // is on screen; at 720 x 720 and 4 bytes per ARGB_8888 pixel the bitmap holds
                    // about 2 MB.
                    Bitmap bitmap = Bitmap.createBitmap(resultsFrame.getWidth(), resultsFrame.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    // draw renders the frame and all its children onto the bitmap-backed canvas,
                    // not just the background.
                    resultsFrame.draw(c);
                    // Fixed name in the external storage root, so each share overwrites the image
                    // from the previous one.
                    File picFile = new File(Environment.getExternalStorageDirectory(), "tmp_results.jpg");
                    // try-with-resources closes the stream on both the success path and the
                    // IOException path.
                    try (FileOutputStream fos = new FileOutputStream(picFile))
                    {
                        // Quality 90 on the JPEG scale of 0 to 100.
                        bitmap.compress(CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    }
                    catch (IOException e)
                    {
                        // A card that could not be written is not shared.
                        return;
                    }
                    // The file is passed by URI, so the receiving app reads it after this handler
                    // has returned.
                    Uri picUri = Uri.fromFile(picFile);
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("image/jpeg");
                    it.putExtra(Intent.EXTRA_STREAM, picUri);
                    // The chooser title is the localized label followed by ": ".
                    startActivity(Intent.createChooser(it, getText(R.string.share_results_using) + ": "));
                }
            });
        shareButtonsLayout.addView(shareButton);
        Button suggestButton = new Button(this);
        suggestButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) );
        suggestButton.setText( getText(R.string.suggest_test) );
        suggestButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_arrow_32, 0, 0);
        suggestButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    NetLog.getLogger().logInfo(CheckPoint.DIFF_RESULTS_SUGGEST);
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    // The text carries both the store URI and an https page for the same app id,
                    // so the receiver gets two forms of the link.
                    it.putExtra(Intent.EXTRA_TEXT, getText(R.string.try_out_test2) + ": " +
                            "\n\n" + "market://details?id=net.ralbevio.hearingtest" +
                            "\n\n" + getText(R.string.app_website) + ": https://market.android.com/details?id=net.ralbevio.hearingtest\n");
                    startActivity(Intent.createChooser(it, getText(R.string.suggest_using)));
                }
            });
        shareButtonsLayout.addView(suggestButton);
        Button rateButton = new Button(this);
        rateButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f) );
        rateButton.setText( getText(R.string.rate_app) );
        rateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_gold_32, 0, 0);
        rateButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    NetLog.getLogger().logInfo(CheckPoint.DIFF_RESULTS_RATE);
                    // Opens the store page for this app id through whatever app handles the market
                    // scheme.
                    Uri uri = Uri.parse("market://details?id=net.ralbevio.hearingtest");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            });
        // Rate is offered only under the same limit of at most one false detection that
        // formatHtmlSummary uses to decide between a real summary and the false-detection message.
        if ( contextualResults.getNumFalseDetections() <=1 )
            shareButtonsLayout.addView(rateButton);
        mainLayout.addView(shareButtonsLayout);
        resultsFrame.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT) );
        // The opaque white gives the captured JPEG, which has no alpha channel, a defined colour
        // behind the black text.
        resultsFrame.setBackgroundColor( Color.WHITE );
        ImageView resultImage = new ImageView(this);
        RelativeLayout.LayoutParams resultImageLayout =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        resultImageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        resultImageLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        resultImage.setLayoutParams(resultImageLayout);
        // Alpha 127 of 255 is about half opacity, so summary text overlapping the picture stays
        // readable.
        resultImage.setAlpha(127);
        resultImage.setImageResource(getResultImageId());
        resultsFrame.addView(resultImage);
        TextView resultsText = new TextView(this);
        RelativeLayout.LayoutParams resultTextLayout =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        resultTextLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        resultTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        resultsText.setLayoutParams(resultTextLayout);
        resultsText.setTextColor( Color.BLACK );
        resultsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        // formatHtmlSummary returns markup with B and BR tags, which Html.fromHtml turns into bold
        // spans and line breaks.
        resultsText.setText( Html.fromHtml(contextualResults.formatHtmlSummary(this)) );
        resultsFrame.addView(resultsText);
        ImageView qrCode = new ImageView(this);
        RelativeLayout.LayoutParams qrLayout =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        qrLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        qrLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrCode.setLayoutParams(qrLayout);
        qrCode.setImageResource( R.drawable.qr );
        resultsFrame.addView(qrCode);
        ImageView appIcon = new ImageView(this);
        RelativeLayout.LayoutParams appIconLayout =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        appIconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appIconLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        appIcon.setLayoutParams(appIconLayout);
        // Id 1111 lets the tag text below be placed relative to this icon.
        appIcon.setId(1111);
        appIcon.setImageResource( R.drawable.app_icon_whitebg );
        resultsFrame.addView(appIcon);
        TextView epZTag = new TextView(this);
        RelativeLayout.LayoutParams epZTagLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sits to the left of the icon with bottoms aligned, and is right-justified so its lines
        // end against the icon.
        epZTagLayout.addRule(RelativeLayout.LEFT_OF, 1111);
        epZTagLayout.addRule(RelativeLayout.ALIGN_BOTTOM, 1111);
        epZTag.setLayoutParams(epZTagLayout);
        epZTag.setTextColor(Color.BLACK);
        epZTag.setGravity(Gravity.RIGHT);
        epZTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        epZTag.setText( Html.fromHtml("<B>" + getText(R.string.app_name_lang) + "</B><BR>Sample Studio<BR>" + getText(R.string.android_market)) );
        resultsFrame.addView(epZTag);
        mainLayout.addView(resultsFrame);
        TextView tryAgain = new TextView(this);
        tryAgain.setText(getText(R.string.try_with_one_ear));
        tryAgain.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(tryAgain);
        LinearLayout infoButtonsLayout = new LinearLayout(this);
        infoButtonsLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        infoButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button resultDetailsButton = new Button(this);
        resultDetailsButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f) );
        resultDetailsButton.setText( getText(R.string.result_details) );
        resultDetailsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    NetLog.getLogger().logInfo(CheckPoint.DIFF_RESULTS_DETAILS);
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Results.this);
                    // A null listener on the neutral button just dismisses the dialog; being
                    // cancelable also lets Back close it.
                    alertbox.setNeutralButton(getText(R.string.done), null);
                    alertbox.setCancelable(true);
                    // The message is built on each click from the current results.
                    alertbox.setMessage(contextualResults.formatDetailsDisplay(Results.this));
                    alertbox.show();
                }
            });
        infoButtonsLayout.addView(resultDetailsButton);
        Button testDetailsButton = new Button(this);
        testDetailsButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f) );
        testDetailsButton.setText( getText(R.string.test_details) );
        testDetailsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    NetLog.getLogger().logInfo(CheckPoint.DIFF_TEST_DETAILS);
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Results.this);
                    alertbox.setMessage(getText(R.string.test_details_text2));
                    alertbox.setNeutralButton(getText(R.string.done), null);
                    alertbox.setCancelable(true);
                    alertbox.show();
                }
            });
        infoButtonsLayout.addView(testDetailsButton);
        mainLayout.addView(infoButtonsLayout);
        mainScroll.addView(mainLayout);
        scrollPlusAds.addView(mainScroll);
        // Id 2222 is the one the scroll view's ABOVE rule points at; the same ad unit string is
        // passed to the AdEventHandler listener.
        AdView ads = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        ads.setId(2222);
        RelativeLayout.LayoutParams adLayout =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        adLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ads.setLayoutParams(adLayout);
        ads.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ads.setAdListener( new AdEventHandler("YOUR_AD_UNIT_ID") );
        scrollPlusAds.addView(ads);
        AdRequest ar = new AdRequest();
        // Keywords come from the shared Main.keywords field.
        ar.setKeywords(Main.keywords);
        ads.loadAd(ar);
        // onCreate hands this root to setContentView.
        return scrollPlusAds;
    }
}
