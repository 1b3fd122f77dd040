/*
 * Unity player view that first lets the base class handle its soft-keyboard hooks, then drives the
 * system input method itself. Showing the keyboard makes the view focusable in touch mode and
 * focused, and hiding it uses the view's window token.
 */
package com.elvitro.unity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elvitro.xlogger.xlog.XLog;
import com.unity3d.player.UnityPlayer;

public class MusicUnity extends UnityPlayer {
    public MusicUnity(Context context) {
        super(context);
    }

    @Override
    protected void showSoftInput(String initialText, int keyboardType, boolean multiline, boolean inputValidationEnabled, boolean usePasswordMask, boolean inputHidden, String characterLimit, int keyboardFlags, boolean reportDone, boolean reportAll) {
        super.showSoftInput(initialText, keyboardType, multiline, inputValidationEnabled, usePasswordMask, inputHidden, characterLimit, keyboardFlags, reportDone, reportAll);
        XLog.i("音乐壳", "调起软键盘");
        //请求焦点,得到光标
        setFocusableInTouchMode(true);
        // This view must hold focus before showSoftInput targets it.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service can be null, and then no keyboard call is made.
        if(imm != null) {
            /*调用系统输入法*/
            imm.showSoftInput(this, 0);
        }
    }

    @Override
    protected void hideSoftInput() {
        super.hideSoftInput();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
    }
}
