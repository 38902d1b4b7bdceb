/*
 * Full-screen dialog that shows a web page, with JavaScript on, a close button and a loading
 * indicator that follows page loads. Link navigation stays inside the WebView. Downloads of web
 * addresses that the page starts are passed to the system DownloadManager and saved in the public
 * Downloads folder, with a toast shown to the user.
 */
package com.telrorix.globalsdk;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebviewDialog extends Dialog {
    /**
     * Loaded once in onCreate. If it is null or empty, the WebView stays blank.
     */
    private String url;
    /**
     * Shown when any page starts loading and hidden when it finishes, by the web view client.
     */
    private View loading;
    public WebviewDialog(@NonNull Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_webview);
        View btn = findViewById(R.id.btnClose);
        loading = findViewById(R.id.webLoading);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebView myWebView = findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport setting, this lets a page lay out at its own viewport
        // width and be zoomed out to fit the dialog.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.setWebViewClient(new MySquarWebViewClient());
        // Filling the window in both directions, with a transparent background, removes
        // the normal dialog frame so the page covers the screen.
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The system downloader takes only http and https addresses; a blob: or data:
                // download that the page makes itself is not enqueued.
                if (!URLUtil.isNetworkUrl(url)) {
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                // Notify user when download is completed
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Every download is saved under the fixed name "Download File", whatever the
                // server calls it. The mimetype and content disposition are not used.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Download File");
                DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
                Toast.makeText(getContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();
            }
        });

        if (url != null && !url.isEmpty()) {
            myWebView.loadUrl(url);
        }

    }


    private class MySquarWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this same view and returning true keeps link navigation inside
            // the dialog, not in an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Load errors are ignored
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageStarted shows the indicator again on each new navigation, so it only stays
            // hidden while no page is loading.
            loading.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loading.setVisibility(View.VISIBLE);
        }
    }
}
