package common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short raw sound resources through one SoundPool.
 */
public class SoundPlayer {
    private static SoundPlayer instance;

    private final Context context;
    private final SoundPool soundPool;
    /** Raw resource id to the pool's sound id. */
    private final SparseIntArray soundIds = new SparseIntArray();

    private SoundPlayer(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // A sound plays as soon as its first load has finished.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status == 0) {
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    /** Loads the resource on its first use, which plays it once loaded; later calls play it at once. */
    public synchronized void play(int rawRes) {
        int soundId = soundIds.get(rawRes, 0);
        if (soundId == 0) {
            soundIds.put(rawRes, soundPool.load(context, rawRes, 1));
        } else {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
