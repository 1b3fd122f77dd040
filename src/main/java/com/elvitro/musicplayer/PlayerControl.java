/*
 * Singleton front end that binds to MusicService and drives it through the IMusicPlayer binder,
 * sending each command as an action code with a string payload. create must be called first, and
 * binding finishes later in onServiceConnected, which stores the binder, registers
 * mPlayerListener, pushes the stored JSON list and shows the notification if that was requested.
 * Until then every command returns silently, and queries return 0 or false. Service events come
 * back through mPlayerListener to the notification and to the PlayerEventListener. free and unBind
 * drop the binding and reset isCreate so that create can bind again.
 */
package com.elvitro.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.musicplayer.ui.MusicNotification;
import com.elvitro.musicplayer.utils.LogUtil;

/**
 * 使用 PlayerControl.getInstance() 获取播放器控制
 * .setCallback 监听状态
 * .setShowNotification 设置在通知栏显示状态
 * .create(context, jsonData); 创建播放器
 */
public class PlayerControl implements MusicNotification.OnNotificationListener {

    private static PlayerControl sPlayerControl;
    private static boolean linkSuccess;
    private PlayerEventListener mPlayerEventListener;

    // 是否展示通知栏
    private Boolean isShowNotification = false;
    private Context mContext;
    private IMusicPlayer mMusicPlayerService;
    private String mJsonData;
    private boolean isCreate = false;
    /**
     * Number of started activities, kept by onActivityStarted and onActivityStopped; reaching zero
     * means the app has gone to the background.
     */
    private int startedActivityCount;
    private MusicNotification mMusicNotification;
    /**
     * Set by setShowNotification and read only in onServiceConnected, so the request is honoured
     * once the binder exists.
     */
    private boolean needShowNotification = false;

    private PlayerControl() {
    }

    /**
     * Lazily creates the single instance on first use, so every caller shares the same binding and
     * listener state.
     */
    public static PlayerControl getInstance() {
        if (sPlayerControl == null) {
            sPlayerControl = new PlayerControl();
        }
        return sPlayerControl;
    }

    /**
     * Later calls are ignored while isCreate is true, including their jsonData, so a new list must
     * go through setList. Starting the service as well as binding keeps it running after unBind
     * drops the binding.
     */
    public void create(Context context, String jsonData) {
        if (!isCreate) {
            mContext = context;
            mJsonData = jsonData;
            Intent intent = new Intent(mContext, MusicService.class);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mContext.startService(intent);
            isCreate = true;
            LogUtil.e("------------- create");
        }
    }

    public void setCallback(PlayerEventListener onPlayerEventListener) {
        this.mPlayerEventListener = onPlayerEventListener;
    }

    /**
     * 0、顺序播放
     * 2、列表循环
     * 1、单曲循环
     */
    public void setPlayType(int playType) {
        if (mMusicPlayerService == null) {
            return;
        }
        // Any playType other than 0, 1 or 2 falls back to this sequential mode.
        int type = MusicService.MUSIC_PLAY_MODE_REPEAT; // 默认顺序播放
        switch (playType) {
            case 0:
                type = MusicService.MUSIC_PLAY_MODE_REPEAT; //顺序播放
                break;
            case 1:
                type = MusicService.MUSIC_PLAY_MODE_SINGLE;//单曲循环
                break;
            case 2:
                type = MusicService.MUSIC_PLAY_MODE_REPEAT;//列表循环
                break;
        }
        try {
            getMusicPlayerService().action(type, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- setPlayType " + playType);
    }

    /**
     * 设置播放列表
     *
     * @param jsonData
     */
    public void setList(String jsonData) {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_SET_LIST, jsonData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- setList " + jsonData);
    }


    /**
     * 播放
     */
    public void play() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_CONTINUE_PLAY, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!isShowNotification) {
            showNotification();
        }
        LogUtil.e("------------- play ");
    }

    /**
     * 暂停
     */
    public void pause() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            mMusicPlayerService.action(MusicService.MUSIC_ACTION_PAUSE, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- pause ");
    }

    /**
     * 停止播放器
     */
    public void stop() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            mMusicPlayerService.action(MusicService.MUSIC_ACTION_STOP, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- stop ");
    }

    /**
     * 跳转到 progress 秒
     */
    public void seek(int progress) {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            // Converts seconds to the milliseconds the service expects, e.g. 90 becomes "90000".
            // Values above 2147483 wrap around in int arithmetic.
            mMusicPlayerService.action(MusicService.MUSIC_ACTION_SEEK_PLAY, String.valueOf(progress * 1000));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- seek progress =" + progress);
    }

    /**
     * 仅记录日志，不按 URL 播放
     */
    public void playWithUrl(String url) {
        LogUtil.e("------------- playWithUrl " + url);
    }


    /**
     * 切换到指定位置播放
     */
    public void playWithIndex(int index) {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_PLAY, String.valueOf(index));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!isShowNotification) {
            showNotification();
        }
        LogUtil.e("------------- playWithIndex " + index);
    }

    /**
     * 播放下一首
     */
    public void playNext() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_NEXT, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- playNext ");
    }

    /**
     * 播放上一首
     */
    public void playPrevious() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_PREVIOUS, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- playPrevious ");
    }

    /**
     * 停止播放、取消通知栏，并解绑服务
     */
    public void free() {
        // stop runs before unbinding because it needs the binder. The binder field is cleared by
        // hand because unbinding does not call onServiceDisconnected.
        if (!isCreate || mMusicPlayerService == null) {
            return;
        }
        LogUtil.e("------------- free ");
        stop();
        // No notification exists until one was first shown.
        if (mMusicNotification != null) {
            mMusicNotification.cancelNotification();
        }
        isShowNotification = false;
        this.mContext.unbindService(mServiceConnection);
        mMusicPlayerService = null;
        isCreate = false;
    }


    /**
     * 不会停止播放，仅仅解绑服务
     */
    public void unBind() {
        // Unlike free, nothing is stopped and the notification stays, so the started service keeps
        // playing on its own.
        if (!isCreate || mMusicPlayerService == null) {
            return;
        }
        LogUtil.e("------------- unBind ");
        this.mContext.unbindService(mServiceConnection);
        mMusicPlayerService = null;
        isCreate = false;
    }

    /**
     * 设置服务连接后展示通知栏
     */
    public void setShowNotification() {
        this.needShowNotification = true;
    }

    public int getDuration() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int duration = 0;
        try {
            duration = getMusicPlayerService().getDuration();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getDuration " + duration);
        // Integer division truncates milliseconds to whole seconds, e.g. 185999 becomes 185. A
        // RemoteException leaves the result at 0.
        return duration / 1000;
    }

    public int getCurrentTimePlayed() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int currentPosition = 0;
        try {
            currentPosition = getMusicPlayerService().getCurrentPosition();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getCurrentTimePlayed " + currentPosition);
        // Truncated to whole seconds the same way as getDuration, e.g. 61500 becomes 61.
        return currentPosition / 1000;
    }

    public boolean isPlaying() {
        if (mMusicPlayerService == null) {
            return false;
        }
        boolean isPlaying = false;
        try {
            isPlaying = getMusicPlayerService().isPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- isPlaying " + isPlaying);
        return isPlaying;
    }

    public int getCurrentIndex() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int index = 0;
        try {
            index = getMusicPlayerService().getCurrentIndex();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getCurrentIndex " + index);
        return index;
    }

    public int getCurrentId() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int index = 0;
        try {
            index = getMusicPlayerService().getCurrentId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getCurrentId " + index);
        return index;
    }


    /**
     * Each event goes to the notification first; only completion, error, state and index
     * changes reach the listener, and only when one is set.
     */
    IMusicPlayerListener mPlayerListener = new IMusicPlayerListener.Stub() {
        @Override
        public void action(int action, Message message) throws RemoteException {

            LogUtil.e("PlayerControl action" + action);
            if (mMusicNotification != null) {
                mMusicNotification.onAction(action, message);
            }
            switch (action) {
                case MusicService.PLAYER_LISTENER_ACTION_STATE_CHANGE:
                    if (mPlayerEventListener != null) {
                        // For these events arg1 carries the payload: the play state here, the new
                        // index below, and the error code for errors, with arg2 turned into the
                        // extra string.
                        mPlayerEventListener.OnStateChangedCallback(message.arg1);
                    }
                    break;
                case MusicService.PLAYER_LISTENER_ACTION_INDEX_CHANGE:
                    if (mPlayerEventListener != null) {
                        mPlayerEventListener.OnIndexChangedCallback(message.arg1);
                    }
                    break;
                case MusicService.PLAYER_LISTENER_ACTION_ERROR:
                    if (mPlayerEventListener != null) {
                        mPlayerEventListener.OnErrorCallback(message.arg1, String.valueOf(message.arg2));
                    }
                    break;
                case MusicService.PLAYER_LISTENER_ACTION_COMPLETION:
                    if (mPlayerEventListener != null) {
                        mPlayerEventListener.OnCompletionCallback();
                    }
                    break;
            }
        }
    };

    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be stored before setList runs, because setList returns early while
            // it is null.
            mMusicPlayerService = IMusicPlayer.Stub.asInterface(service);
            try {
                mMusicPlayerService.registerListener(mPlayerListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The JSON given to create is pushed only when it is non-empty. Showing the
            // notification here gives it the live binder rather than null.
            if (!TextUtils.isEmpty(mJsonData)) {
                setList(mJsonData);
            }
            if (needShowNotification) {
                showNotification();
            }
            linkSuccess = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rebinds with the same connection when the service goes away. mMusicPlayerService is
            // not cleared here, so it keeps the old binder until onServiceConnected replaces it,
            // and calls made in between end in the RemoteException handlers.
            Intent intent = new Intent(mContext, MusicService.class);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    public IMusicPlayer getMusicPlayerService() {
        return mMusicPlayerService;
    }

    //===============================================================================
    //                                    Notification
    //===============================================================================

    public void onActivityStarted(Activity activity) {
        LogUtil.e("onActivityStarted");
        startedActivityCount++;
    }

    /**
     * The caller must forward activity lifecycle callbacks here. The notification appears only
     * when the count drops to exactly zero, that is when the last visible activity stops.
     */
    public void onActivityStopped(Activity activity) {
        LogUtil.e("onActivityStopped");
        startedActivityCount--;
        if (startedActivityCount == 0) {
            showNotification();
        }
    }

    /**
     * The notification is created once, with whatever binder is set at that moment, which is null
     * before the service connects. It is reused on later calls, and notifyMusic reports back
     * through onNotificationEvent.
     */
    public void showNotification() {
        LogUtil.e("showNotification");
        if (mMusicNotification == null) {
            mMusicNotification = new MusicNotification(mContext, mMusicPlayerService);
        }
        mMusicNotification.notifyMusic(this);
    }

    @Override
    public void onNotificationEvent(boolean result) {
        // A true result stops play and playWithIndex from asking for the notification again.
        isShowNotification = result;
        LogUtil.e("showNotification result=" + result);
    }
}
