/*
 * Posts and refreshes a media notification for the player's current song, with previous,
 * play/pause and next buttons that send broadcasts back to this app's package. notifyMusic reads
 * the player, posts the notification and records whether it is showing. onAction reruns
 * notifyMusic with the last listener, but only while that flag is set. cancelNotification clears
 * the flag, so later player events stop reposting. The constructor creates the channel, so an
 * instance must exist before anything is posted.
 */
package com.elvitro.musicplayer.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Message;
import android.os.RemoteException;

import com.elvitro.musiclass.R;
import com.elvitro.musicplayer.IMusicPlayer;
import com.elvitro.musicplayer.bean.SongItemBean;
import com.elvitro.musicplayer.receiver.NotificationReceiver;

/**
 * 通知栏播放控制：当前歌曲的标题和歌手，上一首、播放/暂停、下一首
 */
public class MusicNotification {

    public interface OnNotificationListener {
        void onNotificationEvent(boolean result);
    }

    private static final String CHANNEL_ID = "music_player";
    /**
     * One fixed id, so each post replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x1001;

    private final Context mContext;
    private final IMusicPlayer mMusicPlayer;
    private final NotificationManager mNotificationManager;
    private OnNotificationListener mListener;
    /**
     * Set only after a successful post, and checked by onAction.
     */
    private boolean mShowing;

    public MusicNotification(Context context, IMusicPlayer musicPlayer) {
        mContext = context;
        mMusicPlayer = musicPlayer;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance means the notification appears without sound.
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Posts the current song; the listener hears whether it was posted.
     */
    public void notifyMusic(OnNotificationListener listener) {
        mListener = listener;
        // Reset before trying, so a missing song or a RemoteException leaves the notification
        // counted as not shown, and the listener hears false.
        mShowing = false;
        try {
            SongItemBean song = mMusicPlayer == null ? null : mMusicPlayer.getCurrentSongInfo();
            if (song != null) {
                // While playing, the notification is ongoing and the middle button shows pause. In
                // both states that button sends the same ACTION_MUSIC_PLAY broadcast.
                boolean playing = mMusicPlayer.isPlaying();
                Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(song.title)
                        .setContentText(song.artist)
                        .setOngoing(playing)
                        .addAction(action(R.drawable.ic_music_previous, "上一首", NotificationReceiver.ACTION_MUSIC_PREVIOUS))
                        .addAction(playing ? action(R.drawable.ic_music_pause, "暂停", NotificationReceiver.ACTION_MUSIC_PLAY)
                                : action(R.drawable.ic_music_play, "播放", NotificationReceiver.ACTION_MUSIC_PLAY))
                        .addAction(action(R.drawable.ic_music_next, "下一首", NotificationReceiver.ACTION_MUSIC_NEXT))
                        .build();
                mNotificationManager.notify(NOTIFICATION_ID, notification);
                mShowing = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onNotificationEvent(mShowing);
        }
    }

    private Notification.Action action(int icon, String title, String action) {
        Intent intent = new Intent(action).setPackage(mContext.getPackageName());
        // The action string's hash is the request code, so each button gets its own PendingIntent.
        // setPackage keeps each broadcast inside this app, and FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(mContext, icon), title, pendingIntent).build();
    }

    /**
     * A player event refreshes the notification while it is shown.
     */
    public void onAction(int action, Message message) {
        // The action and message are ignored, and every event rebuilds the notification from the
        // player's current state.
        if (mShowing) {
            notifyMusic(mListener);
        }
    }

    public void cancelNotification() {
        mShowing = false;
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
