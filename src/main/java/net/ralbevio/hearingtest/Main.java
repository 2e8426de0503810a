/*
 * Main screen of the hearing test app: it sets up network logging for the session, records app,
 * locale and device details, and builds a vertical screen with a title, a ticker line, two test
 * entries, a hidden update button and a banner ad. onCreate builds the keyword set before buildUI,
 * because buildUI hands that set to the ad request, and calls buildUI before appInitServerCom,
 * because the server thread later writes to the tickerText and updateButton fields that buildUI
 * creates. That thread does its network exchange off the UI thread and posts every widget change
 * back through runOnUiThread. A disclaimer is shown on the first onStart of each instance, and
 * onDestroy releases the audio player and ends the log session.
 */
package net.ralbevio.hearingtest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.ralbevio.hearingtest.freqrange.Instructions;
import net.ralbevio.netlog.AdEventHandler;
import net.ralbevio.netlog.DeviceID;
import net.ralbevio.netlog.LoggedActivity;
import net.ralbevio.netlog.NetLog;
import net.ralbevio.netlog.session.CheckPoint;
import net.ralbevio.netlog.session.Level;
import net.ralbevio.servercom.AppInit;

/**
 * The main user interface
 */
public class Main extends LoggedActivity  {
    
    // Keywords for ad requests
    public static Set<String> keywords;
    
    // UI elements
    private TextView tickerText;
    /**
     * Created INVISIBLE in buildUI; only the server thread's UI runnable makes it visible, and
     * only when the server reports a version that differs from this build's.
     */
    private Button updateButton;
    
    // Whether the disclaimer has already been shown
    private boolean disclaimerShown;
        
    /**
     * Make a new instance of the Main UI
     * 
     * @param savedInstanceState The final state the Main UI was in, if stopped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up logging
        NetLog.getLogger().setAppContext(getApplicationContext());
        // Only the thread running onCreate, the UI thread, is passed here; the server thread
        // started in appInitServerCom is not registered by this call.
        NetLog.getLogger().setThreadExceptionHandlers(Thread.currentThread());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before content is set, so this has to stay ahead of
        // setContentView(buildUI()) below or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Log application version
        String name = getApplicationContext().getString(R.string.app_name),
               vers = getApplicationContext().getString(R.string.app_version);
        // The clear comes before every record setter and log call in this method, so the app,
        // locale and device values written below come after it.
        NetLog.getLogger().clearSessionRecord();
        NetLog.getRecord().setAppInfo(name, vers);
        
        // Log device information
        Locale locale = Locale.getDefault();
        // getISO3Country and getISO3Language return an empty string when the locale has no country
        // or language, and throw MissingResourceException when no three-letter code exists for
        // one.
        NetLog.getRecord().setLocalizationInfo(
                locale.getISO3Country(), locale.getISO3Language(),
                locale.getVariant());
        NetLog.getRecord().setDeviceInfo(
                Build.MODEL, Build.BRAND, Build.MANUFACTURER,
                Build.DISPLAY, Build.VERSION.RELEASE);
        
        // Log main application start
        NetLog.getLogger().logInfo(CheckPoint.MAIN_START);
        
        // Add keywords for ad requests
        createAdKeywords();

        // Build user interface
        setContentView(buildUI());
        
        // Talk to server and get update info
        appInitServerCom();
        
        // Test audio to make sure it works with this device
        try {
            // Called only for its side effect: an IllegalStateException here marks the device as
            // unable to play audio, and the returned instance is discarded; onDestroy releases it
            // through WavePlayer.releaseInstance.
            WavePlayer.getInstance(); // check device compatibility
        } catch (IllegalStateException e) {
            // Not cancelable, and its single button finishes the activity, so after this failure
            // the user's only way forward is to leave; onCreate still goes on, so onStart will
            // also queue the disclaimer.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.hardware_unavailable))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.okay),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int id) {
                                   Main.this.finish();
                               }
                           });
            try {
                // If show throws IllegalArgumentException, the exception is swallowed and the
                // activity stays open without the warning.
                builder.show();
            }
            catch (IllegalArgumentException showProblem) {
                // dialog could not be shown; ignore
            }
        }
        
        // Set disclaimer state
        disclaimerShown = false;
    }
    
    /**
     * Contact the server in a background thread.  Used to get update info,
     * the ticker text and the log server.
     */
    private void appInitServerCom() {
        
        // Network work runs on a plain thread that is not stored, so nothing joins or interrupts
        // it; every widget change it makes goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AppInit appInit = new AppInit();
                
                // Concatenating with an empty string turns the CharSequence from getText into a
                // String.
                appInit.setAppName("" + getText(R.string.app_name));
                appInit.setAppVersion("" + getText(R.string.app_version));
                try {
                    // The single network exchange; if it throws, the error is added to the record
                    // with the current time and the thread returns, so the log server, time sync,
                    // client info, ticker and both update checks are all skipped.
                    appInit.clientTransact();
                }
                catch (Exception ex) {
                    NetLog.getRecord().add(Level.ERROR, ex,
                            System.currentTimeMillis());
                    return;
                }
                NetLog.getLogger().setServer(appInit.getLogServer());
                
                // Pairs the server's time with the local clock read at nearly the same moment, so
                // the record holds both readings for comparison.
                NetLog.getRecord().setTimeSync(appInit.getServerTime(),
                                               System.currentTimeMillis());
                NetLog.getRecord().setClientInfo(appInit.getIpAddress(),
                                                 DeviceID.getDeviceID(Main.this));
                
                // update the user interface from a runnable in the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The ticker text is parsed as HTML, so markup sent by the server is
                        // rendered rather than shown literally.
                        tickerText.setText(Html.fromHtml(appInit.getTickerText()));
                        // An empty version means no update info and the button stays hidden;
                        // otherwise a plain string comparison decides, so a server value of
                        // "1.2.0" against a local "1.2" counts as different and shows the button.
                        if (appInit.getCurVersion().length() != 0 &&
                            !appInit.getCurVersion().equals("" + getText(R.string.app_version))) {
                            updateButton.setVisibility(View.VISIBLE);
                            updateButton.invalidate();
                        }
                    }
                });
                
                
                // if we're behind, insist that we upgrade first
                if (appInit.isForceUpdate()) {
                    // Logged from the background thread before the dialog is posted.
                    NetLog.getLogger().logInfo(CheckPoint.UPDATE_REQUIRED);
                    // Non-cancelable dialog with a single button, so the user must go to the store
                    // listing to get past it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder alertbox = new AlertDialog.Builder(Main.this);
                                alertbox.setMessage(getString(R.string.update_required));
                                alertbox.setNeutralButton(getString(R.string.update_now),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=net.ralbevio.hearingtest"));
                                                startActivity(intent);                                                
                                                // Finishing after starting the store activity
                                                // removes this screen, so going back from the store
                                                // does not return to the outdated app.
                                                finish();
                                            }
                                          });
                                alertbox.setCancelable(false);
                                alertbox.show();                            
                            } catch (IllegalArgumentException investigate) {
                                // dialog could not be shown; ignore
                                return;
                            }
                        }
                    });
                }                
            }
        }).start();
    }

    /**
     * Create the set of keywords used for ad requests.
     */
    private void createAdKeywords() {
        // Rebuilt on each onCreate into a static field shared by all instances; a TreeSet keeps
        // the words sorted and drops duplicates, so two resources with the same text give one
        // keyword.
        keywords = new TreeSet<String>();
        keywords.add("" + getText(R.string.adword01));
        keywords.add("" + getText(R.string.adword02));
        keywords.add("" + getText(R.string.adword03));
        keywords.add("" + getText(R.string.adword04));
        keywords.add("" + getText(R.string.adword05));
        keywords.add("" + getText(R.string.adword06));
        keywords.add("" + getText(R.string.adword07));
        keywords.add("" + getText(R.string.adword08));
        keywords.add("" + getText(R.string.adword09));
        keywords.add("" + getText(R.string.adword10));
        keywords.add("" + getText(R.string.adword11));
        keywords.add("" + getText(R.string.adword12));
        keywords.add("" + getText(R.string.adword13));
        keywords.add("" + getText(R.string.adword14));
        keywords.add("" + getText(R.string.adword15));
        keywords.add("" + getText(R.string.adword16));
        keywords.add("" + getText(R.string.adword17));
        keywords.add("" + getText(R.string.adword18));
        keywords.add("" + getText(R.string.adword19));
        keywords.add("" + getText(R.string.adword20));
        keywords.add("" + getText(R.string.adword21));
        keywords.add("" + getText(R.string.adword22));
        keywords.add("" + getText(R.string.adword23));
        keywords.add("" + getText(R.string.adword24));
        keywords.add("" + getText(R.string.adword25));
        keywords.add("" + getText(R.string.adword26));
        keywords.add("" + getText(R.string.adword27));
        keywords.add("" + getText(R.string.adword28));
        keywords.add("" + getText(R.string.adword29));
    }

    /**
     * Called as Main UI starts
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // disclaimerShown is reset to false at the end of onCreate; onStart runs after onCreate
        // and again whenever the activity comes back to the foreground, so this flag limits the
        // disclaimer to the first start of each instance.
        if (!disclaimerShown) {
            // The flag is set even if showDisclaimer could not display the dialog, so a failed
            // show is not retried on later starts.
            showDisclaimer();
            disclaimerShown = true;
        }
    }

    /**
     * Called if Main UI is ending
     */
    @Override 
    public void onDestroy() {
        // Releases the shared WavePlayer obtained in onCreate's compatibility check and closes the
        // logging session begun there.
        super.onDestroy();
        
        // Clean up resources
        WavePlayer.releaseInstance();
        
        // Declare session complete
        NetLog.getLogger().endSession();
    }

    /**
     * Displays a disclaimer, and quits if user does not agree.
     */
    public void showDisclaimer() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(getString(R.string.disclaimer));
        // Agreeing only logs the checkpoint; the dialog closes and the main screen stays usable.
        alertbox.setPositiveButton(getString(R.string.agree),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        NetLog.getLogger().logInfo(CheckPoint.TOS_AGREE);                        
                    }
                  });
        // Declining logs the checkpoint first, then finishes the activity.
        alertbox.setNegativeButton(getString(R.string.decline),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        NetLog.getLogger().logInfo(CheckPoint.TOS_DECLINE);
                        finish();
                    }
                  });
        // Not cancelable, so Back or an outside touch cannot dismiss it; the user must choose a
        // button.
        alertbox.setCancelable(false);
        
        try {
            alertbox.show();
        }
        catch (IllegalArgumentException problem) {
            // dialog could not be shown; ignore
        }
        
    }    
    
    /**
     * Creates the entire user interface, and returns it for Android to show.
     */
    public View buildUI() {
        
        // Configure master LinearLayout
        LinearLayout mainLayout = new LinearLayout(this);
        // Children are stacked top to bottom in the order they are added below; the ad is added
        // last so it takes the remaining space.
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundResource(R.drawable.bg_test);

        // Add main title text to master layout
        TextView titleText = new TextView(this);
        titleText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleText.setText(getString(R.string.main_title_text));
        // Sizes use dip units, so text scales with screen density rather than raw pixels.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(titleText);
        
        // Create text area to show ticker tape 
        tickerText = new TextView(this);
        // Starts empty; the server thread fills it once the exchange succeeds, and it stays empty
        // if that fails.
        tickerText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tickerText.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(tickerText);
        
        // Add the frequency range test to the UI
        mainLayout.addView(makeFreqRangeTestItem());
        
        // Add the frequency differentiation test to the UI
        mainLayout.addView(makeFreqDiffTestItem());
        
        // Add note about more tests
        TextView moreTestsText = new TextView(this);
        moreTestsText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        moreTestsText.setText(getString(R.string.more_tests));
        moreTestsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        mainLayout.addView(moreTestsText);
        
        // Create button to go to market page for app updates 
        updateButton = new Button(this);
        updateButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateButton.setGravity(Gravity.CENTER_HORIZONTAL);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.ralbevio.hearingtest"));
                startActivity(intent);
            }
        });
        updateButton.setText(getString(R.string.upgrade));
        // INVISIBLE rather than GONE keeps the button's space reserved, so showing it later does
        // not shift the ad below it.
        updateButton.setVisibility(View.INVISIBLE);
        mainLayout.addView(updateButton);

        // Create ad object and set keywords
        AdView ads = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        // Weight 1 with MATCH_PARENT height lets the ad view take whatever vertical space the
        // other children leave, and the gravity places the banner at the bottom of that area.
        ads.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
                                                          LayoutParams.MATCH_PARENT, 
                                                          1));
        ads.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ads.setAdListener(new AdEventHandler("YOUR_AD_UNIT_ID"));
        mainLayout.addView(ads);
        AdRequest req = new AdRequest();
        // Uses the set built by createAdKeywords, which onCreate runs before buildUI; called
        // before that, keywords would still be null on first launch.
        req.setKeywords(keywords);        
        ads.loadAd(req);
        
        // Return completed master LinearLayout
        return mainLayout;
    }
    
    /**
     * Creates the frequency range test item of the Main UI, and formats it
     * properly.
     * 
     * @return A formatted RelativeLayout object to be inserted into the UI
     */
    public RelativeLayout makeFreqRangeTestItem() {
        // Anonymous subclass that sizes the item to a quarter of its width; the first
        // super.onMeasure call measures the children, and the final call fixes the item's own
        // measured size.
        RelativeLayout layout = new RelativeLayout(this) {
            
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
                int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                
                // Example with a 480 px wide spec: preferred height 120; AT_MOST 800 gives 120,
                // AT_MOST 100 gives 100, EXACTLY 300 gives 300, UNSPECIFIED gives 120.
                int heightPref = widthSpec / 4;
                int heightActual;
                
                switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    heightActual = Math.min(heightPref, heightSpec);
                    break;
                case MeasureSpec.EXACTLY:
                    heightActual = heightSpec;
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    heightActual = heightPref;
                }
                
                // remeasure with proper height
                    
                int widthSpecMod = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);
                int heightSpecMod = MeasureSpec.makeMeasureSpec(heightActual, MeasureSpec.EXACTLY);
                // Only this last measurement's result is kept, with both dimensions forced EXACTLY
                // to the computed width and height.
                super.onMeasure(widthSpecMod, heightSpecMod);
            }
        };
        
        // WRAP_CONTENT height leaves the size to the AT_MOST or UNSPECIFIED branches of onMeasure
        // rather than a fixed height from the parent.
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        TextView text = new TextView(this);
        RelativeLayout.LayoutParams textLayout =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Ids 100 and 200 only need to be unique inside this RelativeLayout, whose rules look up
        // its own children; makeFreqDiffTestItem reuses them in a separate layout without
        // clashing.
        text.setId(100);
        text.setLayoutParams(textLayout);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        text.setText(Html.fromHtml("<B>" + getString(R.string.frequency_range) + "</B>"));
        layout.addView(text);
        
        TextView subtitle = new TextView(this);
        RelativeLayout.LayoutParams subtitleLayout =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subtitleLayout.addRule(RelativeLayout.ALIGN_LEFT, 100);
        subtitleLayout.addRule(RelativeLayout.BELOW, 100);
        // LEFT_OF refers to the button with id 200, which is added later; RelativeLayout resolves
        // rules at layout time, so the order of addView calls does not matter. The rule keeps the
        // subtitle from running under the button.
        subtitleLayout.addRule(RelativeLayout.LEFT_OF, 200);
        subtitle.setLayoutParams(subtitleLayout);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        subtitle.setText(R.string.frequency_range_subtitle);
        layout.addView(subtitle);
        
        Button button = new Button(this);
        RelativeLayout.LayoutParams buttonLayout =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button.setLayoutParams(buttonLayout);
        button.setId(200);
        button.setText(R.string.start_test);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Main.this, Instructions.class);
                // Opens the frequency range instructions screen with request code 0.
                startActivityForResult(myIntent, 0);
            }
        });
        layout.addView(button);
        
        return layout;
    }

    /**
     * Builds the frequency differentiation entry with the same arrangement and ids as
     * makeFreqRangeTestItem, differing in strings, target activity and in onMeasure, which here
     * measures once with the forced specs instead of twice.
     */
    public RelativeLayout makeFreqDiffTestItem() {
        RelativeLayout layout = new RelativeLayout(this) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
                int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                
                int heightPref = widthSpec / 4;
                int heightActual;
                
                switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    heightActual = Math.min(heightPref, heightSpec);
                    break;
                case MeasureSpec.EXACTLY:
                    heightActual = heightSpec;
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    heightActual = heightPref;
                }
                
                // measure with proper height
                
                int widthSpecMod = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);
                int heightSpecMod = MeasureSpec.makeMeasureSpec(heightActual, MeasureSpec.EXACTLY);
                // The width and computed height are both passed EXACTLY, so the item's height
                // follows the same quarter-of-width rule as the range item.
                super.onMeasure(widthSpecMod, heightSpecMod);
            }
        };
        
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        TextView text = new TextView(this);
        RelativeLayout.LayoutParams textLayout =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        text.setLayoutParams(textLayout);
        text.setId(100);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        text.setText(Html.fromHtml("<B>" + getString(R.string.frequency_diff) + "</B>"));
        layout.addView(text);
        
        TextView subtitle = new TextView(this);
        RelativeLayout.LayoutParams subtitleLayout =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subtitleLayout.addRule(RelativeLayout.ALIGN_LEFT, 100);
        subtitleLayout.addRule(RelativeLayout.BELOW, 100);
        subtitleLayout.addRule(RelativeLayout.LEFT_OF, 200);
        subtitle.setLayoutParams(subtitleLayout);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        subtitle.setText(R.string.frequency_diff_subtitle);
        layout.addView(subtitle);
        
        Button button = new Button(this);
        RelativeLayout.LayoutParams buttonLayout =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button.setLayoutParams(buttonLayout);
        button.setId(200);
        button.setText(R.string.start_test);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent =
                    new Intent(Main.this, net.ralbevio.hearingtest.freqdiff.Instructions.class);
                startActivityForResult(myIntent, 0);
            }
        });
        layout.addView(button);
            
        return layout;
    }

}
