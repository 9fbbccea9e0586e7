/*
 * Turns system broadcasts about volume and ringer mode into calls on one VolumeChangeListener.
 * registerReceiver makes a receiver that holds the observer only through a WeakReference and
 * subscribes it to the volume-changed and ringer-mode-changed actions on the stored context. The
 * receiver looks the listener up on each broadcast, so it may be set before or after registering.
 * A volume change is passed on only for the DTMF stream and only outside silent mode, carrying the
 * current DTMF level. A ringer change is passed on as code 0, 2 or 1, in the same int the listener
 * receives for volume levels.
 */
package cn.com.garrolix.xrm.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.mabeijianxi.smallvideorecord2.Log;

import java.lang.ref.WeakReference;

/**
 * This class is used for observing System volume changing event, and
 * realizing listening onVolumeChanged();
 * Usage:
 * VolumeChangeObserver volumeChangeObserver = new VolumeChangeObserver(this);
 * volumeChangeObserver.registerReceiver();
 * volumeChangeObserver.setVolumeChangeListener(VolumeChangeListener);
 * don't forget to call unregisterReceiver when not used.
 *
 */
public class VolumeChangeObserver {
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Tracks registration so that unregisterReceiver does nothing unless registerReceiver has run.
     */
    private boolean mRegistered = false;

    private VolumeBroadcastReceiver mVolumeBroadcastReceiver;

    private VolumeChangeListener mVolumeChangeListener;

    /**
     * Action and extra names matched against incoming intents. MediaPlayerUtils declares the same
     * values.
     */
    private final static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private final static String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static final String RINGER_MODE_CHANGED_ACTION = "android.media.RINGER_MODE_CHANGED";

    public VolumeChangeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reurn current mAudioManager volume
     */
    public int getCurrentDtmfVolume() {
        // -1 means no AudioManager is available. The receiver skips negative levels.
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_DTMF);
        }
        return -1;
    }

    /**
     * Reurn the max system volume
     */
    public int getMaxDtmfVolume() {
        if (mAudioManager != null) {
            return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
        }
        // Fallback maximum used when no AudioManager is available.
        return 15;
    }

    public VolumeChangeListener getVolumeChangeListener() {
        return mVolumeChangeListener;
    }

    public void setVolumeChangeListener(VolumeChangeListener volumeChangeListener) {
        mVolumeChangeListener = volumeChangeListener;
    }

    /**
     * register volume change broadcast receiver
     */
    public void registerReceiver() {
        // A new receiver is built on each call and bound to this observer.
        mVolumeBroadcastReceiver = new VolumeBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction(VOLUME_CHANGED_ACTION);
        intentFilter.addAction(RINGER_MODE_CHANGED_ACTION);
        mContext.registerReceiver(mVolumeBroadcastReceiver, intentFilter);
        mRegistered = true;
    }

    /**
     * unregister volume change broadcast receiver
     */
    public void unregisterReceiver() {
        if (mRegistered) {
            // If unregistering throws, the exception is printed and the listener and flag stay
            // unchanged, because the assignments after the call are skipped.
            try {
                mContext.unregisterReceiver(mVolumeBroadcastReceiver);
                mVolumeChangeListener = null;
                mRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * register listening volume changing event
     *
     */
    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    /**
     * Static and holding only a weak reference, so the registered receiver does not keep the
     * observer reachable on its own.
     */
    private static class VolumeBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<VolumeChangeObserver> mObserverWeakReference;

        public VolumeBroadcastReceiver(VolumeChangeObserver observer) {
            mObserverWeakReference = new WeakReference<>(observer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            VolumeChangeObserver observer = mObserverWeakReference.get();
            VolumeChangeListener volumeChangeListener = observer
                    .getVolumeChangeListener();
            // The ringer mode is read once per broadcast and used by both branches below.
            int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // Only DTMF stream changes pass this check. A missing stream extra defaults to -1,
            // which never matches.
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) ==
                    AudioManager.STREAM_DTMF) {
                if (observer != null
                        && volumeChangeListener != null) {
                    int currentVolume = observer.getCurrentDtmfVolume();
                    if (currentVolume >= 0) {
                        // In silent mode volume changes are not passed on, so a mute applied on
                        // entering silent mode is not undone by volume keys.
                        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                            Log.d("hehehehe","VolumeChangeObserver的onreceive的销毁MediaPlayer");
                            volumeChangeListener.onVolumeChanged(currentVolume);
                        }
                    }
                }
            }

            if (RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                // Any ringer mode other than these three produces no callback.
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_SILENT:
                        //静音模式
                        if (volumeChangeListener != null) {
                            volumeChangeListener.onVolumeChanged(0);
                        }
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        //震动模式
                        if (volumeChangeListener != null) {
                            // Vibrate is reported as 2. That value is non-zero, so the
                            // MediaPlayerUtils listener sets half volume rather than muting.
                            volumeChangeListener.onVolumeChanged(2);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        //铃声模式
                        if (volumeChangeListener != null) {
                            volumeChangeListener.onVolumeChanged(1);
                        }
                        break;
                }
            }
        }

    }
}
