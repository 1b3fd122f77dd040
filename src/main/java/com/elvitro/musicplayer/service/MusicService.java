/*
 * A bound Android service that owns one MediaPlayer and a song list, which clients drive through
 * an IMusicPlayer binder whose action(int, String) call dispatches integer command codes. Play,
 * next, previous and track completion all go through play(), which reports a start and passes the
 * song's url to playSong. playSong resets the player and prepares it asynchronously, and
 * onPrepared then starts playback. The current action and play mode live in static fields, so
 * every reader in the process sees the same values. Events reach remote listeners through
 * sendMessage, which broadcasts a tag and a Message over a RemoteCallbackList. Audio focus is
 * requested in onCreate and abandoned in onDestroy, a full focus loss releases the player, and
 * playSong rebuilds it by calling onCreate again.
 */
package com.elvitro.musicplayer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvitro.musicplayer.IMusicPlayer;
import com.elvitro.musicplayer.IMusicPlayerListener;
import com.elvitro.musicplayer.bean.SongItemBean;
import com.elvitro.musicplayer.utils.GsonHelper;
import com.elvitro.musicplayer.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;

public class MusicService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * -1 means nothing has played yet, and continuePlaySong treats it like a stop by calling
     * play() on the current index.
     */
    public static int MUSIC_CURRENT_ACTION = -1;

    /**
     * Command codes passed as the first argument of the binder's action call, and any value
     * outside this set is handed to matchPlayMode instead.
     */
    public static final int MUSIC_ACTION_PLAY = 0xff;
    public static final int MUSIC_ACTION_NEXT = 0x101;
    public static final int MUSIC_ACTION_PREVIOUS = 0x100;
    public static final int MUSIC_ACTION_MUTE = 0x102;
    public static final int MUSIC_ACTION_PAUSE = 0x103;
    public static final int MUSIC_ACTION_STOP = 0x104;
    public static final int MUSIC_ACTION_SEEK_PLAY = 0x10e;
    public static final int MUSIC_ACTION_CONTINUE_PLAY = 0x118;
    public static final int MUSIC_ACTION_SET_LIST = 0x122;

    /**
     * Mode codes arrive through the same action call via its default branch, and their values lie
     * apart from every command code above.
     */
    public static final int MUSIC_PLAY_MODE_RANDOM = 0x7d1;
    public static final int MUSIC_PLAY_MODE_REPEAT = 0x7d2;
    public static final int MUSIC_PLAY_MODE_SINGLE = 0x7d3;
    /**
     * The default mode makes completion advance to the next index, and the last index wraps back
     * to 0.
     */
    public static int MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_REPEAT;

    private RemoteCallbackList<IMusicPlayerListener> mListenerList = new RemoteCallbackList<>();
    private MediaPlayer mMediaPlayer;
    /**
     * setListData replaces this list as a whole, and currentPosition indexes into it.
     */
    private ArrayList<SongItemBean> mSongList = new ArrayList<>();
    private int currentPosition;
    /**
     * onPrepared sets this flag, and getDuration and getCurrentPosition return 0 until it is true.
     */
    private boolean isPrepared;
    private Timer mTimer;

    public static final int PLAYER_LISTENER_ACTION_NORMAL = 0x3e9;
    public static final int PLAYER_LISTENER_ACTION_DANGER = 0x3ed;

    /**
     * Tags passed as the first argument of listener.action by the on* notifiers below.
     */
    public static final int PLAYER_LISTENER_ACTION_COMPLETION = 0xbb9;
    public static final int PLAYER_LISTENER_ACTION_ERROR = 0xbba;
    public static final int PLAYER_LISTENER_ACTION_STATE_CHANGE = 0xbbb;
    public static final int PLAYER_LISTENER_ACTION_INDEX_CHANGE = 0xbbc;

    Binder mBinder = new IMusicPlayer.Stub() {
        @Override
        public void action(int action, String args) throws RemoteException {
            switch (action) {
                case MUSIC_ACTION_PLAY:
                    // args carries the index as a decimal string, so "3" selects index 3. A
                    // non-numeric string makes parseInt throw NumberFormatException out of the
                    // call. The index change is reported even when play() skips an index outside
                    // the list.
                    onActionPlay(Integer.parseInt(args));
                    onPlayIndexChange();
                    // The state codes sent to listeners are 0 after play and continue, 1 after
                    // pause, and 2 after seek.
                    onPlayStateChange(0);
                    break;
                case MUSIC_ACTION_NEXT:
                    // In random mode, next and previous both pick a random index. randomPlay
                    // reports the index change itself.
                    if (MUSIC_CURRENT_MODE == MUSIC_PLAY_MODE_RANDOM) {
                        randomPlay();
                    } else {
                        nextSong();
                        onPlayIndexChange();
                    }
                    break;
                case MUSIC_ACTION_MUTE:
                    if (mMediaPlayer != null) {
                        // No command in this switch unmutes. Only an AUDIOFOCUS_GAIN while the
                        // action is PLAY sets the volume back to 1.0.
                        mMediaPlayer.setVolume(0, 0);
                    }
                    break;
                case MUSIC_ACTION_PREVIOUS:
                    if (MUSIC_CURRENT_MODE == MUSIC_PLAY_MODE_RANDOM) {
                        randomPlay();
                    } else {
                        previousSong();
                        onPlayIndexChange();
                    }
                    break;
                case MUSIC_ACTION_PAUSE:
                    pauseSong();
                    onPlayStateChange(1);
                    break;
                case MUSIC_ACTION_STOP:
                    stopSong();
                    break;
                case MUSIC_ACTION_SEEK_PLAY:
                    // args holds the target position in milliseconds, which is what
                    // MediaPlayer.seekTo expects. The seek only happens while the player is
                    // playing, yet state 2 is reported in every case.
                    seekPlaySong(Integer.parseInt(args));
                    onPlayStateChange(2);
                    break;
                case MUSIC_ACTION_CONTINUE_PLAY:
                    continuePlaySong();
                    onPlayStateChange(0);
                    break;
                case MUSIC_ACTION_SET_LIST:
                    // args must be a JSON array of songs, and setListData ignores a null or empty
                    // string.
                    setListData(args);
                    break;
                default:
                    // Any other value is treated as a play mode
                    matchPlayMode(action);
                    break;
            }
        }

        private void matchPlayMode(int mode) {
            switch (mode) {
                case MUSIC_PLAY_MODE_RANDOM:
                    MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_RANDOM;
                    break;
                case MUSIC_PLAY_MODE_REPEAT:
                    MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_REPEAT;
                    break;
                case MUSIC_PLAY_MODE_SINGLE:
                    MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_SINGLE;
                    break;
            }
        }

        @Override
        public void registerListener(IMusicPlayerListener listener) throws RemoteException {
            if (listener != null) {
                mListenerList.register(listener);
            }
        }

        @Override
        public void unregisterListener(IMusicPlayerListener listener) throws RemoteException {
            if (listener != null) {
                mListenerList.unregister(listener);
            }
        }

        @Override
        public SongItemBean getCurrentSongInfo() throws RemoteException {
            // Only the upper bound is checked, so an empty list with index 0 returns null.
            if (mSongList != null && currentPosition < mSongList.size()) {
                return mSongList.get(currentPosition);
            }
            return null;
        }

        @Override
        public int getDuration() throws RemoteException {
            // Returns 0 unless the player exists, has been prepared and is playing right now, so a
            // paused song reports 0 here.
            if (mMediaPlayer != null && isPrepared && mMediaPlayer.isPlaying()) {
                return mMediaPlayer.getDuration();
            }
            return 0;
        }

        @Override
        public int getCurrentPosition() throws RemoteException {
            if (mMediaPlayer != null && isPrepared && mMediaPlayer.isPlaying()) {
                return mMediaPlayer.getCurrentPosition();
            }
            return 0;
        }

        @Override
        public int getCurrentAction() throws RemoteException {
            return MUSIC_CURRENT_ACTION;
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            // Reads the recorded action rather than asking the MediaPlayer whether it is playing.
            return MUSIC_CURRENT_ACTION == MUSIC_ACTION_PLAY;
        }

        @Override
        public int getCurrentIndex() throws RemoteException {
            return currentPosition;
        }

        @Override
        public int getCurrentId() throws RemoteException {
            if (mSongList != null && mSongList.size() > currentPosition) {
                // Returns -1 when the list has no entry at the current index.
                return mSongList.get(currentPosition).id;
            }
            return -1;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // Every client that binds receives this same binder instance.
        return mBinder;
    }

    public MusicService() {
    }

    @Override
    public void onCreate() {
        // playSong calls onCreate again after a focus loss has released the player, which builds a
        // new player and requests focus again.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registers this service as the focus listener, so focus changes arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // reset followed by release frees the player's native resources. Nulling the field makes
        // the guarded methods skip any later calls.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void setListData(String listData) {
        // A null or empty string leaves the current list and index as they were. A new list resets
        // the index to 0, but nothing plays and no index change is reported.
        if (!TextUtils.isEmpty(listData)) {
            Type type = new TypeToken<ArrayList<SongItemBean>>() {
            }.getType();
            List<SongItemBean> list = GsonHelper.getGson().fromJson(listData, type);
            // The cast holds because Gson builds an ArrayList when the requested type is
            // ArrayList.
            mSongList = (ArrayList<SongItemBean>) list;
            currentPosition = 0;
        }
    }

    private void onActionPlay(int i) {
        // No range check is done here, since play() ignores an index outside the list.
        this.currentPosition = i;
        play();
    }

    private void previousSong() {
        if (currentPosition > 0) {
            currentPosition--;
        } else {
            // Wraps backwards: with 5 songs, index 0 goes to 4. An empty list stays at 0.
            currentPosition = Math.max(mSongList.size() - 1, 0);
        }
        play();
    }

    private void nextSong() {
        // The increment comes before the check. With 5 songs, index 4 becomes 5 and wraps to 0.
        // With an empty list, 0 becomes 1 and returns to 0, and play() then does nothing.
        if (++currentPosition >= mSongList.size()) {
            currentPosition = 0;
        }
        play();
    }

    private void onPlayCompletion() {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_COMPLETION;
        sendMessage(PLAYER_LISTENER_ACTION_COMPLETION, message);
    }

    private void onError(int what, int extra) {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_ERROR;
        // arg1 and arg2 carry the MediaPlayer's what and extra error codes unchanged.
        message.arg1 = what;
        message.arg2 = extra;
        sendMessage(PLAYER_LISTENER_ACTION_ERROR, message);
    }

    private void onPlayIndexChange() {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_INDEX_CHANGE;
        // arg1 carries the new index.
        message.arg1 = currentPosition;
        sendMessage(PLAYER_LISTENER_ACTION_INDEX_CHANGE, message);
    }

    private void onPlayStateChange(int state) {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_STATE_CHANGE;
        message.arg1 = state;
        sendMessage(PLAYER_LISTENER_ACTION_STATE_CHANGE, message);
    }

    private void onPlaying() {
        int currentPosition = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        Message message = Message.obtain();
        // arg1 and arg2 carry the position and the duration in milliseconds, sent under the NORMAL
        // tag.
        message.what = MUSIC_ACTION_SEEK_PLAY;
        message.arg1 = currentPosition;
        message.arg2 = duration;
        sendMessage(PLAYER_LISTENER_ACTION_NORMAL, message);
    }

    public void onPausePlay() {
        Message message = Message.obtain();
        // Listeners receive command codes such as MUSIC_ACTION_PAUSE as tags, not only the
        // PLAYER_LISTENER codes.
        message.what = MUSIC_ACTION_PAUSE;
        message.arg1 = 1;
        sendMessage(MUSIC_ACTION_PAUSE, message);
    }

    private void onStartPlay() {
        Message message = Message.obtain();
        message.what = MUSIC_ACTION_PLAY;
        message.arg1 = 1;
        sendMessage(MUSIC_ACTION_PLAY, message);
    }

    private void onStopPlay() {
        Message message = Message.obtain();
        message.what = MUSIC_ACTION_STOP;
        message.arg1 = 1;
        sendMessage(MUSIC_ACTION_PLAY, message);
    }

    private void randomPlay() {
        if (mSongList != null && mSongList.size() > 0) {
            // nextInt(size) returns 0 to size-1, for example 0 to 4 for 5 songs, and it can pick
            // the current index again. An empty list does nothing and reports no index change.
            currentPosition = new Random().nextInt(mSongList.size());
            play();
            onPlayIndexChange();
        }
    }

    private void play() {
        if (mSongList != null && currentPosition < mSongList.size()) {
            SongItemBean bean = mSongList.get(currentPosition);
            // The start is reported before the player is prepared, and even when the song's url is
            // empty.
            onStartPlay();
            playSong(bean.url);
        }
    }

    public void playSong(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (mMediaPlayer == null) {
                // Focus was lost for good and the player released: take both again.
                onCreate();
            }
            // stopSong stops a playing player and sets the action to STOP. reset then puts the
            // player in the idle state that setDataSource requires, whatever state it was in.
            stopSong();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            // prepareAsync returns at once, and onPrepared starts playback later.
            mMediaPlayer.prepareAsync();
            // PLAY is recorded before preparation finishes. An exception thrown earlier in the try
            // is printed and skips this line.
            MUSIC_CURRENT_ACTION = MUSIC_ACTION_PLAY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseSong() {
        if (mMediaPlayer != null) {
            // Nothing happens unless the player is playing, so a second pause changes no state and
            // sends no message.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                MUSIC_CURRENT_ACTION = MUSIC_ACTION_PAUSE;
                onPausePlay();
            }
        }
    }

    public void continuePlaySong() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying()) {
                // If paused, the song resumes in place. If nothing has played or it was stopped,
                // play() restarts the current index. If the action is PLAY but the player is idle,
                // for example while it prepares or after a transient focus loss, nothing happens.
                if (MUSIC_CURRENT_ACTION == MUSIC_ACTION_PAUSE) {
                    mMediaPlayer.start();
                    MUSIC_CURRENT_ACTION = MUSIC_ACTION_PLAY;
                    onStartPlay();
                } else if (MUSIC_CURRENT_ACTION == -1 || MUSIC_CURRENT_ACTION == MUSIC_ACTION_STOP) {
                    play();
                }
            }
        }
    }

    public void stopSong() {
        if (mMediaPlayer != null) {
            // A paused player is not stopped here, and its recorded action stays PAUSE.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                MUSIC_CURRENT_ACTION = MUSIC_ACTION_STOP;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    public void seekPlaySong(int pos) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(pos);
            }
        }
    }

    // Delivers the message to every registered remote listener
    private void sendMessage(int tag, Message message) {
        // RemoteCallbackList allows only one broadcast at a time, so the lock keeps calls from
        // different threads from overlapping.
        synchronized (mListenerList) {
            try {
                final int resultCallbackSize = mListenerList.beginBroadcast();
                for (int i = 0; i < resultCallbackSize; i++) {
                    IMusicPlayerListener listener = mListenerList.getBroadcastItem(i);
                    try {
                        if (listener != null) {
                            listener.action(tag, message);
                        }
                    } catch (RemoteException e) {
                        // A RemoteException from one listener is printed, and the loop goes on to
                        // the remaining listeners.
                        e.printStackTrace();
                    }
                }
            } finally {
                try {
                    // finishBroadcast runs in finally, so the list is closed for the next
                    // broadcast even if a listener throws something other than a RemoteException.
                    mListenerList.finishBroadcast();
                } catch (IllegalArgumentException e) {
                    LogUtil.e("Error while diffusing message to listener  finishBroadcast ", e);
                }
            }
        }
    }

    /**
     * Chooses the next track after a completion: random picks any index, repeat moves to the next
     * index with wrap, and single replays the current index.
     */
    private void modePlay() {
        switch (MUSIC_CURRENT_MODE) {
            case MUSIC_PLAY_MODE_RANDOM:
                randomPlay();
                break;
            case MUSIC_PLAY_MODE_REPEAT:
                nextSong();
                onPlayIndexChange();
                break;
            case MUSIC_PLAY_MODE_SINGLE:
                play();
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onError(what, extra);
        LogUtil.e("onError: " + what + "==" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        LogUtil.e("onPrepared: ");
        mMediaPlayer.start();
        // The flag is set after start, and nothing shown ever clears it.
        isPrepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.e("onCompletion: ");
        // Because modePlay runs first, listeners get the start and index messages for the next
        // track before the completion message.
        modePlay();
        onPlayCompletion();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.e("onAudioFocusChange: " + focusChange + "  mMediaPlayer = " + mMediaPlayer);
        if (mMediaPlayer == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Playback resumes only when the recorded action is still PLAY, as after a
                // transient loss, which pauses without changing it. The volume goes back to full
                // after ducking or a mute.
                if (MUSIC_CURRENT_ACTION == MUSIC_ACTION_PLAY) {
                    mMediaPlayer.start();
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    onStartPlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                stopSong();
                // The player becomes null, so the guard above skips later focus events until
                // playSong creates it again.
                mMediaPlayer.release();
                mMediaPlayer = null;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer.isPlaying()) {
                    // MUSIC_CURRENT_ACTION stays at PLAY here, so a later AUDIOFOCUS_GAIN resumes
                    // playback on its own.
                    mMediaPlayer.pause();
                    onPausePlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer.isPlaying()) {
                    // The volume drops to one tenth, and AUDIOFOCUS_GAIN raises it again only when
                    // the action is PLAY.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }
}
