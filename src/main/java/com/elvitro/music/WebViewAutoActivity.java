/*
 * Builds launch intents for WebViewAutoActivity, a WebViewActivity subclass that adds no behaviour
 * of its own. Each factory stores the page address under "url" and a number under "mode". The
 * longest form also adds "cookie".
 */
package com.elvitro.music;

import android.content.Context;
import android.content.Intent;

public class WebViewAutoActivity extends WebViewActivity {
    /**
     * Callers that give no mode get 0 stored under "mode".
     */
    public static Intent newInstance(Context context, String url) {
        Intent intent = new Intent(context, WebViewAutoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mode", 0);
        return intent;
    }

    public static Intent newInstance(Context context, String url, int mode) {

        Intent intent = new Intent(context, WebViewAutoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mode", mode);
        return intent;
    }

    public static Intent newInstance(Context context, String url, int mode, String cookie) {

        Intent intent = new Intent(context, WebViewAutoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mode", mode);
        // A null cookie is still written, so the "cookie" key is present in the extras with a null
        // value.
        intent.putExtra("cookie", cookie);
        return intent;
    }

}
