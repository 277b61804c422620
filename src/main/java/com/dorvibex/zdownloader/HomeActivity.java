/*
 * Serves as the app's home screen. Shared or opened links are routed to a platform-specific screen
 * after a three-second on-screen countdown. A grid of buttons launches feature screens once
 * storage or media read permissions are granted. Launches go through startActivityWithAd, which
 * reads a click counter kept in the AdCounterPrefs preferences file. onResume bumps the same
 * counter and, on each multiple of three, loads an interstitial ad; on a launch that lands on a
 * multiple of three with an ad loaded, the target intent waits in pendingIntent until the ad
 * closes or fails to show.
 */
package com.dorvibex.zdownloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import base.BaseActivity;

import helpers.BillingHelper;
import helpers.ResumeHelper;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the two runtime permissions requested with code 21: media image and video read on API
     * 33 and above, otherwise external storage read and write. Order matters, because
     * onRequestPermissionsResult reads results at index 0 and 1 as read and write.
     */
    private String[] permissions = { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "android.permission.READ_MEDIA_IMAGES"
            : "android.permission.READ_EXTERNAL_STORAGE",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? "android.permission.READ_MEDIA_VIDEO"
                    : "android.permission.WRITE_EXTERNAL_STORAGE" };
    FirebaseAnalytics firebaseAnalytics;
    RelativeLayout fbButton;
    RelativeLayout wsButton;
    RelativeLayout waBusiButton;
    RelativeLayout instaButton;
    RelativeLayout tokButton;
    RelativeLayout tweatButton;
    RelativeLayout galleryButton;
    RelativeLayout vimeoButton;
    RelativeLayout linkedInButton;
    ImageView settingsButton;
    /**
     * Static, so it survives activity recreation within the process. Starting at -1, the check in
     * onResume passes for values -1 through 9, so ResumeHelper.handleResume runs on the first
     * eleven resumes and then stops.
     */
    private static int resumeCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before handleIncomingIntent and initViews, which both look up views in this
        // layout.
        setContentView(R.layout.activity_home);

        // Only on a fresh start: after recreation the saved state is non-null, so a link that
        // arrived with the launching intent is not routed a second time.
        if (savedInstanceState == null) {
            handleIncomingIntent(getIntent(), findViewById(R.id.rootRelativeLayout));
        }
        applyCommonSetup();

        // Initialized the Billing
        billingHelper= BillingHelper.getInstance();
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance are routed without the saved-state check, so
        // each one can start its own countdown.
        handleIncomingIntent(intent, findViewById(R.id.rootRelativeLayout));
    }

    private BillingHelper billingHelper;
    /**
     * Set only by startActivityWithAd when an ad is shown; the ad callbacks start it and then null
     * it, so it launches at most once.
     */
    private Intent pendingIntent;
    /**
     * Filled by the load callback in countClicksAndLoadAd and cleared after a show or a failed
     * load; non-null means an ad is ready for the next qualifying launch.
     */
    private InterstitialAd interstitialAd;
    /**
     * Holds the latest routing countdown so onDestroy can cancel it; a later incoming intent
     * replaces the reference.
     */
    private CountDownTimer countDownTimer;
    String logTag="jarvis";
    /**
     * Picks the target screen by substring checks on the shared text or URI, in this order:
     * facebook, instagram (stories or not), x.com or twitter, linkedin.com. The first match wins,
     * so text containing both facebook and instagram goes to Fbnew. Unmatched links, other actions
     * and non-plain-text shares produce no intent and no countdown.
     */
    private void handleIncomingIntent(Intent intent, View view) {
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();

            Log.d(logTag, "onCreate: ------>intent not null \n" +
                    "action --->"+action+"\n" +
                    "Type -----> "+type);
            Intent nextIntent = null; // Initialize an intent to be used later

            // Check for shared text (ACTION_SEND)
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                // Only plain-text shares are considered; a share typed as an image, for example,
                // falls through with no target.
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    Log.d(logTag, "getSharedData: " + sharedText);

                    if (sharedText != null) {
                        // Determine the next activity based on the content of the shared text
                        if (sharedText.contains("facebook")) {
                            nextIntent= new Intent(this, Fbnew.class);
                        } else if (sharedText.contains("instagram")) {

                            // Any Instagram text containing stories goes to the story screen;
                            // every other Instagram text goes to InstaActivity.
                            if (sharedText.contains("stories")) {
                                nextIntent = new Intent(this, insta_Story.class);
                            } else {
                                nextIntent = new Intent(this, InstaActivity.class);
                            }
                        } else if (sharedText.contains("x.com") || sharedText.contains("twitter")) {
                            // The test is a plain substring check on the whole text, not a parse
                            // of the host.
                            nextIntent= new Intent(this, TwetActivity.class);
                        } else if (sharedText.contains("linkedin.com")) {
                            nextIntent= new Intent(this, LinkedIn.class);
                        }
                        if (nextIntent != null) {
                            // The target receives the full shared text under the url extra, not
                            // only a URL extracted from it.
                            nextIntent.putExtra("url", sharedText);
                        }
                    }
                }
            }
            // Check for a viewed URI (ACTION_VIEW)
            else if (Intent.ACTION_VIEW.equals(action)) {
                // For opened links the URI comes from the intent data rather than extras; the same
                // keyword order applies.
                Uri sharedUri = intent.getData();
                Log.d(logTag, "getSharedData (ACTION_VIEW): " + sharedUri);

                if (sharedUri != null) {
                    // Determine the next activity based on the content of the sharedUri
                    String url = sharedUri.toString();

                    if (url.contains("facebook")) {
                        nextIntent=new Intent(this, Fbnew.class);
                    } else if (url.contains("instagram")) {

                        if(url.contains("stories")){
                            nextIntent=new Intent(this, insta_Story.class);
                        }
                        else {
                            nextIntent=new Intent(this, InstaActivity.class);
                        }
                    } else if (url.contains("x.com") || url.contains("twitter")) {
                        nextIntent=new Intent(this, TwetActivity.class);
                    } else if (url.contains("linkedin.com")) {
                        nextIntent=new Intent(this, LinkedIn.class);
                    }
                    if (nextIntent != null) {
                        // Here the extra is the URI string itself.
                        nextIntent.putExtra("url", url);
                    }
                }
            }
            // Start the next activity if an intent was set
            if (nextIntent != null) {
                Snackbar snackbar=Snackbar.make(view,"Starting activity in ", Snackbar.LENGTH_INDEFINITE);
                // Copied to an effectively final local so the timer's anonymous class can capture
                // it.
                Intent finalNextIntent = nextIntent;
                View snackbarLayout= snackbar.getView();
                TextView textView=snackbarLayout.findViewById(R.id.snackbar_text);
                FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)snackbarLayout.getLayoutParams();
                // Centers the snackbar vertically within its parent frame instead of its default
                // placement.
                layoutParams.gravity=Gravity.CENTER_VERTICAL;
                snackbarLayout.setLayoutParams(layoutParams);
                countDownTimer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Truncating division means the shown number can read one below the time
                        // left, e.g. 2998 ms displays 2.
                        int secondsRemaining = (int) (millisUntilFinished / 1000);
                        textView.setText("Starting activity in " + secondsRemaining + " seconds");
                    }

                    @Override
                    public void onFinish() {
                        // Routed launches also go through the ad counter, so a shared link can
                        // bring up an interstitial before its screen opens.
                        startActivityWithAd(finalNextIntent);
                        snackbar.dismiss(); // Dismiss the Snackbar when the timer finishes
                    }
                }.start();
                // LENGTH_INDEFINITE keeps it visible until the timer's onFinish dismisses it.
                snackbar.show();
            }
        } else {
            Toast.makeText(this, "Intent Null", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * True during the two-second window after a first back press; onBackPressed and resetExitFlag
     * are its only writers.
     */
    boolean exitPending = false;

    /**
     * Posted by onBackPressed to close the double-back window after 2000 ms.
     */
    private void resetExitFlag() {
        exitPending = false;
    }

    /**
     * Adds one to the same ClickCounter that startActivityWithAd uses and starts an asynchronous
     * ad load only when the new value is a multiple of three. For example, a stored 5 becomes 6
     * and a load begins; a stored 6 becomes 7 and nothing loads. Because resumes and launches
     * share the counter, their combined count decides which launch can show the ad.
     */
    private void countClicksAndLoadAd() {
        SharedPreferences sharedPreferences = getSharedPreferences("AdCounterPrefs", MODE_PRIVATE);
        int clickCount = sharedPreferences.getInt("ClickCounter", 0);
        clickCount++;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ClickCounter", clickCount);
        editor.apply();
        if (clickCount % 3 == 0) {  // Every 3rd click
            // Ad is loaded when the third click is made
            InterstitialAd.load(
                    this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            // Callbacks are registered right away so they are in place whenever a
                            // later launch calls show.
                            interstitialAd = ad;
                            showPendingAd();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // With no ad held, startActivityWithAd falls back to a direct launch.
                            interstitialAd = null;
                        }
                    });
        }
    }


    /**
     * Each home button gets this activity as its click listener; onClick tells them apart by view
     * id.
     */
    void initViews() {
        firebaseAnalytics= FirebaseAnalytics.getInstance(this);
        wsButton=findViewById(R.id.wsBtn);
        wsButton.setOnClickListener(this);
        waBusiButton=findViewById(R.id.waBusiBtn);
        waBusiButton.setOnClickListener(this);
        instaButton=findViewById(R.id.insBtn);
        instaButton.setOnClickListener(this);
        tokButton=findViewById(R.id.tokBtn);
        tokButton.setOnClickListener(this);
        linkedInButton=findViewById(R.id.linkedIn);
        linkedInButton.setOnClickListener(this);
        fbButton=findViewById(R.id.fbBtn);
        fbButton.setOnClickListener(this);
        galleryButton=findViewById(R.id.galBtn);
        galleryButton.setOnClickListener(this);
        tweatButton=findViewById(R.id.tweatBtn);
        tweatButton.setOnClickListener(this);
        vimeoButton=findViewById(R.id.vimeoBtn);
        vimeoButton.setOnClickListener(this);
        settingsButton=findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
    }
    /**
     * Returns true only when every entry in permissions is granted. On API 33 and above it
     * rewrites the field to the two media-read permissions on each call, so the array later passed
     * to requestPermissions matches what was checked.
     */
    public boolean hasStoragePermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            permissions= new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
        }
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) !=
                        PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Every button except gallery and settings goes through startActivityWithAd; those two
        // start directly and never count toward ads. A failed check asks for the permissions with
        // request code 21, and the tapped screen is not opened after a grant, so the user must tap
        // again.
        switch (v.getId()) {
            case R.id.wsBtn:
                if(hasStoragePermissions()){
                    intent = new Intent(this, WAppActivity.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.galBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, MyGalleryActivity.class);
                    startActivity(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.waBusiBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, WABusiActivity.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.insBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, insta_Features.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.tokBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, TikActivity.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.linkedIn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, LinkedIn.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.tweatBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, TwetActivity.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.fbBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, Fbnew.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.vimeoBtn:
                if(hasStoragePermissions()) {
                    intent = new Intent(this, VimeoActivity.class);
                    startActivityWithAd(intent);
                }
                else {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
            case R.id.settings:
                if(hasStoragePermissions()) {
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                }else{
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions, 21);
                }
                break;
        }
    }

    /**
     * Called from onAdLoaded, before the ad is shown. Both the dismiss and the failure paths start
     * the waiting intent and clear it, so the user reaches the chosen screen whether or not the ad
     * displays.
     */
    private void showPendingAd() {
        // Launch the pending activity once the ad closes or fails to show
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public  void  onAdDismissedFullScreenContent () {
                // Called when ad is dismissed.
                // Launch the activity after the ad is closed
                if(pendingIntent != null) {
                    HomeActivity.this.startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }
            @Override
            public  void  onAdFailedToShowFullScreenContent ( AdError adError) {
                // Called when ad fails to show.
                // If ad fails to show, start the activity anyway

                if(pendingIntent != null) {
                    HomeActivity.this.startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }

            @Override
            public  void  onAdShowedFullScreenContent () {
                // Reports each displayed ad to the billing helper, passing this activity.
                billingHelper.onAdShown(HomeActivity.this);
            }

        });
    }

    /**
     * Increments ClickCounter and, when the new value is a multiple of three and an ad is ready,
     * stores the intent and shows the ad instead of launching. For example, stored 2 becomes 3:
     * with an ad loaded the ad shows and the screen opens from its callback; with none the screen
     * opens at once. The new value is written in both branches.
     */
    public void startActivityWithAd(Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences("AdCounterPrefs", MODE_PRIVATE);
        int clickCount = sharedPreferences.getInt("ClickCounter", 0);
        clickCount++;

        if (clickCount % 3 == 0 && interstitialAd != null) {
            // If it's the 3rd, 6th, 9th... click, show the pending ad before launching the new activity
            pendingIntent = intent;  // Store the intent for later
            interstitialAd.show(this);  // Show the ad
            // Dropped after one show so the same ad object is never shown twice; a new one loads
            // only on a later resume that hits a multiple of three.
            interstitialAd = null;
        } else {
            // Otherwise, just launch the intent directly
            startActivity(intent);
        }

        // Update the click count
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ClickCounter", clickCount);
        editor.apply();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is checked only on API 30 and above, where all-files access is queried; a
        // denial shows a toast and nothing else.
        if (requestCode == 2000)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //Android is 11 (R) or above
                if (Environment.isExternalStorageManager()) {
                    //Manage External Storage Permissions Granted
                } else {
                    Toast.makeText(this, "Please Allow The Permission Other Wise You can not use this app", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The first press sets the flag and shows a hint; a second press within 2000 ms exits
        // through the default handler.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // The no-argument Handler binds to the calling thread's looper, here the main thread.
            new Handler().postDelayed(this::resetExitFlag, 2000);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean readExternalFile = false, writeExternalFile=false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the first two results as the read and write grants, in the order of the
        // permissions array; either one denied shows the warning toast.
        if (requestCode == 21 && grantResults.length > 0) {
            readExternalFile = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            writeExternalFile = grantResults[1] == PackageManager.PERMISSION_GRANTED;

            if (!readExternalFile || !writeExternalFile) {
                Toast.makeText(HomeActivity.this, "Please Allow The Permission Other Wise You can not use this app", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation keeps the countdown: the recreated screen does not handle the intent again
        if (countDownTimer != null && !isChangingConfigurations()) {
            countDownTimer.cancel();
        }
    }
    @Override
    protected  void  onRestart ()  {
        super.onRestart();
        // Runs only when the activity returns from being stopped, not on first start, so billing
        // state is refreshed on each return.
        billingHelper.refresh();
    }
    @Override
    protected  void  onResume ()  {
        super.onResume();
        // Increment the number of returns to the app
        if (resumeCount < 10) {
            resumeCount++;
            ResumeHelper.handleResume(this);
        }
        // Runs on every resume including the first, so opening the screen itself counts as one
        // step of the ad counter.
        countClicksAndLoadAd();
    }
}
