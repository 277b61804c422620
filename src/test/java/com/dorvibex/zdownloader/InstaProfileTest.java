/*
 * Robolectric tests for the Instagram profile screen, reached the way a user reaches it: open
 * clicks the profile button on insta_Features and launches the started intent with a "url" extra.
 * They check that the profile picture is picked by matching the id the page's script reports
 * against intercepted image requests, that WebView downloads are saved by MIME type, that bad
 * input and a missing network are refused with toasts, and the private-account, app-button and
 * back behaviour. Saves are read back from the shadow DownloadManager by index, in the order they
 * were enqueued.
 */
package com.dorvibex.zdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import util.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class InstaProfileTest {

    /**
     * A profile link, the only link form accepted; post links are refused in
     * badLinksAndMissingNetworkAreRefused.
     */
    private static final String PROFILE = "https://www.instagram.com/someone/";

    /**
     * Going through the menu click carries the title extra that insta_Features sets; url may be
     * null to open the screen with an empty link field.
     */
    private InstaProfile open(String url) {
        insta_Features features = Robolectric.buildActivity(insta_Features.class).setup().get();
        features.findViewById(R.id.profileBtn).performClick();
        Intent intent = shadowOf(features).getNextStartedActivity();
        assertEquals(InstaProfile.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InstaProfile.class, intent.putExtra("url", url)).setup().get();
    }

    /**
     * A minimal GET for an image sub-resource outside the main frame, used to call
     * shouldInterceptRequest directly.
     */
    private static WebResourceRequest imageRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "image/webp"); }
        };
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * id is the enqueue index; the destination must follow Utils.instagramPath with an Insta_
     * prefix, digits and the given extension, for example .../ZDownloader/Instagram/Insta_42.jpeg.
     */
    private static void assertSaved(Context context, int id, String url, String ext) {
        DownloadManager.Request request = downloads(context).getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().matches(".*/ZDownloader/Instagram/Insta_\\d+\\." + ext));
    }

    @Test
    public void profilePictureIsSavedThroughDownloadManager() {
        InstaProfile activity = open(PROFILE);
        assertEquals(activity.getString(R.string.insta_profile), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(PROFILE, ((EditText) activity.findViewById(R.id.linkEdt)).getText().toString());

        // Download loads the profile page in the hidden WebView and shows the loading dialog.
        activity.findViewById(R.id.downloadBtn).performClick();

        WebView webView = activity.findViewById(R.id.insWebMe);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(PROFILE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        ((InstaProfile.JavascriptBridge) shadowOf(webView).getJavascriptInterface("Android")).onDataReceived("123_456_n");
        // The bridge call above reports the picture id 123_456_n; of the two image requests below,
        // only the one whose URL carries that id is expected to be saved.
        String picture = "https://scontent.cdninstagram.com/v/t51/123_456_n.jpg";
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, imageRequest("https://scontent.cdninstagram.com/v/t51/999_n.jpg"));
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, imageRequest(picture));
        // Lets main-thread work posted from the bridge and the interception run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, downloads(activity).getRequestCount());
        // The .jpg URL is saved with a jpeg extension.
        assertSaved(activity, 0, picture, "jpeg");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webViewDownloadsAreSavedByType() {
        InstaProfile activity = open(null);
        WebView webView = activity.findViewById(R.id.insWebMe);
        // Made visible first so the test can see the downloads hide it again.
        webView.setVisibility(View.VISIBLE);

        // The extension comes from the MIME type argument: image/jpeg gives jpeg and video/mp4
        // gives mp4.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://indown.io/dl/a.jpg", "", "", "image/jpeg", 1);
        shadowOf(webView).getDownloadListener().onDownloadStart("https://indown.io/dl/b.mp4", "", "", "video/mp4", 1);

        assertSaved(activity, 0, "https://indown.io/dl/a.jpg", "jpeg");
        assertSaved(activity, 1, "https://indown.io/dl/b.mp4", "mp4");
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void badLinksAndMissingNetworkAreRefused() {
        InstaProfile activity = open(null);
        EditText linkInput = activity.findViewById(R.id.linkEdt);
        View downloadButton = activity.findViewById(R.id.downloadBtn);

        // Empty input is caught before any check of the URL.
        downloadButton.performClick();
        assertEquals("Please paste url and download!!!!", ShadowToast.getTextOfLatestToast());
        // A foreign host and an Instagram post link both count as invalid, and each one clears the
        // input.
        for (String link : new String[] { "https://www.example.com/someone/", "https://www.instagram.com/p/abc/" }) {
            linkInput.setText(link);
            downloadButton.performClick();
            assertEquals(activity.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
            assertEquals("", linkInput.getText().toString());
        }
        // A null active network makes Utils.isNetworkAvailable return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        linkInput.setText(PROFILE);
        downloadButton.performClick();
        assertEquals("Internet Connection not available!!!!", ShadowToast.getTextOfLatestToast());
        // Nothing is loaded when the network is missing.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.insWebMe)).getLastLoadedUrl());
    }

    @Test
    public void privateAccountAppButtonAndBack() {
        InstaProfile activity = open(null);
        WebView webView = activity.findViewById(R.id.insWebMe);
        // Shows the dialog through the shared LoadingDialog singleton, so the screen's dismissal
        // of that same dialog can be observed.
        LoadingDialog.getInstance().show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((InstaProfile.JavascriptBridge) shadowOf(webView).getJavascriptInterface("Android")).accountIsPrivate();
        // In a real WebView, JavaScript bridge calls arrive off the main thread, so the reaction
        // is checked only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("This account is private!!!!", ShadowToast.getTextOfLatestToast());

        // No Instagram app is installed under Robolectric, so the app button reports it as not
        // found.
        activity.findViewById(R.id.instaBtn).performClick();
        assertEquals(activity.getString(R.string.instagram_not_found), ShadowToast.getTextOfLatestToast());

        webView.setVisibility(View.VISIBLE);
        // While the WebView is visible, back only hides it; once it is hidden, back finishes the
        // screen.
        activity.findViewById(R.id.backBtn).performClick();
        assertEquals(View.GONE, webView.getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
