/*
 * Turns wall blocker tiles on a grid into shaped wall pieces, chosen by which of their four
 * neighbours are also blockers. getNeighbours reads the front layer and treats cells outside the
 * width and height as open. cleanUp uses it to clear blockers that have no blocker neighbour, and
 * beautify matches each blocker's neighbour pattern against a fixed rule table. Both methods copy
 * the input map and read only the original, so a change made during a pass never affects later
 * cells in that pass.
 */
package com.zalnotra.beampuzzle.levelgenerator;

import com.zalnotra.beampuzzle.MapGrid;
import com.zalnotra.beampuzzle.Piece;
import com.zalnotra.beampuzzle.Vec2I;

import java.util.ArrayList;

public class Beautifier {
    private final int width, height;

    Beautifier(int width, int height) {
        this.width = width;
        this.height = height;
    }


    /**
     * The fourteen patterns are all distinct, so at most one rule matches a tile. The two missing
     * patterns, no neighbours and all four, leave the tile as WALL_BLOCKER.
     */
    static ArrayList<Rule> rules = new ArrayList<>();

    static {
        rules.add(new Rule(false, true, false, false, Piece.TileEnum.WALL_TERMINATOR_TOP));
        rules.add(new Rule(false, false, true, true, Piece.TileEnum.WALL_HORIZONTAL));
        rules.add(new Rule(true, true, false, false, Piece.TileEnum.WALL_VERTICAL));
        rules.add(new Rule(false, true, false, true, Piece.TileEnum.WALL_TURN_TL));
        rules.add(new Rule(false, true, true, false, Piece.TileEnum.WALL_TURN_TR));
        rules.add(new Rule(false, false, false, true, Piece.TileEnum.WALL_TERMINATOR_LEFT));
        rules.add(new Rule(false, false, true, false, Piece.TileEnum.WALL_TERMINATOR_RIGHT));
        rules.add(new Rule(true, false, false, true, Piece.TileEnum.WALL_TURN_BL));
        rules.add(new Rule(true, false, true, false, Piece.TileEnum.WALL_TURN_BR));
        rules.add(new Rule(true, false, false, false, Piece.TileEnum.WALL_TERMINATOR_BOTTOM));
        rules.add(new Rule(true, true, true, false, Piece.TileEnum.WALL_T_LEFT));
        rules.add(new Rule(true, true, false, true, Piece.TileEnum.WALL_T_RIGHT));
        rules.add(new Rule(false, true, true, true, Piece.TileEnum.WALL_T_DOWN));
        rules.add(new Rule(true, false, true, true, Piece.TileEnum.WALL_T_UP));
    }
    static class Rule {
        boolean above, below, left, right;
        Piece.TileEnum tile;
        Rule(boolean above, boolean below, boolean left, boolean right, Piece.TileEnum tile) {
            this.above = above;
            this.below = below;
            this.left = left;
            this.right = right;
            this.tile = tile;
        }
        /**
         * Every direction must agree, so a rule for a straight wall does not match a blocker that
         * also has a side neighbour.
         */
        boolean matches(Nbors nBors) {
            return nBors.above == above &&
                    nBors.below == below &&
                    nBors.left == left &&
                    nBors.right == right;
        }
    }

    public static class Nbors {
        boolean above, below, left, right;
    }

    /**
     * Only WALL_BLOCKER counts as a neighbour, so any other tile reads as open, whether it is a
     * wall or not.
     */
    private boolean tileToNBor(Piece.TileEnum piece) {
        return piece == Piece.TileEnum.WALL_BLOCKER;
    }

    Nbors getNeighbours(MapGrid map, Vec2I v) {
        Nbors nbors = new Nbors();
        // Grid edges count as open, so a blocker on row 0 never has an above neighbour.
        if (v.y == 0) {
            nbors.above = false;
        } else {
            nbors.above = tileToNBor(map.front(v.x, v.y - 1));
        }
        if (v.y == height - 1) {
            nbors.below = false;
        } else {
            nbors.below = tileToNBor(map.front(v.x, v.y + 1));
        }
        if (v.x == 0) {
            nbors.left = false;
        } else {
            nbors.left = tileToNBor(map.front(v.x - 1, v.y));
        }
        if (v.x == width - 1) {
            nbors.right = false;
        } else {
            nbors.right = tileToNBor(map.front(v.x + 1, v.y));
        }

        return nbors;
    }

    MapGrid cleanUp(MapGrid map) {
        MapGrid outputMap = new MapGrid(map);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Nbors nbors = getNeighbours(map, new Vec2I(x, y));
                // A blocker with no blocker on any of its four sides becomes empty, and all other
                // tiles stay as they are.
                if (!nbors.right && !nbors.left && !nbors.below && !nbors.above) {
                    if (outputMap.front(x, y) == Piece.TileEnum.WALL_BLOCKER) {
                        outputMap.setFront(x, y, Piece.TileEnum.EMPTY_PIECE);
                    }
                }
            }
        }
        return outputMap;
    }

    MapGrid beautify(MapGrid map) {
        MapGrid outputMap = new MapGrid(map);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Piece.TileEnum tile = map.front(x, y);
                if (tile == Piece.TileEnum.WALL_BLOCKER) {
                    // Example: a blocker with blockers only above and to the right gets
                    // WALL_TURN_BL, from the rule true, false, false, true.
                    Nbors nbors = getNeighbours(map, new Vec2I(x,y));
                    for (Rule rule : rules) {
                        if (rule.matches(nbors)) {
                            outputMap.setFront(x, y, rule.tile);
                        }
                    }
                }
            }
        }
        return outputMap;
    }
}
