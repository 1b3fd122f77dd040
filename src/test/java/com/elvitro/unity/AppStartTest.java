/*
 * Checks the splash screen's consent flow and its agreement links. Consent is stored under
 * AGREEMENT_TIP in a preferences file, so a second splash in the same test skips the consent
 * layout and goes straight to UnityPlayerActivity. Robolectric resets preferences between tests,
 * which is why both launches share one test.
 */
package com.elvitro.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.elvitro.Util.Constant;
import com.elvitro.music.WebViewAutoActivity;
import com.elvitro.musiclass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void consentIsAskedOnceThenTheUnityScreenOpens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashProtocolLayout).getVisibility());

        splash.findViewById(R.id.tvSplashAgree).performClick();
        // Agreeing without ticking the box only shows a toast and keeps the splash open.
        assertEquals("请先勾选我已阅读并同意", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());

        splash.findViewById(R.id.iv_select_protocol).performClick();
        splash.findViewById(R.id.tvSplashAgree).performClick();
        // The value is read from the preferences file named after the package with .v2.playerprefs
        // appended, and it defaults to 0 when the key is missing.
        assertEquals(1, splash.getSharedPreferences(splash.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .getInt(Constant.AGREEMENT_TIP, 0));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A new splash reads the stored consent, hides the consent layout and starts the Unity
        // screen without any click.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.splashProtocolLayout).getVisibility());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView content = splash.findViewById(R.id.splashContent);
        TextView sub = splash.findViewById(R.id.splashContentSub);
        String[] expected = {Constant.SERVICE_AGREEMENT, Constant.PRIVACY_AGREEMENT};
        for (TextView text : new TextView[]{content, sub}) {
            // Each text view must carry exactly two clickable spans, in text order, and each span
            // opens WebViewAutoActivity with its agreement URL in the url extra.
            ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.getText().length(), ClickableSpan.class);
            assertEquals(2, links.length);
            for (int i = 0; i < links.length; i++) {
                // The link's visible text is cut out by its span start and end. The first must be
                // the service agreement title and the second the privacy policy title.
                String title = text.getText().subSequence(((Spanned) text.getText()).getSpanStart(links[i]), ((Spanned) text.getText()).getSpanEnd(links[i])).toString();
                assertEquals(i == 0 ? "《服务协议》" : "《隐私政策》", title);
                links[i].onClick(text);
                Intent page = shadowOf(splash).getNextStartedActivity();
                assertEquals(WebViewAutoActivity.class.getName(), page.getComponent().getClassName());
                assertEquals(expected[i], page.getStringExtra("url"));
            }
        }
    }
}
