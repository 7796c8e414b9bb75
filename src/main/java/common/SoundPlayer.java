package common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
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
    /** Sound id to whether its load has finished. */
    private final SparseBooleanArray loaded = new SparseBooleanArray();
    /** Sound ids asked to play while still loading. */
    private final SparseBooleanArray pendingPlays = new SparseBooleanArray();

    private SoundPlayer(Context context) {
        this.context = context;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(attributes)
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                onLoaded(sampleId, status == 0);
            }
        });
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Loads the resource on its first use and plays it once the load has finished; later calls
     * play the loaded sound at once.
     */
    public synchronized void play(int rawRes) {
        int soundId = soundIds.get(rawRes, 0);
        if (soundId == 0) {
            soundId = soundPool.load(context, rawRes, 1);
            soundIds.put(rawRes, soundId);
            pendingPlays.put(soundId, true);
        } else if (loaded.get(soundId)) {
            playSound(soundId);
        } else {
            pendingPlays.put(soundId, true);
        }
    }

    private synchronized void onLoaded(int soundId, boolean success) {
        boolean pending = pendingPlays.get(soundId);
        pendingPlays.delete(soundId);
        if (!success) {
            // Forget the failed load, so the next play loads the resource again.
            int index = soundIds.indexOfValue(soundId);
            if (index >= 0) {
                soundIds.removeAt(index);
            }
            return;
        }
        loaded.put(soundId, true);
        if (pending) {
            playSound(soundId);
        }
    }

    private void playSound(int soundId) {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
