/*
 * Hosts one YouzanFragment in the layout's placeholder and hands it every extra of the launching
 * intent, such as KEY_URL, as its arguments. Back presses go to the fragment first, and the
 * activity finishes only when the fragment reports it did not handle them.
 */
package com.elvitro.music;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitro.musiclass.R;
import com.elvitro.youzan.YouzanFragment;

public class YouzanWebViewActivity extends AppCompatActivity {
    public static final String KEY_URL = "url";

    private YouzanFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youzan_web_view);

        mFragment = new YouzanFragment();
        mFragment.setArguments(getIntent().getExtras());

        // commitAllowingStateLoss lets the replace go through even after state was saved,
        // accepting that it may be lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.placeholder, mFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment returns false, for example when it has
        // nothing left to go back to.
        if (mFragment == null || !mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
