package com.elvitro.music;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvitro.musiclass.R;

/**
 * Shows the page at extra "url". Mode 0 puts it under a bar with back and the page title; other
 * modes show the page alone. A "cookie" extra is set for the url before it loads.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra("url");
        String cookie = getIntent().getStringExtra("cookie");
        int mode = getIntent().getIntExtra("mode", 0);

        findViewById(R.id.web_bar).setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.web_back).setOnClickListener(view -> finish());
        final TextView title = findViewById(R.id.web_title);

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title.setText(pageTitle);
            }
        });
        if (!TextUtils.isEmpty(cookie)) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        webView.loadUrl(url);
    }
}
