/*
 * Tests MediaPlayerUtils, the ring player kept in the shared static mMediaPlayer. The instance
 * outlives the activity that asked for it without holding on to it. It loops at half volume, plays
 * silently in silent ringer mode, and recomputes its volume on ringer-mode broadcasts and on DTMF
 * volume broadcasts. Release clears the shared player, and calling it twice does not throw.
 */
package cn.com.garrolix.xrm.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.ref.WeakReference;

import cn.com.garrolix.xrm.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerUtilsTest {

    private final Context mApp = AppTestSupport.app();
    private final AudioManager mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);

    private float volume() {
        // Reads the left-channel volume that the shadow recorded on the shared player.
        return shadowOf(MediaPlayerUtils.mMediaPlayer).getLeftVolume();
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        // Idles the main looper so the receivers have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void volumeChanged(int stream, int level) {
        // Always sets the DTMF volume, but the broadcast names the stream passed in. This shows
        // whether the player reacts only to DTMF broadcasts.
        mAudio.setStreamVolume(AudioManager.STREAM_DTMF, level, 0);
        send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
    }

    @Test
    public void ringLoopsAtHalfVolumeAndFollowsRingerAndVolume() throws Exception {
        // the device's decoder: the ring is one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // asked for from a screen that then closes: the ring outlives it and does not keep it
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        MediaPlayerUtils ring = MediaPlayerUtils.getInstance(screen.get());
        WeakReference<Activity> closed = new WeakReference<>(screen.get());
        screen.pause().stop().destroy();
        screen = null;
        // The destroyed activity is garbage-collected, so the ring holds no strong reference to
        // it.
        AppTestSupport.assertCollected(closed);
        MediaPlayer player = MediaPlayerUtils.mMediaPlayer;
        ring.start();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0.5f, volume(), 0f);
        ring.stop();
        assertFalse(player.isPlaying());

        mAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring.start();
        assertTrue(player.isPlaying());
        // In silent mode the ring keeps playing at volume 0 instead of stopping.
        assertEquals(0f, volume(), 0f);
        mAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(0.5f, volume(), 0f);
        // DTMF set to 0 gives volume 0. A MUSIC broadcast after DTMF is raised to 5 leaves it at
        // 0. Only the DTMF broadcast brings it back to 0.5.
        volumeChanged(AudioManager.STREAM_DTMF, 0);
        assertEquals(0f, volume(), 0f);
        volumeChanged(AudioManager.STREAM_MUSIC, 5);
        assertEquals(0f, volume(), 0f);
        volumeChanged(AudioManager.STREAM_DTMF, 5);
        assertEquals(0.5f, volume(), 0f);

        ring.release();
        assertNull(MediaPlayerUtils.mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // A second release finds no player and must not throw.
        ring.release();
    }
}
