/*
 * Takes an Instagram profile link and downloads its image, first from the profile page and,
 * failing that, from indown.io. onClickDownloadBtn checks the link, starts a 15-second timeout
 * thread and loads the link in a hidden WebView. When the page finishes, injected script reads an
 * id from the og:image URL and passes it through JavascriptBridge into mediaId.
 * shouldInterceptRequest then downloads the first image request that carries that id. If no
 * download happens before the timeout, or the page shows an error text, the WebView loads
 * indown.io, whose script fills and submits the form. Downloads started there go to the
 * DownloadListener.
 */
package com.dorvibex.zdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import base.BaseActivity;

import util.LoadingDialog;
import util.Utils;

public class InstaProfile extends BaseActivity {


    private EditText linkInput;
    private ImageView helpImage1;
    private ImageView helpImage2;
    private ImageView helpImage3;
    private ImageView helpImage4;
    private static Boolean downloadFlag = true;
    private WebView webView;
    private String profileUrl;
    private Thread timeoutThread;
    /**
     * Interrupting the previous thread makes its sleep throw InterruptedException, so its fallback
     * is skipped. Only the newest request can switch the WebView to indown.io.
     */
    private void startTimeoutThread() {
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
        // Create a new thread for the timeout fallback action
        timeoutThread = new Thread(this::runTimeoutFallback);
        timeoutThread.start();
    }
    private final String logTag = "jarvis";
    /**
     * volatile because the timeout thread reads this flag while the UI thread sets it.
     */
    private volatile boolean downloadHandled = false; // Flag to indicate if download was handled
    /**
     * Set by the bridge to the id captured from og:image. Null or empty blocks the interception
     * download. It is reset to empty after the first match so later requests for the same image
     * are not saved again.
     */
    private  String mediaId="";
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // JavaScript and DOM storage are needed for the injected scripts and the Android bridge.
        // File and content access are turned off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); // Enable DOM storage
        // LOAD_NO_CACHE makes each attempt fetch the pages fresh instead of reusing a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        JavascriptBridge jsBridge = new JavascriptBridge(this);
        // The name "Android" must match the object the injected scripts call, as in
        // Android.onDataReceived or Android.accountIsPrivate.
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // This runs as soon as indown.io content is first drawn, so the script can act
                // before the page finishes loading. Other hosts are ignored here.
                if (url.contains("indown.io")) {
                    Log.e(logTag, "CHAL bhi raha hai ye code ya nhi");
                    // If the error modal is shown now, or later gains the 'show' class, the script
                    // reports a private account. Otherwise, if a #result element exists, it
                    // rewrites the document to that element alone, reveals the WebView and removes
                    // link targets and click handlers. If there is no result yet, it puts
                    // profileUrl into the search box and submits the form after 600 ms.
                    // JSONObject.quote turns profileUrl into an escaped JavaScript string literal.
                    view.evaluateJavascript("javascript:\n" +
                            "var errorBox = document.getElementById('errorModal');\n" +
                            "if (errorBox) {\n" +
                            "  const observer = new MutationObserver((mutations) => {\n" +
                            "    mutations.forEach((mutation) => {\n" +
                            "      if (mutation.target.classList.contains('show')) {\n" +
                            "        console.log(\"Observing mutation\");\n" +
                            "        Android.accountIsPrivate();\n" +
                            "        // alert(\"mutation observer private\");\n" +
                            "        observer.disconnect();\n" +
                            "      }\n" +
                            "    });\n" +
                            "  });\n" +
                            "  const config = { attributes: true, attributeFilter: ['class'] };\n" +
                            "  observer.observe(errorBox, config);\n" +
                            "  if (errorBox.classList.contains('show')) {\n" +
                            "    // alert(\"first if else said it is private account\");\n" +
                            "    console.log(\"first if else said it is-> \"+errorBox.classList.contains('show'));\n" +
                            "    Android.accountIsPrivate();\n" +
                            "  } else {\n" +
                            "    startCoding();\n" +
                            "  }\n" +
                            "}\n" +
                            "else {\n" +
                            "  startCoding();\n" +
                            "}\n" +
                            "\n" +
                            "function startCoding() {\n" +
                            "  let result = document.getElementById('result');\n" +
                            "  if (result) {\n" +
                            "    document.write(result.innerHTML);\n" +
                            "    console.log(\"result\");\n" +
                            "    Android.showWebpage();\n" +
                            "    var bootstrapCSS = document.createElement('link');\n" +
                            "    bootstrapCSS.rel = 'stylesheet';\n" +
                            "    bootstrapCSS.href = 'https://cdn.jsdelivr.net/npm/bootstrap@5.3.0/dist/css/bootstrap.min.css';\n" +
                            "    document.head.appendChild(bootstrapCSS);\n" +
                            "\n" +
                            "    var imageLinks = document.querySelectorAll('a.image-link');\n" +
                            "    if (imageLinks) {\n" +
                            "      imageLinks.forEach(function (link) {\n" +
                            "        link.removeAttribute('href');\n" +
                            "      });\n" +
                            "    }\n" +
                            "\n" +
                            "    var anchorTagsWithoutClass = document.querySelectorAll('a:not([class])');\n" +
                            "    if (anchorTagsWithoutClass) {\n" +
                            "      anchorTagsWithoutClass.forEach(function (link) {\n" +
                            "        link.removeAttribute('onclick');\n" +
                            "      });\n" +
                            "    }\n" +
                            "  } else {\n" +
                            "    var searchBox = document.querySelector('input.search-box');\n" +
                            "    if (searchBox) {\n" +
                            "      searchBox.value = " + JSONObject.quote(profileUrl) + ";\n" +
                            "      setTimeout(function () {\n" +
                            "        if (!result) {\n" +
                            "          document.getElementById('downloadForm').submit();\n" +
                            "        }\n" +
                            "      }, 600);\n" +
                            "    }\n" +
                            "  }\n" +
                            "}", null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only Instagram pages get these scripts. Five seconds after load, a body text
                // containing "went wrong" calls someThingWentWrong, which switches to indown.io.
                if (url.contains("instagram.com")) {
                    view.loadUrl("javascript:" +
                            "function checkIfPrivate() {\n" +
                            "    var body = document.body;\n" +
                            "    var bodyText = body.innerText.toLowerCase();\n" +
                            "\n" +
                            "    if (bodyText.includes(\"went wrong\")) {\n" +
                            "        Android.someThingWentWrong();\n" +
                            "    }\n" +
                            "}\n" +
                            "\n" +
                            "setTimeout(checkIfPrivate, 5000);\n" +
                            "");
                    // Example: an og:image of ".../123_456_n.jpg?x=1" matches the regex, and
                    // match[1] "123_456_n" is sent to onDataReceived. If there is no tag or no
                    // match, null is sent, which leaves the interception check unable to fire.
                    view.evaluateJavascript("// Get the og:image meta tag\n" +
                            "var ogImageMetaTag = document.querySelector('meta[property=\"og:image\"]');\n" +
                            "\n" +
                            "// Get the content attribute value\n" +
                            "var ogImageUrl = ogImageMetaTag ? ogImageMetaTag.getAttribute('content') : null;\n" +
                            "\n" +
                            "// Log the result\n" +
                            "if (ogImageUrl) {\n" +
                            "    var regex = /\\/([0-9_]+_n)\\.jpg/;\n" +
                            "    var match = ogImageUrl.match(regex);\n" +
                            "\n" +
                            "    if (match && match[1]) {\n" +
                            "        // match[1] is the data that you want\n" +
                            "        Android.onDataReceived(match[1]);\n" +
                            "    } else {\n" +
                            "        console.log('No match found');\n" +
                            "        Android.onDataReceived(null);\n" +
                            "\n" +
                            "    }\n" +
                            "} else {\n" +
                            "    Android.onDataReceived(null);\n" +
                            "}", null);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // shouldInterceptRequest is not called on the UI thread. The check is therefore
                // posted to the view, where webView.getUrl() and the shared fields are read on the
                // UI thread.
                final String url = request.getUrl().toString();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // All conditions must hold. The page must be on Instagram, the request
                        // must be a "/v/" URL whose headers mention image, it must not be the
                        // 150x150 size, no download may have happened yet, and the URL must
                        // contain mediaId.
                        if (webView.getUrl().contains("instagram.") && url.contains("/v/") && request.getRequestHeaders().toString().contains("image") && !url.contains("150x150") && !downloadHandled&&mediaId!=null && !mediaId.isEmpty() && url.contains(mediaId)) {
                            // Handle only the first matching download intent
                            downloadMedia(url, "jpeg");
                            downloadHandled = true;
                            mediaId = "";
                            // Stops the pending fallback so indown.io is not loaded after this
                            // download.
                            timeoutThread.interrupt();
                        }
                    }
                });
                // The request is only observed. Returning the default response lets the WebView
                // load it unchanged.
                return super.shouldInterceptRequest(view, request);
            }
        });


        // Forwards the injected scripts' console.log output to Logcat under logTag.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e(logTag, "onConsoleMessage: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });


        // Handle downloads started in the WebView
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(logTag, "onDownloadStart: " + mimetype);
                // The type is chosen by MIME type: image becomes .jpeg and hides the WebView,
                // video becomes .mp4, and any other type is ignored.
                if (mimetype.contains("image")) {
                    downloadMedia(url, "jpeg");
                    webView.setVisibility(View.GONE);
                } else if (mimetype.contains("video")) {
                    downloadMedia(url, "mp4");
                }
            }
        });
    }


    public class JavascriptBridge {
        private final Activity activity;

        public JavascriptBridge(Activity activity) {
            this.activity = activity;
        }

        private void showWebView() {
            LoadingDialog.getInstance().dismiss();
            webView.setVisibility(View.VISIBLE);

        }

        private void reloadIndown() {
            webView.loadUrl("https://indown.io/");
        }

        private void showPrivateAccount() {
            LoadingDialog.getInstance().dismiss();
            Toast.makeText(activity, "This account is private!!!!", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void onDataReceived(String data) {
            // A null value here means the og:image id was not found.
            Log.e(logTag, "Data received from JS: " + data);
            // Handle the extracted data from the og:image URL here
            mediaId = data;
        }

        @JavascriptInterface
        public void showWebpage() {
            activity.runOnUiThread(this::showWebView);
        }

        @JavascriptInterface
        public void someThingWentWrong() {
            activity.runOnUiThread(this::reloadIndown);
        }

        @JavascriptInterface
        public void accountIsPrivate() {
            activity.runOnUiThread(this::showPrivateAccount);
        }
    }


    /**
     * Runs on its own thread. An interrupt during the 15-second sleep, from a new request, a
     * successful interception or onDestroy, skips the fallback entirely.
     */
    private void runTimeoutFallback() {
        try {
            // Wait for 15 seconds before executing the fallback action
            Thread.sleep(15000);

            // The check happens after the sleep, so a download handled during the wait prevents
            // the reload even if the thread was never interrupted.
            if (!downloadHandled) {
                // Perform the timeout fallback action if the download was not handled
                runOnUiThread(this::loadIndownHome);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void loadIndownHome() {
        // The null check guards against a thread that outlives the view setup.
        if (webView != null) {
            webView.loadUrl("https://indown.io/");
        }
    }

    private TextView titleView;
    private TextView downloadButton;
    private LinearLayout instaButton;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta_profile);
        applyCommonSetup();
        titleView = findViewById(R.id.title);

        webView = findViewById(R.id.insWebMe);
        // webView must be looked up before configureWebView, which reads it directly.
        configureWebView();

        Intent intent = getIntent();
        // The screen title comes from the launching intent's "title" extra.
        titleView.setText(intent.getStringExtra("title"));

        helpImage1 = findViewById(R.id.help1);
        helpImage2 = findViewById(R.id.help2);
        helpImage3 = findViewById(R.id.help3);
        helpImage4 = findViewById(R.id.help4);


        Glide.with(this).load(ContextCompat.getDrawable(InstaProfile.this, R.drawable.intro01)).into(helpImage1);
        Glide.with(this).load(R.drawable.insta_story_step1).into(helpImage2);
        Glide.with(this).load(R.drawable.insta_story_step2).into(helpImage3);
        Glide.with(this).load(ContextCompat.getDrawable(InstaProfile.this, R.drawable.intro04)).into(helpImage4);

        linkInput = findViewById(R.id.linkEdt);
        downloadButton = findViewById(R.id.downloadBtn);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDownloadBtn(view);
            }
        });

        instaButton = findViewById(R.id.instaBtn);
        instaButton.setOnClickListener(this::onInstaClick);
        backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(this::onBackClick);

        // Retrieve and set the link from the intent
        if (intent != null) {
            // A "url" extra pre-fills the link box but does not start a download.
            String downloadLink = intent.getStringExtra("url");
            if (downloadLink != null) {
                // Set the retrieved link to your EditText
                linkInput.setText(downloadLink);
            }
        }
    }
    private void onInstaClick(View view) {
        openInstagramApp();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }
    private void openInstagramApp() {
        try {
            // Any exception from getting or starting the launch intent is reported with a toast
            // instead of crashing.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            startActivity(launchIntent);
        } catch (Exception e) {
            // Instagram app is not installed, handle the error, e.g., show a toast
            Toast.makeText(this, R.string.instagram_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending fallback so it does not load into a destroyed activity.
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible WebView is hidden on the first back press. The activity only closes on a press
        // while it is already hidden.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    public void onClickDownloadBtn(View v) {
        if (Utils.isNetworkAvailable(this)) {
            if (!linkInput.getText().toString().trim().isEmpty()) {
                String link = linkInput.getText().toString();
                if (link.contains("instagram.com") && link.startsWith("http")) {
                    if (!link.contains("/reel/") && !link.contains("/p/")) {
                        // The timer is started before downloadHandled is reset, and both happen
                        // before the load, so the new attempt begins unhandled with a fresh
                        // 15-second window.
                        startTimeoutThread();
                        downloadHandled = false;
                        //Progress Dialog
                        LoadingDialog.getInstance().show(this);
                        Utils.hideKeyboard(this, v);

                        // Clearing cache, form data and history keeps a previous attempt's pages
                        // from affecting this one.
                        webView.clearCache(true);
                        webView.clearFormData();
                        webView.clearHistory();
                        downloadFlag = true;
                        // profileUrl is what the indown.io script types into the search box if the
                        // fallback runs.
                        profileUrl = link;
                        webView.loadUrl(linkInput.getText().toString().trim());
                        // The WebView stays hidden until the bridge's showWebpage reveals the
                        // indown.io result.
                        webView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(this, R.string.invalid, Toast.LENGTH_SHORT).show();
                        linkInput.getText().clear();
                    }
                } else {
                    Toast.makeText(this, R.string.invalid, Toast.LENGTH_SHORT).show();
                    linkInput.getText().clear();
                }
            } else {
                Toast.makeText(this, "Please paste url and download!!!!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Internet Connection not available!!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the loading dialog, then saves the file under Utils.instagramPath as "Insta_<current
     * millis>.<ext>". Double quotes are stripped from the URL first.
     */
    public void downloadMedia(String url, String ext) {
        LoadingDialog.getInstance().dismiss();
        String fileName = "Insta_" + System.currentTimeMillis() + "." + ext;
        Utils.downloadFile(this, url.replace("\"", ""), Utils.instagramPath, fileName);
    }
}
