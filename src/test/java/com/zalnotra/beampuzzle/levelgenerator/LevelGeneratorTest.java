package com.zalnotra.beampuzzle.levelgenerator;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import org.junit.Test;

import java.util.Random;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

public class LevelGeneratorTest {
    @Test
    public void layoutsWithoutMovablePiecesFailTheAttemptInsteadOfThrowing() {
        // The generator logs through Gdx.app.
        Gdx.app = mock(Application.class, withSettings().stubOnly());
        // Each seed gives a level or null; none throws.
        for (int s = 0; s < 10000; s++) {
            new LevelGenerator(11, 15).generateLevel(new Random(s));
        }
    }
}
