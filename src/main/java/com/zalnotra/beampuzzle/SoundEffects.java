/*
 * Loads a fixed set of sound files once and plays them by ID, each at its own volume. The
 * constructor fills the map from the sounds folder. playSound looks an ID up in that map. An ID
 * with no entry, such as BeamNoise, plays nothing and only logs the ID with a running counter.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;
import java.util.Map;

public class SoundEffects {
    /**
     * Counts the log lines for unmapped IDs, and its value is appended to each one.
     */
    int count = 0;

    Map<SoundID, SoundEffect> soundMap = new HashMap<>();

    SoundEffects() {
        soundMap.put(SoundID.TileClick,
                new SoundEffect(loadSound("click.wav"), 0.7f)
        );
        soundMap.put(SoundID.GemCrossed,
                new SoundEffect(loadSound("gem2.wav"), 0.4f)
        );
        soundMap.put(SoundID.TransporterZap,
                new SoundEffect(loadSound("transport.wav"), 1f)
        );
    }

    private Sound loadSound(String path) {
        return Gdx.audio.newSound(Gdx.files.internal("sounds/" + path));
    }

    enum SoundID {
        TileClick,
        BeamNoise,
        TransporterZap,
        GemCrossed
    }

    class SoundEffect {
        final Sound sound;
        final float volume;

        public SoundEffect(Sound sound, float volume) {

            this.sound = sound;
            this.volume = volume;
        }
    }

    public long playSound(SoundID id) {
        if (soundMap.containsKey(id)) {
            SoundEffect effect = soundMap.get(id);
            effect.sound.play(effect.volume);
            return 0;
        } else {
            Gdx.app.log("pling", id + String.valueOf(count++));
            return 0;
        }
    }
}
