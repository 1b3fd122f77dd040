/*
 * Checks the app's web page activities. The landscape page shows its bar. The portrait page, given
 * a mode and a cookie, hides the bar and sets the cookie for the URL. The shop page's back key
 * steps back inside the page before it closes the activity. Each loaded URL is read back from the
 * WebView shadow.
 */
package com.elvitro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elvitro.musiclass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static final String URL = "http://musicapp.example/course";

    @Test
    public void webPagesShowTheUrlWithCookieAndBarByMode() {
        Context context = RuntimeEnvironment.getApplication();
        Activity withBar = Robolectric.buildActivity(WebViewLandscapeActivity.class, WebViewLandscapeActivity.newInstance(context, URL)).setup().get();
        assertEquals(View.VISIBLE, withBar.findViewById(R.id.web_bar).getVisibility());
        assertEquals(URL, shadowOf((WebView) withBar.findViewById(R.id.web_view)).getLastLoadedUrl());

        // With mode 1 the bar is GONE, and the cookie string ends up stored for the URL in
        // CookieManager.
        Activity alone = Robolectric.buildActivity(WebViewPortraitActivity.class, WebViewPortraitActivity.newInstance(context, URL, 1, "token=abc")).setup().get();
        assertEquals(View.GONE, alone.findViewById(R.id.web_bar).getVisibility());
        assertEquals(URL, shadowOf((WebView) alone.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("token=abc", CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void shopPageGoesBackInThePageThenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouzanWebViewActivity.class).putExtra(YouzanWebViewActivity.KEY_URL, URL);
        YouzanWebViewActivity activity = Robolectric.buildActivity(YouzanWebViewActivity.class, intent).setup().get();
        // The WebView is the root view of the activity's first fragment; the cast fails if that
        // fragment wraps it in another view.
        WebView page = (WebView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());

        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        // While the page has history, back goes back once in the page; only when no history is
        // left does it finish the activity.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
