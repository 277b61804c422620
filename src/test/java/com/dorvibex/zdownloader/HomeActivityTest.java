/*
 * Robolectric tests that drive HomeActivity through the app's manifest, layout and preferences and
 * check which screen each path starts: the launcher start, the home buttons, the click counter
 * that brings up an interstitial ad, the runtime media-permission request, shared and viewed links
 * routed after a countdown, and the double-back exit. Each test launches a fresh activity through
 * launch or an ActivityController, then reads started intents off the shadow activity with
 * startedScreen. Because startedScreen consumes them one at a time, the order of the checks
 * matters.
 */
package com.dorvibex.zdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Parallel to SCREENS: clicking BUTTONS[i] must start SCREENS[i], so both arrays need the same
     * length and order, ten entries each.
     */
    private static final int[] BUTTONS = { R.id.wsBtn, R.id.waBusiBtn, R.id.insBtn, R.id.tokBtn, R.id.linkedIn,
            R.id.tweatBtn, R.id.fbBtn, R.id.vimeoBtn, R.id.galBtn, R.id.settings };
    private static final Class<?>[] SCREENS = { WAppActivity.class, WABusiActivity.class, insta_Features.class,
            TikActivity.class, LinkedIn.class, TwetActivity.class, Fbnew.class, VimeoActivity.class,
            MyGalleryActivity.class, SettingsActivity.class };

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the activity's startup work, including its
     * resume-time counting, has run before the test looks at it.
     */
    private HomeActivity launch(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /**
     * Grants both media-read permissions up front, so button clicks go straight to their screens
     * instead of raising the permission request seen in
     * withoutPermissionButtonsAskAndRefusalShowsToast.
     */
    private void grantStoragePermissions() {
        shadowOf(application).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
    }

    /**
     * Pops the next recorded start from the shadow queue and maps it to its class, or null when
     * nothing was started; since it consumes the intent, a second call checks that no further
     * start followed.
     */
    private static Class<?> startedScreen(HomeActivity activity) throws ClassNotFoundException {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : Class.forName(started.getComponent().getClassName());
    }

    /**
     * Resolves the launcher intent from the manifest, so the test fails if the launcher entry
     * points anywhere but HomeActivity; setup alone must start no screen.
     */
    @Test
    public void startOpensHomeScreenFromLauncher() throws Exception {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());

        HomeActivity activity = launch(launcher);

        for (int id : BUTTONS) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        assertNull(startedScreen(activity));
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        grantStoragePermissions();
        HomeActivity activity = launch(null);

        // Each click's start is consumed before the next click, so an extra start from one button
        // would land in the following comparison and fail it.
        for (int i = 0; i < BUTTONS.length; i++) {
            activity.findViewById(BUTTONS[i]).performClick();
            assertEquals(SCREENS[i], startedScreen(activity));
        }
    }

    @Test
    public void thirdStartShowsTheAdThenOpensTheScreen() throws Exception {
        grantStoragePermissions();
        // The resume is the third count: the ad loads; the button's start is then the sixth
        application.getSharedPreferences("AdCounterPrefs", Context.MODE_PRIVATE).edit().putInt("ClickCounter", 2).commit();
        HomeActivity activity = launch(null);
        // Written after launch so the click reads 5 whatever setup left stored; commit() writes
        // synchronously, so the click sees it.
        application.getSharedPreferences("AdCounterPrefs", Context.MODE_PRIVATE).edit().putInt("ClickCounter", 5).commit();

        activity.findViewById(R.id.fbBtn).performClick();

        // InterstitialAd.load calls onAdLoaded at once and show() reports the ad shown and then
        // dismissed straight away, so the screen start that follows the ad is already queued when
        // the click returns.
        assertEquals(Fbnew.class, startedScreen(activity));
        // A second poll finds nothing, so the ad path starts the screen only once.
        assertNull(startedScreen(activity));
        // The click alone raised the stored count from 5 to 6.
        assertEquals(6, application.getSharedPreferences("AdCounterPrefs", Context.MODE_PRIVATE).getInt("ClickCounter", 0));
    }

    @Test
    public void withoutPermissionButtonsAskAndRefusalShowsToast() throws Exception {
        HomeActivity activity = launch(null);

        // No permissions are granted in this test, so the Instagram button must ask for them
        // first.
        activity.findViewById(R.id.insBtn).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The denial below is fed back with this same request code, 21.
        assertEquals(21, request.requestCode);
        // Robolectric records the permission request as a started activity with this action;
        // popping it here lets the next check show that no screen opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(startedScreen(activity));
        // With both permissions denied, the callback must show the toast below rather than open a
        // screen.
        activity.onRequestPermissionsResult(21, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals("Please Allow The Permission Other Wise You can not use this app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedLinkStartsItsScreenAfterCountdown() throws Exception {
        String link = "https://www.instagram.com/stories/someone/123/";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        List<ResolveInfo> receivers = application.getPackageManager().queryIntentActivities(share, 0);
        // The manifest must list HomeActivity first among the receivers of plain-text shares.
        assertEquals(HomeActivity.class.getName(), receivers.get(0).activityInfo.name);

        HomeActivity activity = launch(share);
        // Runs the work the activity posted during setup, which puts up the countdown snackbar.
        shadowOf(Looper.getMainLooper()).idle();

        TextView snackbarText = activity.findViewById(R.id.snackbar_text);
        // Only a single-digit countdown is required, not a particular starting value.
        assertTrue(snackbarText.getText().toString().matches("Starting activity in \\d seconds"));
        assertNull(startedScreen(activity));
        // Advancing the paused main looper's clock by three seconds lets the countdown finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(insta_Story.class.getName(), started.getComponent().getClassName());
        // The shared text is passed on unchanged as the "url" extra.
        assertEquals(link, started.getStringExtra("url"));
    }

    @Test
    public void viewedLinksRouteBySite() throws Exception {
        // Parallel to screens; the last link belongs to no supported site and must start nothing,
        // so its entry there is null.
        String[] links = { "https://www.facebook.com/watch/1", "https://www.instagram.com/p/abc/",
                "https://x.com/someone/status/1", "https://www.linkedin.com/posts/abc", "https://www.example.com/video" };
        Class<?>[] screens = { Fbnew.class, InstaActivity.class, TwetActivity.class, LinkedIn.class, null };
        // A single activity receives every link through onNewIntent, so routing must also work for
        // links that arrive after launch.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();

        for (int i = 0; i < links.length; i++) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(links[i]));
            if (screens[i] != null) {
                // Only links with a target screen are checked against the manifest's view filters;
                // the unsupported host need not resolve to HomeActivity.
                ResolveInfo receiver = application.getPackageManager().resolveActivity(view, 0);
                assertEquals(HomeActivity.class.getName(), receiver.activityInfo.name);
            }
            controller.newIntent(view);
            // Each link gets the same three-second wait as the shared-link countdown before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The link serves as the failure message to name the site that routed wrongly; for the
            // unsupported link, null means nothing started.
            assertEquals(links[i], screens[i], startedScreen(controller.get()));
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        HomeActivity activity = launch(null);

        // The first press only warns.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms passes the two-second window, so the next press counts as a first press again
        // and only warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A press within two seconds of the previous one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
