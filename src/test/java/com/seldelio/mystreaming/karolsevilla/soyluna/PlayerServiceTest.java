/*
 * Robolectric tests that drive PlayerService the way the app does, with start intents carrying
 * SONGS, SELECTED and ACTIVITY and with notification-button broadcasts. Each check then reads the
 * resulting state from the service's static player and selection, its broadcasts, and the inflated
 * foreground notification. One ServiceController per test is reused across start calls, and the
 * main looper is idled after every step because broadcasts and player callbacks only run when it
 * drains. The @After hook destroys the service so static state does not leak into the next test.
 */
package com.seldelio.mystreaming.karolsevilla.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    ServiceController<PlayerService> controller;

    @Before
    public void addSongs() {
        // Three tracks of 10000 ms each. Media info is registered for both the raw URL and the %20
        // form, because "list" starts are expected to play the encoded form and "offline" starts
        // the raw one.
        for (int i = 0; i < 3; i++) {
            String url = "http://music.test/song " + i + ".mp3";
            songs.add(new ItemListTrack("id" + i, "Song " + i, url, "lyrics " + i));
            ShadowMediaPlayer.addMediaInfo(toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
            ShadowMediaPlayer.addMediaInfo(toDataSource(url.replace(" ", "%20")), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    @After
    public void destroy() {
        if (controller != null)
            controller.destroy();
    }

    PlayerService start(int selected, String activity) {
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        // Created once; a later start sends a new intent to the same instance, the way a repeated
        // startService does.
        if (controller == null)
            controller = Robolectric.buildService(PlayerService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
        // Drains queued work such as broadcast delivery and player preparation, so the checks see
        // settled state.
        idle();
        return controller.get();
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the end to return the newest broadcast of that action, since starts and track
        // changes send several.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        throw new AssertionError("no " + action);
    }

    View notificationView() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The content view is a RemoteViews, so it is applied into a real view tree to read text
        // and visibility.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    String shownName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    static boolean playing(String url) {
        // Both conditions must hold, so a track played from the raw URL fails a check made with
        // the %20 form, and the reverse.
        return PlayerService.mediaPlayer.isPlaying()
                && shadowOf(PlayerService.mediaPlayer).getDataSource().equals(toDataSource(url));
    }

    @Test
    public void startPlaysTheSelectedTrackInTheNotification() {
        PlayerService service = start(1, "list");
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        // 5 is the foreground notification id the service is expected to use; 10000 below matches
        // the registered duration.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 1", shownName());
        assertTrue(playing("http://music.test/song%201.mp3"));
        assertEquals(10000, service.maxDurations());

        start(2, "offline");
        assertTrue(playing("http://music.test/song 2.mp3"));
    }

    @Test
    public void pauseAndPlaySwapTheNotificationButtons() {
        start(0, "list");
        send(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        View view = notificationView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.player_pause).getVisibility());

        send(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        view = notificationView();
        assertEquals(View.GONE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_pause).getVisibility());

        send(PlayerService.NOTIFY_PAUSE);
        // NEXT while paused is expected to resume playback and show the pause button again.
        send(PlayerService.NOTIFY_NEXT);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        view = notificationView();
        assertEquals(View.GONE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        start(2, "list");
        // With three tracks, NEXT from index 2 wraps to 0, and PREVIOUS from 0 wraps back to 2.
        send(PlayerService.NOTIFY_NEXT);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertTrue(playing("http://music.test/song%200.mp3"));
        assertEquals("Song 0", shownName());

        send(PlayerService.NOTIFY_PREVIOUS);
        assertEquals(2, PlayerService.currentSelected);
        assertTrue(playing("http://music.test/song%202.mp3"));
        assertEquals("Song 2", shownName());

        start(0, "main");
        send(PlayerService.NOTIFY_NEXT);
        // The expected URL comes from whatever index currentSelected holds after NEXT in "main"
        // mode, encoded with %20.
        assertTrue(playing(songs.get(PlayerService.currentSelected).getTrackUrl().replace(" ", "%20")));
    }

    @Test
    public void closeExitsTheProcess() {
        start(0, "list");
        // Turns System.exit into a SecurityException that carries the status; the empty
        // checkPermission allows everything else, including the reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.sendBroadcast(new Intent(PlayerService.NOTIFY_CLOSE));
            // The broadcast is only delivered when the looper idles, so the exit surfaces from
            // idle() and must carry status 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, PlayerServiceTest::idle).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void aFinishedTrackGoesOnToTheNext() {
        start(2, "list");
        // Advancing 10000 ms, the registered duration, lets track 2 finish; the completion
        // broadcast names wrapped index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        // A further idle is needed before the next track is actually playing.
        idle();
        assertTrue(playing("http://music.test/song%200.mp3"));
        assertEquals("Song 0", shownName());
    }

    @Test
    public void notificationOpensThePreviewWhoseButtonPausesAndPlays() throws Exception {
        PlayerService service = start(1, "list");
        // Firing the notification's content intent should start PreviewActivity, captured from the
        // shadow application.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        // Maps the PlayerService component to this service's binder so the activity's bindService
        // connects to the running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(opened));
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup();
        // Delivers onServiceConnected; without it playerService stays null and the clicks below
        // would be ignored.
        idle();
        assertEquals("lyrics 1", ((TextView) preview.get().findViewById(R.id.lyrics)).getText().toString());

        ImageButton button = PreviewActivity.playPauseButton;
        button.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // The service swaps the static button's drawable to playys when paused and pausse when
        // playing.
        assertEquals(R.mipmap.playys, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(button.getDrawable()).getCreatedFromResId());

        preview.destroy();
        assertNull(PreviewActivity.playPauseButton);
    }

    @Test
    public void seekPositionMovesAndResumes() {
        // onBind returns a PlayerBinder whose getService is the same instance the controller
        // holds.
        PlayerService service = ((PlayerService.PlayerBinder) start(0, "list").onBind(null)).getService();
        send(PlayerService.NOTIFY_PAUSE);
        // Seeking while paused is expected to move to 3000 ms and resume playback.
        service.seekPosition(3000);
        idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(3000, service.currentPositions());
    }

    @Test
    public void destroyReleasesThePlayerAndTheButtons() {
        start(0, "list");
        MediaPlayer player = PlayerService.mediaPlayer;
        controller.destroy();
        // Cleared so the @After hook does not destroy the service a second time.
        controller = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // After destroy, a NEXT broadcast must leave the selection at 0 and the player null,
        // showing its receivers are gone.
        send(PlayerService.NOTIFY_NEXT);
        assertEquals(0, PlayerService.currentSelected);
        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void aSecondStartHandlesEachButtonOnce() {
        start(1, "list");
        start(0, "list");
        send(PlayerService.NOTIFY_NEXT);
        // One NEXT from index 0 must give 1; a receiver registered again by the second start would
        // advance twice, to 2.
        assertEquals(1, PlayerService.currentSelected);
        send(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());

        // Creating, binding and destroying a service that never got a start command must not
        // throw.
        Robolectric.buildService(PlayerService.class).create().bind().destroy();
    }

    @Test
    public void aSecondStartReleasesTheFirstPlayer() {
        start(1, "list");
        MediaPlayer first = PlayerService.mediaPlayer;
        start(0, "list");
        // The second start must release the player created by the first, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void playResumesWherePauseStopped() {
        PlayerService service = start(2, "list");
        // After 4900 ms of playback, pause then play must resume at 4900 rather than restart from
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        send(PlayerService.NOTIFY_PAUSE);
        send(PlayerService.NOTIFY_PLAY);
        assertEquals(4900, service.currentPositions());
    }
}
