/*
 * Checks that cleanUp then beautify turn plain blockers on a 3 by 3 grid into wall shapes chosen
 * from their blocker neighbours.
 */
package com.zalnotra.beampuzzle.levelgenerator;

import com.zalnotra.beampuzzle.MapGrid;
import org.junit.Test;

import static com.zalnotra.beampuzzle.Piece.TileEnum.*;
import static org.junit.Assert.assertEquals;

public class BeautifierTest {
    @Test
    public void blockersTakeTheWallShapeOfTheirBlockerNeighboursAndLoneOnesGo() {
        MapGrid map = new MapGrid(3, 3);
        map.setFront(1, 0, WALL_BLOCKER);
        map.setFront(1, 1, WALL_BLOCKER);
        map.setFront(2, 1, WALL_BLOCKER);
        map.setFront(0, 2, WALL_BLOCKER);
        // (1, 0), (1, 1) and (2, 1) touch side by side; (0, 2) touches them only diagonally and
        // ends empty.
        Beautifier beautifier = new Beautifier(3, 3);
        MapGrid walls = beautifier.beautify(beautifier.cleanUp(map));
        assertEquals(WALL_TERMINATOR_TOP, walls.front(1, 0));
        assertEquals(WALL_TURN_BL, walls.front(1, 1));
        assertEquals(WALL_TERMINATOR_RIGHT, walls.front(2, 1));
        assertEquals(EMPTY_PIECE, walls.front(0, 2));
    }
}
