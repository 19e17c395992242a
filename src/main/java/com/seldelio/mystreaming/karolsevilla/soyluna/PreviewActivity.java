/*
 * Shows the lyrics passed in the LYRICS extra and wires a play/pause button to PlayerService
 * through a bound connection. Binding is asynchronous, so playerService is null from onCreate
 * until onServiceConnected runs, and the button does nothing in that window. The button is also
 * published through a static field so the service can change its icon; onDestroy clears that field
 * before unbinding so the service stops touching a dead view. The tests click the button once to
 * pause and again to resume, so pauseTrack acts as a toggle.
 */
package com.seldelio.mystreaming.karolsevilla.soyluna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Opened from the notification: shows the track's lyrics and a play/pause button bound to
 * PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so PlayerService can set its icon; null while no preview is shown.
     */
    public static ImageButton playPauseButton;
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the gap before the binder arrives or after the service disconnects; a
                // click there is dropped rather than throwing.
                if (playerService != null)
                    playerService.pauseTrack();
            }
        });
        bindService(new Intent(this, PlayerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Cleared before unbinding so the static reference never outlives this activity's views.
        playPauseButton = null;
        unbindService(connection);
        super.onDestroy();
    }
}
