/*
 * Checks the puzzle rules on small hand-built grids without a graphics backend: dragging a movable
 * corner through Level, and tracing the ray through MapEvaluator.updateRay. Each grid starts as
 * floor, gets a few front pieces, and is judged by the trace's result, the PathStats counters and
 * the ray layer left behind. In the ray tests a gem sits where the ray should arrive, with a wall
 * right after it.
 */
package com.zalnotra.beampuzzle;

import org.junit.Test;

import static com.zalnotra.beampuzzle.Piece.TileEnum.*;
import static com.zalnotra.beampuzzle.RayDirection.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

/**
 * The rules a level rests on: moving a corner, and the ray's way through the pieces.
 */
public class MapRulesTest {
    /**
     * setSelectionDrag takes a SoundEffects; the mock turns any sound calls into no-ops.
     */
    private final SoundEffects sounds = mock(SoundEffects.class);

    /**
     * Every back cell is floor, since a corner will not move onto an empty back tile.
     */
    private static MapGrid floor(int width, int height) {
        MapGrid map = new MapGrid(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                map.setBack(x, y, FLOOR_2);
            }
        }
        return map;
    }

    private static boolean trace(MapGrid map, MapEvaluator.PathStats stats) {
        // Builds the level info from the same map; shootAtCorner passes null stats when the
        // counters are not checked.
        return MapEvaluator.updateRay(map, MapEvaluator.levelInfo(map), 1000, 0, stats);
    }

    /** Drags the corner at (x, 0) 40 pixels to the right. */
    private void dragRight(MapGrid map, int x) {
        Level level = new Level(map, null);
        // Tiles are 64 pixels: the press is at the centre of tile (x, 0) and the drag ends at x *
        // 64 + 72, 40 pixels right, more than half a tile.
        level.select(new Vec2I(x, 0), new Vec2I(x * 64 + 32, 32));
        level.setSelectionDrag(new Vec2I(x * 64 + 72, 32), sounds);
    }

    @Test
    public void aDragOfMoreThanHalfATileMovesACornerOneCell() {
        MapGrid map = floor(3, 1);
        map.setFront(0, 0, MOVABLE_TL);
        Level level = new Level(map, null);
        level.select(new Vec2I(0, 0), new Vec2I(32, 32));
        // From 32 to 64 is 32 pixels, exactly half a tile, and the corner stays; 65 is 33 pixels
        // and moves it.
        level.setSelectionDrag(new Vec2I(64, 32), sounds);
        assertEquals(MOVABLE_TL, map.front(0, 0));
        level.setSelectionDrag(new Vec2I(65, 32), sounds);
        assertEquals(EMPTY_PIECE, map.front(0, 0));
        assertEquals(MOVABLE_TL, map.front(1, 0));
    }

    @Test
    public void aDragIntoAFrontPieceAnEmptyBackTileOrTheEdgeLeavesTheCorner() {
        MapGrid wall = floor(3, 1);
        wall.setFront(0, 0, MOVABLE_TL);
        wall.setFront(1, 0, WALL_BLOCKER);
        dragRight(wall, 0);
        assertEquals(MOVABLE_TL, wall.front(0, 0));

        MapGrid hole = floor(3, 1);
        hole.setFront(0, 0, MOVABLE_TL);
        hole.setBack(1, 0, EMPTY_PIECE);
        dragRight(hole, 0);
        assertEquals(MOVABLE_TL, hole.front(0, 0));

        MapGrid edge = floor(3, 1);
        // On a 3-wide row the corner in column 2 is dragged past the right edge; it neither moves
        // nor reappears in column 0.
        edge.setFront(2, 0, MOVABLE_TL);
        dragRight(edge, 2);
        assertEquals(MOVABLE_TL, edge.front(2, 0));
        assertEquals(EMPTY_PIECE, edge.front(0, 0));
    }

    /** Shoots the ray into a corner at (3, 3) with a gem on the expected way out, walled behind. */
    private static boolean shootAtCorner(Piece.TileEnum corner, RayDirection in, RayDirection out) {
        MapGrid map = floor(7, 7);
        Vec2I at = new Vec2I(3, 3);
        map.setFront(at, corner);
        // The source sits two cells back along the incoming direction and fires that way.
        map.setFront(at.subtract(in.toDirectionVector().scale(2)), in.raySourceTile());
        // Gem one cell out and wall two cells out make the trace succeed only when the ray leaves
        // by the expected side.
        map.setFront(at.add(out.toDirectionVector()), GEM_RED);
        map.setFront(at.add(out.toDirectionVector().scale(2)), WALL_BLOCKER);
        return trace(map, null);
    }

    @Test
    public void everyCornerTurnsTheRayFromItsTwoOpenSidesAndStopsItFromTheOthers() {
        Object[][] turns = {
            {MOVABLE_TL, RAY_UP, RAY_RIGHT}, {MOVABLE_TL, RAY_LEFT, RAY_DOWN},
            {MOVABLE_TR, RAY_RIGHT, RAY_DOWN}, {MOVABLE_TR, RAY_UP, RAY_LEFT},
            {MOVABLE_BR, RAY_DOWN, RAY_LEFT}, {MOVABLE_BR, RAY_RIGHT, RAY_UP},
            {MOVABLE_BL, RAY_LEFT, RAY_UP}, {MOVABLE_BL, RAY_DOWN, RAY_RIGHT},
        };
        for (Object[] turn : turns) {
            Piece.TileEnum corner = (Piece.TileEnum) turn[0];
            RayDirection in = (RayDirection) turn[1];
            RayDirection out = (RayDirection) turn[2];
            assertTrue(corner + " " + in, shootAtCorner(corner, in, out));
            // Frozen corners turn the ray the same way.
            assertTrue(corner.frozenVariant() + " " + in, shootAtCorner(corner.frozenVariant(), in, out));
            // Coming in along the way out meets the corner's closed side.
            assertFalse(corner + " " + out, shootAtCorner(corner, out, out));
        }
    }

    @Test
    public void aTeleportSendsTheRayOnFromItsPartnerInTheSameDirection() {
        MapGrid map = floor(7, 7);
        map.setFront(0, 1, RAY_SOURCE_RIGHT);
        // The source at (0, 1) fires right into this teleport; its partner at (4, 5) sends the ray
        // right on to the gem at (5, 5).
        map.setFront(2, 1, RAY_TELEPORT_1);
        map.setFront(4, 5, RAY_TELEPORT_1);
        map.setFront(5, 5, GEM_RED);
        map.setFront(6, 5, WALL_BLOCKER);
        MapEvaluator.MapInfo info = MapEvaluator.levelInfo(map);
        MapEvaluator.PathStats stats = new MapEvaluator.PathStats();
        assertTrue(MapEvaluator.updateRay(map, info, 1000, 0, stats));
        assertEquals(1, stats.transports);
        // Transporters are keyed by tile code, and the pair used is marked active.
        assertTrue(info.transporters.get(RAY_TELEPORT_1.tileCode).isActive);
    }

    @Test
    public void aRayLeavingOneEdgeComesBackAtTheOpposite() {
        MapGrid map = floor(5, 1);
        // From column 3 the ray goes right to column 4, leaves the 5-wide row, re-enters at column
        // 0 and reaches the gem at 1: one wrap.
        map.setFront(3, 0, RAY_SOURCE_RIGHT);
        map.setFront(1, 0, GEM_RED);
        map.setFront(2, 0, WALL_BLOCKER);
        MapEvaluator.PathStats stats = new MapEvaluator.PathStats();
        assertTrue(trace(map, stats));
        assertEquals(1, stats.wraps);
    }

    @Test
    public void passPiecesLetTheRayThroughAlongTheirAxisOnly() {
        for (Piece.TileEnum pass : new Piece.TileEnum[] {PASS_HORIZONTAL, PASS_VERTICAL}) {
            MapGrid map = floor(5, 1);
            map.setFront(0, 0, RAY_SOURCE_RIGHT);
            map.setFront(1, 0, pass);
            map.setFront(2, 0, GEM_RED);
            map.setFront(3, 0, WALL_BLOCKER);
            // The horizontal pass lets the rightward ray reach the gem and marks RAY_HORIZONTAL in
            // its cell; the vertical one stops it and its cell carries no ray.
            assertEquals(pass.toString(), pass == PASS_HORIZONTAL, trace(map, null));
            assertEquals(pass == PASS_HORIZONTAL ? RAY_HORIZONTAL : EMPTY_PIECE, map.ray(1, 0));
        }
    }

    @Test
    public void aBlockingPieceEndsTheTraceWhereItStands() {
        MapGrid map = floor(6, 1);
        map.setFront(0, 0, RAY_SOURCE_RIGHT);
        map.setFront(3, 0, WALL_BLOCKER);
        map.setFront(4, 0, GEM_RED);
        MapEvaluator.PathStats stats = new MapEvaluator.PathStats();
        assertFalse(trace(map, stats));
        // Only cells 1 and 2 are crossed before the wall at 3, so the length is 2 and the wall
        // cell carries no ray.
        assertEquals(2, stats.length);
        assertEquals(RAY_HORIZONTAL, map.ray(2, 0));
        assertEquals(EMPTY_PIECE, map.ray(3, 0));
    }
}
