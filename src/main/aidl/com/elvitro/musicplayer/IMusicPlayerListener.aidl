package com.elvitro.musicplayer;

import android.os.Message;

interface IMusicPlayerListener {
    void action(int action, in Message message);
}
