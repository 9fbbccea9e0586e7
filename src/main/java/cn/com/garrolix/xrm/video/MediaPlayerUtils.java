/*
 * Plays the new_msg raw sound on a loop through one MediaPlayer held in a static field, so every
 * MediaPlayerUtils instance and the volume callback act on the same player. getInstance lazily
 * builds the singleton, the prepared player and a VolumeChangeObserver whose listener mutes the
 * player at volume 0 and sets it to half otherwise. start and stop switch playback and take
 * account of silent ringer mode. release unregisters the observer and frees the player, and a
 * later getInstance builds both again. getInstance must run before start, because start reads
 * mContext, which only the constructor sets.
 */
package cn.com.garrolix.xrm.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import cn.com.garrolix.xrm.R;

import com.mabeijianxi.smallvideorecord2.Log;

import java.io.IOException;

public final class MediaPlayerUtils {
    /**
     * Shared by all instances. It is null before getInstance and after release.
     */
    public static MediaPlayer mMediaPlayer;
    public static Context mContext;
    public static final String RINGER_MODE_CHANGED_ACTION = "android.media.RINGER_MODE_CHANGED";
    private static MediaPlayerUtils mInstance = null;
    private final static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private final static String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private static VolumeChangeObserver mVolumeChangeObserver;

    /**
     * Writes the static context, so building any instance replaces the context that start uses for
     * every instance.
     */
    public MediaPlayerUtils(Context context) {
        mContext = context;
    }

    public static MediaPlayerUtils getInstance(Context context) {
        Log.d("hehehehe", "MediaPlayerutils的getInstance");
        // The singleton is created once with the application context and is reused even after
        // release. Only the player and the observer are rebuilt.
        if (mInstance == null) {
            mInstance = new MediaPlayerUtils(context.getApplicationContext());
        }
        if (mMediaPlayer == null) {
            Log.d("hehehehe", "MediaPlayerutils的getInstanc的创建MediaPlayer");
            mMediaPlayer = new MediaPlayer();
            // AudioAttributes need API 21. This usage plays on STREAM_DTMF, the stream older devices
            // set directly and the volume observer tracks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .build();
                mMediaPlayer.setAudioAttributes(audioAttributes);
            } else {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);
            }

            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.new_msg);
            // An IOException from setDataSource or prepare is only printed, and getInstance still
            // returns normally.
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                mMediaPlayer.prepare();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The sound repeats until stop or release is called.
            mMediaPlayer.setLooping(true);
        }

        Log.d("hehehehe", "MediaPlayerutils的getInstanc的创建VolumeChangeObserver");
        if (mVolumeChangeObserver == null) {
            mVolumeChangeObserver = new VolumeChangeObserver(context.getApplicationContext());
            mVolumeChangeObserver.registerReceiver();
            // The callback gets 0 for silent mode and a non-zero DTMF level or ringer code
            // otherwise. The player volume is therefore either 0 or 0.5, not scaled; for example,
            // a DTMF level of 7 gives 0.5 on both channels.
            mVolumeChangeObserver.setVolumeChangeListener(new VolumeChangeObserver.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(int volume) {
                    if (mMediaPlayer != null) {
                        if (volume == 0) {
                            mMediaPlayer.setVolume(0, 0);
                        } else {
                            mMediaPlayer.setVolume(0.5f, 0.5f);
                        }
                    }
                }
            });
        }
        return mInstance;
    }

    public void start() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int current = audioManager.getRingerMode();//获取系统模式
        // In silent mode the player is muted but still started below, so the loop runs without
        // being heard.
        if (current == AudioManager.RINGER_MODE_SILENT && mMediaPlayer != null) {
            //静音模式
            Log.d("hehehehe", "MediaPlayerutils的start的静音");
            mMediaPlayer.setVolume(0, 0);
        }

        // The isPlaying check keeps a running loop from being restarted. Volume is set to half
        // only outside silent mode.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            if (current != AudioManager.RINGER_MODE_SILENT) {
                mMediaPlayer.setVolume(0.5f, 0.5f);
            }
            Log.d("hehehehe", "MediaPlayerutils的start的开始播放");
            mMediaPlayer.start();//没有销毁，播放一次以后还可以再开始播放
        }
    }

    public void stop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Log.d("hehehehe", "MediaPlayerutils的stop");
            mMediaPlayer.stop();//需要prepare方法来重新回到准备状态再开始播放，否则下次无法播放
            try {
                mMediaPlayer.prepare();
            } catch (IOException e) {
            }

        }
    }

    /**
     * Both fields are set to null so the next getInstance creates a fresh observer and player.
     */
    public void release() {
        if (mVolumeChangeObserver != null) {
            mVolumeChangeObserver.unregisterReceiver();
            mVolumeChangeObserver = null;
        }
        if (mMediaPlayer != null) {
            Log.d("hehehehe", "MediaPlayerutils的release的销毁MediaPlayer");
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
