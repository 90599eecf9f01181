/*
 * Runs LevelGenerator with many seeded Random instances on an 11 by 15 grid, and checks
 * SymmetryGenerator's mirror. generateLevel returns either a ByteBuffer of planes or null for a
 * failed attempt. The tests require that no seed throws, and that each teleport tile appears
 * either zero times or twice in the front plane.
 */
package com.zalnotra.beampuzzle.levelgenerator;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.zalnotra.beampuzzle.Piece;
import com.zalnotra.beampuzzle.Vec2I;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    @Test
    public void teleportsComeInPairs() {
        Gdx.app = mock(Application.class, withSettings().stubOnly());
        for (int s = 0; s < 1000; s++) {
            // Seeds 0 to 999; a null result skips the count, which then stays 0.
            ByteBuffer level = new LevelGenerator(11, 15).generateLevel(new Random(s));
            for (Piece.TileEnum teleport : new Piece.TileEnum[] {Piece.TileEnum.RAY_TELEPORT_1, Piece.TileEnum.RAY_TELEPORT_2}) {
                int count = 0;
                // The front plane follows the 165-byte back plane.
                for (int i = 165; level != null && i < 330; i++) {
                    if (level.get(i) == teleport.tileCode) count++;
                }
                // 11 by 15 gives the 165 bytes of each plane, and a pair means exactly two cells
                // with the same tile code.
                assertTrue("seed " + s, count == 0 || count == 2);
            }
        }
    }

    @Test
    public void mirrorSymmetryReflectsEveryReducedPoint() {
        // x 5 on width 8 reduces to 1, whose mirror is 6.
        ArrayList<Vec2I> points = new SymmetryGenerator(8, 6).new MirrorSymmetry(true, false).getSymmetries(new Vec2I(5, 2));
        // The reduced point comes first, then its mirror at 8 - 1 - 1 = 6, with y left at 2.
        assertEquals("[{1, 2}, {6, 2}]", points.toString());
    }
}
