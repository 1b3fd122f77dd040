package com.elvitro.musicplayer;

import com.elvitro.musicplayer.IMusicPlayerListener;
import com.elvitro.musicplayer.bean.SongItemBean;

interface IMusicPlayer {
    void action(int action, String args);
    void registerListener(IMusicPlayerListener listener);
    void unregisterListener(IMusicPlayerListener listener);
    SongItemBean getCurrentSongInfo();
    int getDuration();
    int getCurrentPosition();
    int getCurrentAction();
    boolean isPlaying();
    int getCurrentIndex();
    int getCurrentId();
}
