/*
 * Shows the transparent layout, then finishes itself 200 ms later through a main-thread Handler,
 * so it appears only briefly.
 */
package com.elvitro.unity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.elvitro.musiclass.R;

/**
 * 描述：透明页面，瞬间结束页面
 */
public class TransparentLandActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        new Handler().postDelayed(this::finish, 200);
    }

}
