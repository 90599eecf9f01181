/*
 * Traces a beam across a tile grid to decide whether a puzzle layout is solved and to score how
 * hard it is. levelInfo scans the front layer once for the beam source, the gem total and the
 * paired teleport tiles. updateRay then walks the beam from that source, redraws the grid's ray
 * layer and can fill a PathStats record. calculateDifficulty builds a copy with the solution
 * pieces placed, runs updateRay on it and turns the path statistics into a score. updateRay reads
 * the source, gem total and teleport ends from a MapInfo, so that MapInfo must come from the same
 * puzzle.
 */
package com.zalnotra.beampuzzle;

import java.util.HashMap;
import java.util.Map;

public class MapEvaluator {

    /**
     * Facts that levelInfo reads from a grid's front layer; transporters maps a teleport tile's
     * tileCode to the Transporter for the cells that carry that tile.
     */
    public static class MapInfo {
        /**
         * Number of gem tiles across the four colours; updateRay reports success once the beam has
         * collected at least this many.
         */
        int numGems;
        Vec2I rayGunPos;
        RayDirection rayGunDirection;
        Map<Integer, Transporter> transporters = new HashMap<Integer, Transporter>();
    }

    /**
     * Counters that updateRay fills in while it traces; callers pass null to skip them.
     */
    static class PathStats {
        /**
         * Raised for each coordinate that has to be wrapped back onto the grid, both on plain
         * steps and after a turn or teleport; updateRay adds to it but only resets transports.
         */
        int wraps = 0;
        int transports = 0;
        /**
         * Set when the trace ends to the number of steps taken: the step at which the beam was
         * blocked, or maxSteps if it never was.
         */
        int length = 0;
        int gemsCrossed = 0;
    }

    /**
     * Scans every cell row by row; if there are several source tiles, the one scanned last
     * (highest y, then highest x) sets the position and direction.
     */
    static MapInfo levelInfo(final MapGrid level)
    {
        MapInfo info = new MapInfo();
        for (int y = 0; y < level.getSize().y; y++)
        {
            for (int x = 0; x < level.getSize().x; x++)
            {
                Piece.TileEnum front = level.front(x,y);
                if (front == Piece.TileEnum.RAY_SOURCE_DOWN || front == Piece.TileEnum.RAY_SOURCE_UP ||
                        front == Piece.TileEnum.RAY_SOURCE_LEFT || front == Piece.TileEnum.RAY_SOURCE_RIGHT)
                {
                    info.rayGunPos = new Vec2I(x, y);
                    if (front == Piece.TileEnum.RAY_SOURCE_DOWN)
                        info.rayGunDirection = RayDirection.RAY_DOWN;
                    if (front == Piece.TileEnum.RAY_SOURCE_UP)
                        info.rayGunDirection = RayDirection.RAY_UP;
                    if (front == Piece.TileEnum.RAY_SOURCE_LEFT)
                        info.rayGunDirection = RayDirection.RAY_LEFT;
                    if (front == Piece.TileEnum.RAY_SOURCE_RIGHT)
                        info.rayGunDirection = RayDirection.RAY_RIGHT;
                }
                if (front == Piece.TileEnum.GEM_GREEN || front == Piece.TileEnum.GEM_PURPLE || front == Piece.TileEnum.GEM_RED || front == Piece.TileEnum.GEM_YELLOW)
                    info.numGems++;
                // The first cell found with a given teleport code creates the Transporter, and
                // each matching cell, including that first one, is then passed to setB, so the
                // last cell found ends up as end b.
                if (front == Piece.TileEnum.RAY_TELEPORT_1 || front == Piece.TileEnum.RAY_TELEPORT_2)
                {
                    int transporterId = front.tileCode;
                    if (!info.transporters.containsKey(transporterId))
                        info.transporters.put(transporterId, new Transporter(new Vec2I(x,y)));
                    info.transporters.get(transporterId).setB(new Vec2I(x, y));
                }
            }
        }
        return info;
    }

    /**
     * Traces the beam for at most maxSteps steps, marks each cell it passes in the ray layer, and
     * returns true once the gems collected reach info.numGems. A gem counts only if it is hit at a
     * step no later than successStep, unless successStep is zero or less. Cells reached before
     * step successStep are also marked in the solution-strength layer. With no gems on the map the
     * result is true even if the beam stops at once.
     */
    static boolean updateRay(MapGrid level, final MapInfo info, int maxSteps, int successStep, PathStats stats)
    {
        boolean success = false;
        if (stats != null)
            stats.transports = 0;
        // Clearing first copies the old ray into the grid's history layer, which setRay compares
        // against, and wipes the previous path so that only this trace is drawn.
        level.clearRay();
        RayDirection rayGunDirection = info.rayGunDirection;
        Vec2I rayGunPos = info.rayGunPos;
        // Every pair starts inactive, and only the pairs the beam enters are switched on below.
        for (Transporter t : info.transporters.values())
            t.isActive = false;
        int step = 0;
        int numGems = 0;
        for (; step < maxSteps; step++)
        {
            Vec2I nextRayGunPos = rayGunPos.add(rayGunDirection.toDirectionVector());
            Vec2I corrected = nextRayGunPos.wrap(level.getSize());
            if (stats != null && !nextRayGunPos.equals(corrected))
                stats.wraps++;
            // Follows a chain of transition pieces within one step: each corner or teleport moves
            // the beam to a new cell, which may be another transition piece. The walk ends at a
            // plain cell or at a piece that leaves the beam where it was.
            do
            {
                if(level.front(corrected).isTransitionPiece())
                {
                    Vec2I piecePos = new Vec2I(corrected);
                    Piece.TileEnum curPiece = level.front(corrected);

                    // A corner turns the beam only when it arrives from one of its two open sides,
                    // and it moves the beam one cell on in the new direction. For example, a
                    // top-left corner at (3,5) hit while moving up sends the beam right to (4,5).
                    // Any other arrival direction leaves corrected unchanged, and the check below
                    // then stops the beam.
                    if (curPiece == Piece.TileEnum.MOVABLE_TL || curPiece == Piece.TileEnum.IMMOVABLE_TL)
                    {
                        if (rayGunDirection == RayDirection.RAY_UP)
                        {
                            rayGunDirection = RayDirection.RAY_RIGHT;
                            corrected = new Vec2I(corrected.x + 1, corrected.y);
                        }
                        else if (rayGunDirection == RayDirection.RAY_LEFT)
                        {
                            rayGunDirection = RayDirection.RAY_DOWN;
                            corrected = new Vec2I(corrected.x, corrected.y + 1);
                        }
                    }
                    if (curPiece == Piece.TileEnum.MOVABLE_TR || curPiece == Piece.TileEnum.IMMOVABLE_TR)
                    {
                        if (rayGunDirection == RayDirection.RAY_RIGHT)
                        {
                            rayGunDirection = RayDirection.RAY_DOWN;
                            corrected = new Vec2I(corrected.x, corrected.y + 1);
                        }
                        else if (rayGunDirection == RayDirection.RAY_UP)
                        {
                            rayGunDirection = RayDirection.RAY_LEFT;
                            corrected = new Vec2I(corrected.x - 1, corrected.y);
                        }
                    }
                    if (curPiece == Piece.TileEnum.MOVABLE_BR || curPiece == Piece.TileEnum.IMMOVABLE_BR)
                    {
                        if (rayGunDirection == RayDirection.RAY_DOWN)
                        {
                            rayGunDirection = RayDirection.RAY_LEFT;
                            corrected = new Vec2I(corrected.x - 1, corrected.y);
                        }
                        else if (rayGunDirection == RayDirection.RAY_RIGHT)
                        {
                            rayGunDirection = RayDirection.RAY_UP;
                            corrected = new Vec2I(corrected.x, corrected.y - 1);
                        }
                    }
                    if (curPiece == Piece.TileEnum.MOVABLE_BL || curPiece == Piece.TileEnum.IMMOVABLE_BL)
                    {
                        if (rayGunDirection == RayDirection.RAY_LEFT)
                        {
                            rayGunDirection = RayDirection.RAY_UP;
                            corrected = new Vec2I(corrected.x, corrected.y - 1);
                        }
                        else if (rayGunDirection == RayDirection.RAY_DOWN)
                        {
                            rayGunDirection = RayDirection.RAY_RIGHT;
                            corrected = new Vec2I(corrected.x + 1, corrected.y);
                        }
                    }
                    // The beam jumps to the other end of the pair (b if it entered at a, otherwise
                    // a) and then moves one cell past that end in the same direction.
                    if (curPiece == Piece.TileEnum.RAY_TELEPORT_1 || curPiece == Piece.TileEnum.RAY_TELEPORT_2)
                    {
                        int transId = curPiece.tileCode;
                        Transporter t = info.transporters.get(transId);
                        t.isActive = true;
                        if (t.a.equals(corrected))
                            corrected = new Vec2I(t.b);
                        else
                            corrected = new Vec2I(t.a);

                        corrected= corrected.add(rayGunDirection.toDirectionVector());
                        if (stats != null)
                            stats.transports++;
                    }

                    // A move after a turn or jump can run off the grid, so the position is wrapped
                    // again and the wrap is counted.
                    rayGunPos = corrected.wrap(level.getSize());
                    if (stats != null && !corrected.equals(rayGunPos))
                        stats.wraps++;

                    // a piece that does not redirect the ray stops it in place
                    if (rayGunPos.equals(piecePos))
                        break;
                    corrected = rayGunPos;
                }
                else
                {
                    rayGunPos = corrected;
                    break;
                }
            } while (true);
            
            // The gem is counted before the passage test, so a gem on the cell where the beam
            // stops still counts. A cell whose ray layer is already marked in this trace is not
            // counted again.
            Piece.TileEnum front = level.front(rayGunPos);
            if (front.isaGem() &&
                level.ray(rayGunPos) == Piece.TileEnum.EMPTY_PIECE &&
                (successStep <= 0 || step <= successStep))
                numGems++;

            // Open cells take a ray along the beam's axis, and the two pass pieces accept only
            // beams moving along their own axis. Anything else blocks the beam and leaves step as
            // the path length.
            if (front.rayCanPass())
            {
                if (rayGunDirection == RayDirection.RAY_UP || rayGunDirection == RayDirection.RAY_DOWN)
                    level.setRay(rayGunPos, Piece.TileEnum.RAY_VERTICAL);
                else
                    level.setRay(rayGunPos, Piece.TileEnum.RAY_HORIZONTAL);
            }
            else if ((rayGunDirection == RayDirection.RAY_DOWN || rayGunDirection == RayDirection.RAY_UP)
                && front == Piece.TileEnum.PASS_VERTICAL)
            {
                level.setRay(rayGunPos, Piece.TileEnum.RAY_VERTICAL);
            }
            else if ((rayGunDirection == RayDirection.RAY_LEFT || rayGunDirection == RayDirection.RAY_RIGHT)
                && front == Piece.TileEnum.PASS_HORIZONTAL)
            {
                level.setRay(rayGunPos, Piece.TileEnum.RAY_HORIZONTAL);
            }
            else
                break;

            // With successStep 0, as calculateDifficulty passes it, no cell is marked.
            if (step < successStep)
                level.setSolutionRayStrength(rayGunPos, (byte)1);
        }
        if (stats != null)
        {
            stats.length = step;
            stats.gemsCrossed = numGems;
        }
        if (numGems >= info.numGems)
            success = true;
        return success;
    }

    /**
     * Returns -1 if the placed solution does not collect every gem within 1000 steps. Otherwise
     * the score grows with the movable pieces on the board, the number of teleport pairs, and how
     * often the beam jumps, wraps and how far it travels.
     */
    public static int calculateDifficulty(MapGrid mapGrid)
    {
        // Works on a copy, so the caller's layers stay as they were; levelInfo reads the original
        // grid, as the puzzle is given.
        MapGrid solvedGrid = new MapGrid(mapGrid);
        MapInfo info = levelInfo(mapGrid);
        Vec2I size = solvedGrid.getSize();
        for (int y = 0; y < size.y; y++)
        {
            for (int x = 0; x < size.x; x++)
            {
                // A cell with a solution tile gets that tile in front, and any other movable piece
                // is removed, so the trace sees the intended arrangement plus the fixed pieces.
                if (solvedGrid.solution(x,y) != Piece.TileEnum.EMPTY_PIECE)
                    solvedGrid.setFront(x,y,solvedGrid.solution(x,y));
                else if (solvedGrid.front(x,y).isMovable())
                    solvedGrid.setFront(x,y, Piece.TileEnum.EMPTY_PIECE);
            }
        }
        PathStats stats = new PathStats();
        if (!updateRay(solvedGrid, info, 1000, 0, stats))
            return -1;

        int pieces = 0;
        for (int y = 0; y < size.y; y++)
            for (int x = 0; x < size.x; x++)
                if (solvedGrid.front(x,y).isMovable())
                    pieces++;
        // Example: 4 pieces, 1 teleport pair, 2 jumps, 1 wrap and an 85-step path give 4 + 1 + 6 +
        // 1 + 85/20 = 4 + 1 + 6 + 1 + 4 = 16.
        int difficulty = pieces;
        difficulty += info.transporters.size();
        difficulty += stats.transports*3;
        difficulty += stats.wraps;
        difficulty += stats.length/20;
        return difficulty;
    }
}
