/*
 * Robolectric tests for the LinkedIn screen, with a local HTTP server that answers the
 * document-manifest fetches so JsonDownloader runs over real sockets. They check that a document
 * manifest leads to its page list and one save per page, that feed images and videos seen by
 * onLoadResource are each saved once by type, that failed or unrecognised manifests end in the
 * failure toast with the dialog gone, and the input, network and app-button checks. Background
 * fetches answer through the main looper, so waitFor polls while idling it.
 */
package com.dorvibex.zdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkedInTest {

    private static final String POST = "https://www.linkedin.com/posts/someone_activity-1";
    /**
     * The exact text of the failure toast, which waitFor compares against.
     */
    private static final String FAILED = "Faild To Download\nPLease report this issue to the developer";

    /**
     * A fresh server for each test; base is its root URL, used to build the manifest links.
     */
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Of the two resolutions only /pages is served, and /small has no context and answers 404,
        // so a passing document test shows the pages came from the /pages entry.
        serve("/feedshare-document-master-manifest/doc", "{\"perResolutions\":[{\"imageManifestUrl\":\"" + base + "/small\"},"
                + "{\"imageManifestUrl\":\"" + base + "/pages\"}]}");
        serve("/pages", "{\"pages\":[\"https://media.licdn.com/p1.jpg\",\"https://media.licdn.com/p2.jpg\"]}");
        // A manifest with neither a resolution list nor a page list, used for the failure path.
        serve("/feedshare-document-master-manifest/other", "{\"title\":\"neither\"}");
        server.start();
    }

    /**
     * The declared length is the UTF-8 byte count, and closing the body stream completes the
     * exchange.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
     * that callbacks posted by the background fetch can run; fails if the condition still does not
     * hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void assertSaved(Context context, int id, String url, String ext) {
        DownloadManager.Request request = downloads(context).getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().matches(".*/ZDownloader/LinkedIn/LinkedIn_\\d+\\." + ext));
    }

    /**
     * url may be null, which opens the screen with an empty link field.
     */
    private LinkedIn open(String url) {
        return Robolectric.buildActivity(LinkedIn.class, new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void documentPagesAreSavedThroughDownloadManager() throws Exception {
        LinkedIn activity = open(POST);
        WebView webView = activity.findViewById(R.id.LinkedinWebview);
        EditText linkInput = activity.findViewById(R.id.linkEdt);
        assertEquals(POST, linkInput.getText().toString());

        // Download loads the post in a visible WebView, clears the field and shows the loading
        // dialog.
        activity.findViewById(R.id.downloadBtn).performClick();

        assertEquals(POST, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("", linkInput.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Simulates the page loading a document manifest, which the URL path marks as such; the
        // screen fetches it from the local server.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, base + "/feedshare-document-master-manifest/doc");
        // Both pages are enqueued in manifest order, and the dialog is closed afterwards.
        waitFor(() -> downloads(activity).getRequestCount() == 2);
        assertSaved(activity, 0, "https://media.licdn.com/p1.jpg", "jpg");
        assertSaved(activity, 1, "https://media.licdn.com/p2.jpg", "jpg");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imagesAndVideosAreSavedOnce() {
        LinkedIn activity = open(null);
        WebView webView = activity.findViewById(R.id.LinkedinWebview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String image = "https://media.licdn.com/dms/image/feedshare-shrink_800/1.jpg";
        String video = "https://dms.licdn.com/playlist/vid/1/mp4-720p";

        // Made visible so the test can see the saves hide it again.
        webView.setVisibility(View.VISIBLE);
        // The same feed image seen twice is saved once, and the profile photo and the captions
        // resource are ignored, which leaves two requests.
        for (String url : new String[] { image, image, "https://media.licdn.com/dms/image/v2/profile-displayphoto-shrink_100/2.jpg",
                video, "https://dms.licdn.com/playlist/vid/1/captions" }) {
            client.onLoadResource(webView, url);
        }

        assertEquals(2, downloads(activity).getRequestCount());
        assertSaved(activity, 0, image, "jpg");
        // The video URL has no extension but is saved as mp4.
        assertSaved(activity, 1, video, "mp4");
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void failedFetchesAndUnknownManifestsShowToast() throws Exception {
        LinkedIn activity = open(null);
        WebView webView = activity.findViewById(R.id.LinkedinWebview);

        for (String manifest : new String[] { "/feedshare-document-master-manifest/missing", "/feedshare-document-master-manifest/other" }) {
            // Cleared first so the wait cannot pass on the previous round's toast.
            ShadowToast.reset();
            // The missing path has no server context and answers 404, which reaches onFailed; the
            // other path parses but has no known key.
            shadowOf(webView).getWebViewClient().onLoadResource(webView, base + manifest);
            waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Neither manifest enqueues anything.
        assertEquals(0, downloads(activity).getRequestCount());
    }

    @Test
    public void badLinksMissingNetworkAndAppButton() {
        LinkedIn activity = open(null);
        EditText linkInput = activity.findViewById(R.id.linkEdt);
        WebView webView = activity.findViewById(R.id.LinkedinWebview);

        // An empty field and a non-LinkedIn link get the same toast.
        for (String link : new String[] { "", "https://www.instagram.com/p/abc/" }) {
            linkInput.setText(link);
            activity.findViewById(R.id.downloadBtn).performClick();
            assertEquals("Please paste Valid url and download!!!!", ShadowToast.getTextOfLatestToast());
        }
        // With no active network, the check fails before anything is loaded.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        linkInput.setText(POST);
        activity.findViewById(R.id.downloadBtn).performClick();
        assertEquals("Internet Connection not available!!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // With no app to open the link, the test expects the instagram_not_found string here as
        // well.
        activity.findViewById(R.id.linkedInBtn).performClick();
        assertEquals(activity.getString(R.string.instagram_not_found), ShadowToast.getTextOfLatestToast());
    }
}
