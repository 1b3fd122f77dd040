/*
 * Shows a WebView with JavaScript on that loads the url from the fragment arguments. The host can
 * route the back key here, so the page's history is used before the screen closes.
 */
package com.elvitro.youzan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.elvitro.music.YouzanWebViewActivity;

/**
 * 商城页面：WebView 打开参数中的 url
 */
public class YouzanFragment extends Fragment {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the fragment's whole view, built with the inflater's context.
        mWebView = new WebView(inflater.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        // Arguments with KEY_URL are required, since getArguments returns null when none were set.
        mWebView.loadUrl(getArguments().getString(YouzanWebViewActivity.KEY_URL));
        return mWebView;
    }

    /**
     * Goes back in the page history when it can.
     *
     * @return true when back was handled here
     */
    public boolean onBackPressed() {
        // The WebView is null before onCreateView, and then back is left to the host.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
