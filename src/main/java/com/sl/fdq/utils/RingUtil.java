/*
 * Loads ten alarm sounds into one process-wide SoundPool and plays or stops them at a volume
 * scaled to the media stream. The pool and its key-to-sample map are static and filled once, by
 * the first instance built. Play calls return a stream id that callers keep and later pass to
 * stopSound; the notification receiver, for example, stops the stream stored under "ALLRINGID".
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.sl.fdq.activity.R;

import java.util.HashMap;

public class RingUtil {
    /**
     * Static, so every instance and getInstance caller shares one pool of up to 10 simultaneous
     * streams.
     */
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;
    private static RingUtil mInstance;

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore the
     * context.
     */
    public synchronized static RingUtil getInstance(Context mContext) {
        if (mInstance == null) {
            mInstance = new RingUtil(mContext);
        }
        return mInstance;
    }

    public RingUtil(Context context) {
        // The constructor is public, but this check keeps the pool from being loaded twice.
        if (soundPool == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap = new HashMap<Integer, Integer>();
            // Keys 1 to 10 map to the sample ids that load returns. Loading is asynchronous, so
            // playing before a sample finishes loading yields no sound.
            soundPoolMap.put(1, soundPool.load(context, R.raw.alarm, 1));
            soundPoolMap.put(2, soundPool.load(context, R.raw.ring02, 2));
            soundPoolMap.put(3, soundPool.load(context, R.raw.ring03, 3));
            soundPoolMap.put(4, soundPool.load(context, R.raw.ring04, 4));
            soundPoolMap.put(5, soundPool.load(context, R.raw.ring05, 5));
            soundPoolMap.put(6, soundPool.load(context, R.raw.ring06, 6));
            soundPoolMap.put(7, soundPool.load(context, R.raw.ring07, 7));
            soundPoolMap.put(8, soundPool.load(context, R.raw.ring08, 8));
            soundPoolMap.put(9, soundPool.load(context, R.raw.ring09, 9));
            soundPoolMap.put(10, soundPool.load(context, R.raw.ring10, 10));
        }
    }

    public int playSound(int sound, int loop, Context context) {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales playback to the media stream setting: current 6 of max 15 gives 0.4 on both
        // channels.
        float volume = streamVolumeCurrent / streamVolumeMax;
        // The loop argument follows SoundPool: 0 plays once and -1 loops until stopped. It returns
        // the stream id, or 0 if play failed.
        return soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1f);
    }

    public int playSound(int loop, Context context) {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;
        // Passes 1 straight to SoundPool as the sample id without looking it up in soundPoolMap.
        return soundPool.play(1, volume, volume, 1, loop, 1f);
    }

    /**
     * Takes a stream id returned by playSound, not a sound key.
     */
    public void stopSound(int streamId) {
        soundPool.stop(streamId);
    }
}
