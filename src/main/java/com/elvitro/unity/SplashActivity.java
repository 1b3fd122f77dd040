/*
 * Startup screen that gates entry on a stored agreement flag. When the flag is 0 it shows the
 * protocol panel with clickable links; agreeing with the checkbox selected stores 1 and continues.
 * After agreement, init sets up the short-video tools, opens UnityPlayerActivity and closes the
 * splash. Refusing finishes and exits the process. Resources are always returned with a font scale
 * of 1, so the system font size does not change this screen's text.
 */
package com.elvitro.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.Util.Constant;
import com.elvitro.Util.SpUtil;
import com.elvitro.Util.ToastUtil;
import com.elvitro.music.IMusicApplication;
import com.elvitro.music.WebViewAutoActivity;
import com.elvitro.musiclass.R;
import com.elvitro.shortvideo.ShortVideoUtils;
import com.elvitro.xlogger.xlog.XLog;

public class SplashActivity extends Activity {

    private View splashProtocolLayout;
    private TextView splashContent;
    private TextView splashContentSub;
    private TextView tvSplashRefuse;
    private TextView tvSplashAgree;
    private ImageView ivSelectProtocol;
    private SpUtil mSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XLog.i("当前appid:com.elvitro.musiclass");
        XLog.i("Android 设置竖屏");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash);

        splashProtocolLayout = findViewById(R.id.splashProtocolLayout);
        splashContent = findViewById(R.id.splashContent);
        splashContentSub = findViewById(R.id.splashContentSub);
        tvSplashRefuse = findViewById(R.id.tvSplashRefuse);
        tvSplashAgree = findViewById(R.id.tvSplashAgree);
        ivSelectProtocol = findViewById(R.id.iv_select_protocol);
        initClick();
        // Preferences file named from the package name plus a fixed suffix; the agreement flag
        // read below lives there.
        mSp = SpUtil.getInstance(getPackageName() + ".v2.playerprefs");
        // 0, the default when nothing is stored, shows the privacy panel; any other value goes
        // straight to init.
        if (mSp.getInt(Constant.AGREEMENT_TIP, 0) == 0) {
            initPrivacy();
        } else {
            init();
        }
    }

    private void initClick() {
        // Refusal ends the whole process, not only this activity.
        tvSplashRefuse.setOnClickListener(view -> {
            finish();
            System.exit(0);
        });
        tvSplashAgree.setOnClickListener(view -> {
            // The checkbox state is the image view's selected flag, toggled by its own listener.
            // The flag is stored before init, so later launches skip the panel.
            if (ivSelectProtocol.isSelected()) {
                mSp.put(Constant.AGREEMENT_TIP, 1);
                init();
            } else {
                ToastUtil.shortToast(IMusicApplication.getInstance(), "请先勾选我已阅读并同意");
            }
        });
        ivSelectProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivSelectProtocol.setSelected(!ivSelectProtocol.isSelected());
            }
        });
    }

    private void initPrivacy() {
        splashProtocolLayout.setVisibility(View.VISIBLE);
        splashContent.setText(getProtocolContent());
        splashContent.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tapped link from showing a coloured background.
        splashContent.setHighlightColor(getResources().getColor(android.R.color.transparent));

        splashContentSub.setText(getProtocolSubContent());
        splashContentSub.setMovementMethod(LinkMovementMethod.getInstance());
        splashContentSub.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private CharSequence getProtocolContent() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.protocol_content));
        // Offsets are character positions in the protocol_content text: 61 to 67 opens the service
        // agreement and 68 to 74 the privacy agreement, so editing that text means moving these
        // numbers.
        stringBuilder.setSpan(new SpannableClick(0), 61, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8030")), 61, 67, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        stringBuilder.setSpan(new SpannableClick(1), 68, 74, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8030")), 68, 74, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    private CharSequence getProtocolSubContent() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.protocol_sub_content));
        // Same pattern on the sub text with offsets 7 to 13 and 14 to 20; the text and these
        // ranges must stay in step.
        stringBuilder.setSpan(new SpannableClick(0), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8030")), 7, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        stringBuilder.setSpan(new SpannableClick(1), 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8030")), 14, 20, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    private void init() {
        // Initialization runs before the next activity starts.
        initializeApp();
        startMain();
    }

    private void startMain() {
        startActivity(new Intent(this, UnityPlayerActivity.class));
        // Finishing removes the splash, so pressing back on the main screen does not return here.
        finish();
    }

    private void initializeApp() {
        XLog.i("初始化第三方控件");
        ShortVideoUtils.init(getApplication());
    }

    @Override
    public Resources getResources() {
        // Example: a system font scale of 1.3 is reset to 1, a context is built from that
        // configuration and its resources are returned, and scaledDensity is set equal to density.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (configuration.fontScale != 1){
            configuration.fontScale = 1;
            Context context = createConfigurationContext(configuration);
            resources = context.getResources();
            displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
        }
        return resources;
    }

    /**
     * Link span whose serviceType picks the page: 0 is the service agreement, 1 is the privacy
     * agreement, and any other value falls back to the service agreement.
     */
    private class SpannableClick extends ClickableSpan {

        private int serviceType;

        public SpannableClick(int serviceType){
            this.serviceType = serviceType;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws in the paint's link colour with no underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View view) {
            String url = Constant.SERVICE_AGREEMENT;
            switch (serviceType){
                case 0:
                    url = Constant.SERVICE_AGREEMENT;
                    break;
                case 1:
                    url = Constant.PRIVACY_AGREEMENT;
                    break;
            }

            // Opens the chosen address in the in-app web view activity.
            startActivity(WebViewAutoActivity.newInstance(SplashActivity.this, url));
        }
    }
}
