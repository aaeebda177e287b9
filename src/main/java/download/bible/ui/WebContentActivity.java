/*
 * Shows a remote page inside a WebView, chosen by a short key from the launch intent, under a
 * custom action-bar title. onCreate picks the title from the key, configures the WebView and its
 * two clients, then loads a resource base address plus the key when the network is up, or shows a
 * toast otherwise. The chrome client drives the progress bar and suppresses script dialogs. The
 * view client tracks load failure in loadFailed and routes special link schemes to other apps.
 * Back walks the WebView history before leaving, and the lifecycle methods pause, resume and
 * destroy the WebView.
 */
package download.bible.ui;

import download.bible.StraitHands;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import download.bible.R;
import download.bible.BaseActivity;

public class WebContentActivity extends BaseActivity {

    private TextView titleView;
    private WebView webView;
    /**
     * Reset on each page start, set by onReceivedError, and read in onPageFinished to hide a
     * failed page.
     */
    private boolean loadFailed;
    /**
     * A key from the whoUrl extra rather than a full address; it becomes the path segment appended
     * to the base in the final load.
     */
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_nazaret);

        final ProgressBar progressBar = findViewById(R.id.squicklyTabret);
        // Hidden with zero progress until onPageStarted shows it.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        webView = findViewById(R.id.xkjqCraftin);

        appHelper.setupWindow(context, getWindow());

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The inflated view replaces the stock title text so titleView can be filled below.
            View view = LayoutInflater.from(this).inflate(R.layout.solomon_apoth, null);
            titleView = view.findViewById(R.id.bshilhAnvhc);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        StraitHands.screenState = 0;

        String title = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("whoUrl");
            if (url != null) {
                // Example: "str" and "vid" pick their own titles, and any other key gets the
                // default title. The key also names the logged screen.
                switch (url) {
                    case "str":
                        title = getResources().getString(R.string.halreadVesse);
                        break;
                    case "vid":
                        title = getResources().getString(R.string.znazariTske);
                        break;
                    default:
                        title = getResources().getString(R.string.sebedmAppea);
                        break;
                }
                if (analytics != null) {
                    analytics.logScreenView(this, url);
                }
                titleView.setText(title);
            }
        }

        // API 19 and later render the WebView on a hardware layer; older releases use a software
        // layer.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final WebSettings webSettings = webView.getSettings();

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                // Returning true marks the dialog as handled, and cancel answers it. So alerts
                // never appear, confirm receives false and prompt receives null; the same holds
                // below.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                result.cancel();
                return true;
            }
        });

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
                // A failed load ends with the WebView invisible until the next onPageStarted makes
                // it visible again.
                if (loadFailed) {
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadFailed = false;
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
            }

            // Special schemes are handed to other apps; ordinary links stay in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the app handled the link; the false fallback lets the
                // WebView load it itself.
                boolean override = false;
                if (MailTo.isMailTo(url)) {
                    // A missing recipient, subject or body becomes an empty string, so every extra
                    // put below is non-null.
                    MailTo mt = MailTo.parse(url);
                    String to = "";
                    if (mt.getTo() != null) to = mt.getTo();
                    String subject = "";
                    if (mt.getSubject() != null) subject = mt.getSubject();
                    String body = "";
                    if (mt.getBody() != null) body = mt.getBody();

                    Intent mail = new Intent(Intent.ACTION_SEND);
                    mail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    mail.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mail.putExtra(Intent.EXTRA_TEXT, body);
                    mail.setType("message/rfc822");
                    // If no app can handle the intent, the exception is only logged. The link is
                    // still consumed, so the WebView never tries to load it; the tel and sms
                    // branches below behave the same way.
                    try {
                        startActivity(Intent.createChooser(mail, "Send email using:"));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                } else if (url.startsWith("tel:")) {

                    Intent phone = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    try {
                        startActivity(phone);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                } else if (url.startsWith("sms:") || url.startsWith("smsto:")) {

                    Intent sendSMS = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    try {
                        startActivity(sendSMS);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                } else {

                    // whatsapp links are consumed and nothing is opened.
                    if (url.startsWith("whatsapp:")) {

                        return true;

                    } else {

                        if (url.startsWith("map:")) {
                            // Drops the four-character "map:" prefix, so "map:Paris" becomes a
                            // Google Maps query for Paris, opened by an outside app.
                            url = "http://maps.google.com/maps?q=" + url.substring(4);
                            Intent mapCall = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            try {
                                startActivity(mapCall);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
                // Reached for every other scheme, returning false so the WebView follows the link
                // itself.
                return override;
            }
        });

        // Example: key "vid" loads the base resource followed by "vid/". A missing key or no
        // network shows the long toast instead and leaves the WebView empty.
        if (appHelper.isNetworkAvailable(context) && url != null) {
            webView.loadUrl(context.getResources().getString(R.string.bapplesGrieved) + url + "/");
        } else {
            appHelper.showToast(context, (android.view.ViewGroup) findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.xofferinThereu)),
                    "LONG",
                    0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the pages visited in the WebView and leaves the activity only when
        // that history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the WebView's resources once the activity is torn down.
        if (webView != null) webView.destroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen at once, unlike back, which first walks the WebView
            // history.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused only when the network is available at the moment of pausing.
        if (appHelper.isNetworkAvailable(context)) {
            if (webView != null) webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming likewise depends on the network being available right now.
        if (appHelper.isNetworkAvailable(context)) {
            if (webView != null) webView.onResume();
        }
    }
}
