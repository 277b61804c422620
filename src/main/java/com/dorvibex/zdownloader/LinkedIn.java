/*
 * Downloads media from a LinkedIn post link by loading it in a visible WebView and watching the
 * resources it requests. LinkedInWebViewClient.onLoadResource saves image and video URLs directly
 * through saveMedia. It sends document-manifest URLs to downloadFromJson, which goes from a
 * resolution list to a page list and saves each page as a jpg. visitedUrls records every handled
 * URL so a resource loaded again is not saved twice. Both page callbacks inject the same scroll
 * script, and onPageFinished closes the loading dialog.
 */
package com.dorvibex.zdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import task.JsonDownloader;

import util.LoadingDialog;
import util.Utils;

public class LinkedIn extends BaseActivity {

    String logTag = "jarvis";
    private WebView webView;
    /**
     * Used as a seen-set: contains() scans every entry and push/peek add and read the newest. It
     * is not cleared between downloads, so a URL handled once is skipped for the rest of this
     * activity's life.
     */
    private Stack<String> visitedUrls = new Stack<>();
    private EditText linkInput;

    /**
     * Creates Utils.downloadFolder, along with any missing parent folders, when it is absent.
     */
    private void ensureDownloadDir() {
        if (!Utils.downloadFolder.exists()) {
            Utils.downloadFolder.mkdirs();
        }
    }

    private void startDownload() {
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Internet Connection not available!!!!", Toast.LENGTH_SHORT).show();
            return;
        }
       String link= linkInput.getText().toString().trim();
        if (link.isEmpty() || !link.startsWith("http") || !link.contains("linkedin.com")) {
            Toast.makeText(this, "Please paste Valid url and download!!!!", Toast.LENGTH_SHORT).show();
        } else {
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();

            LoadingDialog.getInstance().show(this);
            webView.loadUrl(link);
            // The post is shown so the user can see it. onLoadResource hides the WebView again
            // once an image or video is saved.
            webView.setVisibility(View.VISIBLE);
        }


        linkInput.getText().clear();
    }

    /**
     * Works in two passes through the same callback. The first JSON has "perResolutions", and the
     * call recurses on the last entry's imageManifestUrl. The second JSON has "pages", and each
     * page URL is saved as a jpg. Any other shape, a parse error or a failed fetch closes the
     * dialog and shows a toast.
     */
    private void downloadFromJson(String jsonUrl) {
        new JsonDownloader(new JsonDownloader.Callback() {
            @Override
            public void onDownloaded(String content) {
                if (content != null) {
                    try {
                        Log.d(logTag, "onJsonDownloaded: \n" + content);
                        JSONObject jsonObject = new JSONObject(content);

                        if (jsonObject.has("perResolutions")) {
                            JSONArray perResolutions = jsonObject.getJSONArray("perResolutions");

                            if (perResolutions.length() > 0) {
                                // The last entry is taken. With three resolutions that is index 2.
                                JSONObject lastResolution = perResolutions.getJSONObject(perResolutions.length() - 1);
                                String imageManifestUrl = lastResolution.optString("imageManifestUrl");
                                downloadFromJson(imageManifestUrl);
                                Log.e(logTag, "onJsonDownloaded: " + imageManifestUrl);

                            } else {
                                LoadingDialog.getInstance().dismiss();
                                Toast.makeText(LinkedIn.this, "Faild To Download\n" +
                                        "PLease report this issue to the developer", Toast.LENGTH_SHORT).show();
                            }
                        } else if (jsonObject.has("pages")) {
                            JSONArray pagesArray = jsonObject.getJSONArray("pages");
                            // The dialog closes before the pages are queued, since each saveMedia
                            // call hands its download to Utils.downloadFile.
                            LoadingDialog.getInstance().dismiss();
                            for (int i = 0; i < pagesArray.length(); i++) {
                                String pageUrl = pagesArray.getString(i);
                                saveMedia(pageUrl, "jpg");
                            }
                        } else {
                            LoadingDialog.getInstance().dismiss();
                            Toast.makeText(LinkedIn.this, "Faild To Download\n" +
                                    "PLease report this issue to the developer", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LoadingDialog.getInstance().dismiss();
                        Toast.makeText(LinkedIn.this, "Faild To Download\n" +
                                "PLease report this issue to the developer", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailed(String content) {
                LoadingDialog.getInstance().dismiss();
                Toast.makeText(LinkedIn.this, "Faild To Download\n" +
                        "PLease report this issue to the developer", Toast.LENGTH_SHORT).show();
            }
        }).execute(jsonUrl);
    }

    private void loadHelpImages() {
        findViewById(R.id.backBtn).setOnClickListener(this::onBackClick);
        ImageView helpImage1 = findViewById(R.id.help1);
        ImageView helpImage2 = findViewById(R.id.help2);
        ImageView helpImage3 = findViewById(R.id.help3);
        ImageView helpImage4 = findViewById(R.id.help4);

        Glide.with(this).load(ContextCompat.getDrawable(LinkedIn.this, R.drawable.linkedin_1)).into(helpImage1);
        Glide.with(this).load(R.drawable.linkedin_2).into(helpImage2);
        Glide.with(this).load(R.drawable.linkedin_3).into(helpImage3);
        Glide.with(this).load(ContextCompat.getDrawable(LinkedIn.this, R.drawable.linkedin_4)).into(helpImage4);
    }


    class LinkedInWebViewClient extends WebViewClient {
        private int loadCount = 0;

        @Override
        public void onLoadResource(WebView view, String url) {
            // Document manifests open the loading dialog and take the JSON route instead of being
            // saved directly.
            if (url.contains("feedshare-document-master-manifest") && !visitedUrls.contains(url)) {
                visitedUrls.push(url);
                LoadingDialog.getInstance().show(LinkedIn.this);
                downloadFromJson(url);
                Log.e(logTag, "onLoadResource: " + url);
            }
            // An image is a "media." URL with "shrink_" that is not a "/profile-" picture. After
            // the push, peek() returns this same URL.
            if (url.contains("media.") && url.contains("shrink_") && !url.contains("/profile-") && !visitedUrls.contains(url)) {
                visitedUrls.push(url);
                saveMedia(visitedUrls.peek(), "jpg");
                Log.d(logTag, "onLoadResource:IMAGE " + visitedUrls.peek());
                view.setVisibility(View.GONE);
            }
            // Video URLs contain "/vid/". Caption tracks are excluded so that only the media file
            // is saved.
            if (url.contains("/vid/") && !url.contains("captions") && !visitedUrls.contains(url)) {
                visitedUrls.push(url);
                saveMedia(visitedUrls.peek(), "mp4");
                Log.d(logTag, "onLoadResource:VIDEO " + visitedUrls.peek());
                view.setVisibility(View.GONE);
            }
            Log.i(logTag, "onLoadResource: " + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Scrolls to the element two siblings before the post's social action bar inside main.
            // The same script runs again in onPageFinished, once the page has fully loaded.
            String scrollToElementScript = "var firstParagraph = document.querySelector('main .social-action-bar').previousElementSibling.previousElementSibling;\n"
                    + "if (firstParagraph) {\n"
                    + "  window.scrollTo({ top: firstParagraph.offsetTop, behavior: 'smooth' });\n"
                    + "} ";

            view.evaluateJavascript(scrollToElementScript, null);
            super.onPageCommitVisible(view, url);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            String scrollToElementScript = "var firstParagraph = document.querySelector('main .social-action-bar').previousElementSibling.previousElementSibling;\n"
                    + "if (firstParagraph) {\n"
                    + "  window.scrollTo({ top: firstParagraph.offsetTop, behavior: 'smooth' });\n"
                    + "} ";

            view.evaluateJavascript(scrollToElementScript, null);
            // Closing the dialog here ends the wait for the post page, while any JSON download
            // reopens it from onLoadResource.
            LoadingDialog.getInstance().dismiss();
            super.onPageFinished(view, url);
        }
    }


    private void configureWebView() {
        webView = findViewById(R.id.LinkedinWebview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new LinkedInWebViewClient());

        CookieManager cookieManager = CookieManager.getInstance();
        // Only first-party cookies are stored for the LinkedIn WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, false); // Disable third-party cookies
        cookieManager.setAcceptCookie(true); // Enable cookies
    }
    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onDownloadClick(View v) {
        startDownload();
    }

    private void openLinkedInApp(View view) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.linkedin.android");

        // getLaunchIntentForPackage gives null when no launchable app is installed, which is
        // handled with a toast.
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.instagram_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves under Utils.linkedInPath as "LinkedIn_<current millis>.<ext>", with double quotes
     * stripped from the URL.
     */
    public void saveMedia(String url, String ext) {
        String fileName = "LinkedIn_" + System.currentTimeMillis() + "." + ext;
        Utils.downloadFile(this, url.replace("\"", ""), Utils.linkedInPath, fileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linked_in);
        applyCommonSetup();
        loadHelpImages();
        // configureWebView must run before any click can reach startDownload, which uses webView.
        configureWebView();

        linkInput = findViewById(R.id.linkEdt);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // A non-empty "url" extra pre-fills the box, and the user still taps download to start.
        if (url != null && !url.isEmpty()) {
            linkInput.setText(url);
        }

        findViewById(R.id.downloadBtn).setOnClickListener(this::onDownloadClick);

        ensureDownloadDir();
        findViewById(R.id.linkedInBtn).setOnClickListener(this::openLinkedInApp);
    }

}
