/*
 * Turns broadcast intents with one of three action strings into commands on the music player
 * service that PlayerControl holds. If PlayerControl has no service yet, the broadcast is dropped.
 * The play action toggles between pause and resume by reading the service's current action. A
 * RemoteException from the service is printed and ignored.
 */
package com.elvitro.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.elvitro.musicplayer.IMusicPlayer;
import com.elvitro.musicplayer.PlayerControl;
import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.musicplayer.utils.LogUtil;

public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {

    }

    /**
     * Each string is compared with intent.getAction() in onReceive, and any other action falls
     * through the switch without doing anything.
     */
    public static final String ACTION_MUSIC_PREVIOUS = "com.elvitro.musicplayer.action.music.previous";
    public static final String ACTION_MUSIC_PLAY = "com.elvitro.musicplayer.action.music.play";
    public static final String ACTION_MUSIC_NEXT = "com.elvitro.musicplayer.action.music.next";

    @Override
    public void onReceive(Context context, Intent intent) {
        IMusicPlayer musicPlayerService = PlayerControl.getInstance().getMusicPlayerService();
        if (musicPlayerService == null) {
            return;
        }
        String action = intent.getAction();
        LogUtil.d("onReceive" + action);
        try {
            switch (action) {
                case ACTION_MUSIC_PREVIOUS:
                    // An empty args string is enough here, because the service's previous, next,
                    // pause and continue commands never read their argument.
                    musicPlayerService.action(MusicService.MUSIC_ACTION_PREVIOUS, "");
                    break;
                case ACTION_MUSIC_PLAY:
                    // Toggles between pause and resume
                    if (musicPlayerService.getCurrentAction() == MusicService.MUSIC_ACTION_PLAY) {
                        musicPlayerService.action(MusicService.MUSIC_ACTION_PAUSE, "");
                    } else {
                        musicPlayerService.action(MusicService.MUSIC_ACTION_CONTINUE_PLAY, "");
                    }
                    break;
                case ACTION_MUSIC_NEXT:
                    musicPlayerService.action(MusicService.MUSIC_ACTION_NEXT, "");
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
