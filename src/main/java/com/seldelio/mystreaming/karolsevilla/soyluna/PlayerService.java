/*
 * Plays a list of audio tracks in a background service and keeps a foreground notification with
 * previous, play, pause, next and close buttons in step with it. A start command supplies the
 * track list, the selected index and a source tag. onStartCommand then builds the notification
 * through noti and starts that track. After that, changeTrack, the notification receiver and
 * onCompletion move to another index by discarding the current MediaPlayer and preparing a new
 * one. The player, list, index, URL and duration are static, so activities read them directly, and
 * bound clients reach the instance through PlayerBinder. Track changes are announced with
 * ACTION_PLAY_START, ACTION_PLAY_CHANGE and ACTION_PLAY_COMPLETED broadcasts.
 */
package com.seldelio.mystreaming.karolsevilla.soyluna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Shared player for the current track. It is replaced by a new instance on every track change
     * and is null between a release and the next creation.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Track list shared with other classes; each start command replaces it with the list passed in
     * the SONGS extra.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * track_url_start holds the current track's source, with spaces encoded as %20 unless
     * currentActivity is "offline". currentActivity is the source tag from the ACTIVITY extra;
     * "main" makes automatic and changeTrack moves pick a random index.
     */
    public static String track_url_start, currentActivity;
    /**
     * Index into songArray of the track now loaded; next and previous wrap around at both ends of
     * the list.
     */
    public static int currentSelected;
    /**
     * Length in milliseconds from getDuration, written in each prepared callback; it keeps the
     * previous track's value until the new one is prepared.
     */
    public static int duration = 0;
    public static String trackID;
    public static final String INTENT_BASE_NAME = "com.seldelio.mystreaming.karolsevilla.soyluna.PlayerService";
    /**
     * Unlike ACTION_PLAY_COMPLETED, these two action strings carry no package prefix, so receivers
     * must match the bare strings.
     */
    public final static String ACTION_PLAY_START = "PLAY_START";
    public final static String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public final static String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Notification button actions, handled by playerReceiver. The prefix is joined without a dot,
     * giving for example
     * "com.seldelio.mystreaming.karolsevilla.soyluna.PlayerServicemusicplayer.previous".
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    /**
     * The same binder is returned to every client that binds.
     */
    final IBinder mBinder = new PlayerBinder();
    /**
     * Null until noti runs; afterwards it is reused to repost the notification under id 5 whenever
     * the track or button state changes.
     */
    NotificationCompat.Builder notificationBuilder;
    RemoteViews contentView;

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer)
            mediaPlayer.start();
    }

    /**
     * Expects the extras SONGS (a serialized ArrayList), SELECTED (default 0) and ACTIVITY. The
     * start broadcast and the notification go out before the old player is released and the new
     * one is created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops any earlier foreground notification so noti can post a fresh one for the new list.
        stopForeground(true);
        // For example, "my song.mp3" becomes "my%20song.mp3"; for "offline" the next line restores
        // the raw path.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        // Tells listeners which index is starting, before the audio has been prepared.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);
        // Frees the previous track's player so two players never sound at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A newly created player is not playing, so this block runs.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // Returns at once; playback begins, and duration is set, in the prepared callback.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();

                    }
                });

            } catch (Exception e) {
                // A data source error is only printed; the new player never starts, while the
                // notification still names the track.
                e.printStackTrace();
            }
        }
        // If the process is killed, the system does not recreate the service until another
        // explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay, resuming at the current position. It then shows the
     * pausse icon when audio now plays and playys when paused on the preview screen's static
     * button. It does nothing while no player exists.
     */
    public void pauseTrack() {
        Drawable drawable;
        if (mediaPlayer != null) {
            if (mPausePlay(currentPositions())) {
                Resources res = getResources();
                // The theme-aware getDrawable overload exists from API 21; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                // The static button is null when the preview screen has not set it, so the icon
                // update is skipped.
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);

            }
        }
    }

    /**
     * Play and pause both call the toggling pauseTrack and differ only in which notification
     * button they show. Next and previous wrap: with 5 tracks, next from 4 gives 0 and previous
     * from 0 gives 4. Every branch except close reposts the notification under id 5, so it relies
     * on noti having created notificationBuilder.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (action.equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (action.equals(NOTIFY_NEXT)) {
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected = currentSelected + 1;
                }

                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (action.equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once, so onDestroy and its cleanup do not run.
                System.exit(0);
            } else if (action.equals(NOTIFY_PREVIOUS)) {

                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected = currentSelected - 1;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }

        }
    };

    /**
     * Loads the track at id, or a random one when currentActivity is "main". The random pick may
     * repeat the current index. The broadcast's SELECT is the id argument, while TRACKID and
     * LYRICS come from currentSelected, so in "main" mode they can refer to different tracks.
     */
    public void changeTrack(int id) {
        currentSelected = id;
        // Tracks started from the main list are played in random order
        if (currentActivity.equals("main")) {
            // nextInt(size) yields 0 to size - 1; an empty list makes it throw
            // IllegalArgumentException.
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", id);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // The old player is stopped and released before a new one is built, freeing its decoder
        // and network resources.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notificationBuilder != null) {
            // notificationBuilder is set only after noti() has run, so this update is skipped before the first
            // start command.
            // The new track plays, so the notification offers pause again.
            notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
            notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }

    }

    /**
     * Returns true when audio is playing after the call. Resuming seeks to the given position
     * first; with a pause at 42000 ms, playback continues from 42000 ms.
     */
    public boolean mPausePlay(int position) {
        boolean isPlaying = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Seeking also starts playback, so seeking while paused resumes the track.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the cached value: 0 before any track has been prepared, and the prior track's length
     * during a change.
     */
    public int maxDurations() {
        return duration;
    }

    /**
     * Requires a non-null player; calling it between release and recreation throws
     * NullPointerException.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Advances to the next index with wraparound, then overrides it with a random index in "main"
     * mode. ACTION_PLAY_COMPLETED carries the new index and its track id. The closing notification
     * update uses notificationBuilder, which exists once noti has run.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
        startForeground(5, notificationBuilder.build());

    }

    /**
     * stop is called only while playing; the player is released in either case, and the field is
     * cleared so later null checks see no player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The receiver field is assigned when the service is constructed, so this check passes and
        // the receiver registered in onCreate is removed.
        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    /**
     * Registers for all five notification actions before any start command, so the buttons work as
     * soon as noti posts the notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, intentFilter);

    }


    /**
     * Builds and posts the foreground notification for the track at position. Tapping it opens
     * PreviewActivity with SELECT, LYRICS and NOTI set. Request code 0 with FLAG_UPDATE_CURRENT
     * replaces the extras of any existing matching pending intent, so the tap always carries the
     * latest track.
     */
    public void noti(ArrayList<ItemListTrack> listData, int position) {
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", position);
        notificationIntent.putExtra("LYRICS", listData.get(position).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(listData.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, listData.get(position).getTrackName());
        setListeners(contentView);

        startForeground(5, notificationBuilder.build());


    }

    /**
     * Each button gets a broadcast PendingIntent with request code 0. The five stay distinct
     * because their intent actions differ. A failure here is only printed, leaving the buttons
     * without actions.
     */
    public void setListeners(RemoteViews view) {
        try {
            PendingIntent previous = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, previous);
            PendingIntent close = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, close);
            PendingIntent pause = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pause);
            PendingIntent next = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, next);
            PendingIntent play = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, play);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
