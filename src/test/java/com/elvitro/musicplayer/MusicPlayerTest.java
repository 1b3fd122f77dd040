/*
 * Drives PlayerControl over a three-song JSON list against Robolectric's media player and a
 * directly bound MusicService. It checks play, pause, seek, wraparound, errors, notification
 * buttons, freeing, and what follows a finished song. Each test starts from a fresh singleton with
 * media info registered for every song URL and a listener that writes each callback into events,
 * and each test ends with free. Time moves only through idle, so playback position, the scheduled
 * error and song completion all follow the shadow main looper clock.
 */
package com.elvitro.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.elvitro.musicplayer.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private static final String SONGS = "[{\"id\":11,\"title\":\"小星星\",\"artist\":\"童谣\",\"url\":\"http://musicapp.example/0.mp3\"},"
            + "{\"id\":12,\"title\":\"两只老虎\",\"artist\":\"童谣\",\"url\":\"http://musicapp.example/1.mp3\"},"
            + "{\"id\":13,\"title\":\"欢乐颂\",\"artist\":\"贝多芬\",\"url\":\"http://musicapp.example/2.mp3\"}]";
    /**
     * Each song lasts 60000 ms, so getDuration reports 60 and one idle(SONG_MS) plays a song to
     * its end.
     */
    private static final int SONG_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerControl player;
    private final List<String> events = new ArrayList<>();

    /**
     * Does what Android does when the app binds MusicService: creates it and hands its binder to
     * the connection.
     */
    @Before
    public void createPlayer() {
        // PlayerControl keeps a static instance. Clearing it makes getInstance build a new one, so
        // no state carries over from an earlier test.
        ReflectionHelpers.setStaticField(PlayerControl.class, "sPlayerControl", null);
        player = PlayerControl.getInstance();
        MusicService service = Robolectric.setupService(MusicService.class);
        // Registering the binder under MusicService's component makes any bind to that component
        // connect to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        for (int i = 0; i < 3; i++) {
            // A preparation delay of 0 ms makes each song ready as soon as the looper runs.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SONG_MS, 0);
            if (i == 2) {
                // Only the third URL gets an error, 1000 ms into playback; the first test reaches
                // it with idle(1000).
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            }
            // These URLs must match the url fields in SONGS exactly, or the shadow player has no
            // info for that source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://musicapp.example/" + i + ".mp3"), info);
        }
        player.setCallback(new PlayerEventListener() {
            public void OnStateChangedCallback(int state) { events.add("state " + state); }
            public void OnIndexChangedCallback(int index) { events.add("index " + index); }
            public void OnErrorCallback(int error, String extra) { events.add("error " + error + " " + extra); }
            public void OnCompletionCallback() { events.add("completion"); }
        });
        player.create(app, SONGS);
        // Lets the service connection, and any work that create posted, run before a test begins.
        idle(0);
    }

    @After
    public void freePlayer() {
        player.free();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playerPlaysTheListAndReportsEvents() {
        player.setPlayType(0);
        player.playWithIndex(1);
        idle(0);
        assertTrue(events.contains("index 1"));
        // Playing is reported as state 0 and pausing as state 1, as the pause and play checks
        // below confirm.
        assertTrue(events.contains("state 0"));
        assertTrue(player.isPlaying());
        assertEquals(1, player.getCurrentIndex());
        assertEquals(12, player.getCurrentId());
        // 60000 ms divided by 1000 gives 60. getDuration works in seconds, and seek and
        // getCurrentTimePlayed use the same unit.
        assertEquals(SONG_MS / 1000, player.getDuration());

        player.seek(30);
        idle(0);
        assertEquals(30, player.getCurrentTimePlayed());
        player.pause();
        assertFalse(player.isPlaying());
        assertEquals("state 1", events.get(events.size() - 1));
        player.play();
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals("state 0", events.get(events.size() - 1));
        player.stop();
        assertFalse(player.isPlaying());

        player.playNext();
        assertEquals(2, player.getCurrentIndex());
        player.playNext();
        // From the last index, 2, next wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, player.getCurrentIndex());
        player.playPrevious();
        assertEquals(2, player.getCurrentIndex());
        idle(1000);
        assertEquals("error " + MediaPlayer.MEDIA_ERROR_UNKNOWN + " -1004", events.get(events.size() - 1));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsMoveThePlayer() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        player.playWithIndex(0);
        idle(0);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("小星星", shadowOf(notification).getContentTitle());
        assertEquals("童谣", shadowOf(notification).getContentText());
        assertEquals(3, notification.actions.length);

        // By index the actions are previous, play-pause and next, and the same play-pause action
        // toggles in both directions.
        notification.actions[1].actionIntent.send();
        idle(0);
        assertFalse(player.isPlaying());
        notification.actions[1].actionIntent.send();
        idle(0);
        assertTrue(player.isPlaying());
        notification.actions[2].actionIntent.send();
        idle(0);
        assertEquals(1, player.getCurrentIndex());
        assertEquals("两只老虎", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        notification.actions[0].actionIntent.send();
        idle(0);
        assertEquals(0, player.getCurrentIndex());

        player.free();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // free unbinds the one connection that create made and removes the notification.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(player.isPlaying());
    }

    @Test
    public void freeingEarlyAnEmptyListAndLostFocusLeaveThePlayerUsable() throws Exception {
        player.free();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        player.create(app, "[]");
        idle(0);
        player.playPrevious();
        // On an empty list playPrevious leaves the index at 0 and does not throw.
        assertEquals(0, player.getCurrentIndex());

        player.setList(SONGS);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Delivers a permanent focus loss through the listener from the player's last focus
        // request; the player must still play afterwards.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        player.getMusicPlayerService().action(MusicService.MUSIC_ACTION_MUTE, "");
        player.playWithIndex(1);
        idle(0);
        assertEquals(SONG_MS / 1000, player.getDuration());
    }

    @Test
    public void aCompletedSongIsFollowedAsThePlayTypeSays() {
        player.playWithIndex(0);
        idle(0);
        player.setPlayType(1);
        // Each idle(SONG_MS) ends the current song once. Play type 1 replays index 0, then type 2
        // moves to 1, then type 0 moves to 2.
        idle(SONG_MS);
        assertEquals(0, player.getCurrentIndex());
        assertEquals("completion", events.get(events.size() - 1));

        player.setPlayType(2);
        idle(SONG_MS);
        assertEquals(1, player.getCurrentIndex());

        player.setPlayType(0);
        idle(SONG_MS);
        assertEquals(2, player.getCurrentIndex());
    }
}
