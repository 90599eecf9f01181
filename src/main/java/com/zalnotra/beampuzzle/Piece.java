/*
 * Stores one grid cell as three integer tile codes (back layer, front layer and target solution)
 * plus private ray state. It also defines TileEnum, which maps those codes to tile kinds and
 * answers the questions that ray handling and rendering ask about them. Piece.isMovable converts
 * its front code with TileEnum.ofInt before testing it, so front must hold a code that TileEnum
 * lists. TileEnum's two static blocks run once, when the enum is first loaded, to build a reverse
 * code lookup and a fixed list of ray-relevant tiles.
 */
package com.zalnotra.beampuzzle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Piece {
    /**
     * These are raw tile codes rather than enum values; each should equal some TileEnum tileCode
     * so that ofInt can resolve it.
     */
    public int back, front, solution;

    private TileEnum ray;
    private int solutionRayStrength;

    /**
     * A new piece starts with no ray (EMPTY_PIECE) and zero solution ray strength.
     */
    public Piece(int back, int front, int solution) {
        this.back = back;
        this.front = front;
        this.solution = solution;
        this.ray = TileEnum.EMPTY_PIECE;
        this.solutionRayStrength = 0;
    }

    /**
     * Throws NullPointerException if front is not a listed code, because ofInt then returns null.
     */
    public boolean isMovable() {
        return TileEnum.ofInt(front).isMovable();
    }

    /**
     * Copies every field, including the private ray state, so the copy starts with the same ray
     * status.
     */
    public Piece(Piece piece) {
        back = piece.back;
        front = piece.front;
        solution = piece.solution;
        ray = piece.ray;
        solutionRayStrength = piece.solutionRayStrength;
    }

    /**
     * Each tileCode is also the tile's index in the texture atlas. RenderHelper reads column code
     * % 14 and row code / 14, at 64 pixels per tile, so SOLID (46) sits at column 4, row 3.
     */
    public enum TileEnum {
        EMPTY_PIECE(0),
        WALL_TERMINATOR_TOP(1),
        WALL_HORIZONTAL(3),
        WALL_VERTICAL(4),
        WALL_TURN_TL(5),
        WALL_TURN_TR(6),
        PASS_HORIZONTAL(7),
        PASS_VERTICAL(8),

        RAY_VERTICAL(9),
        RAY_HORIZONTAL(10),
        RAY_CROSS(11),

        WALL_TERMINATOR_LEFT(14),
        WALL_BLOCKER(15),
        WALL_TERMINATOR_RIGHT(16),

        WALL_TURN_BL(19),
        WALL_TURN_BR(20),
        RAY_TELEPORT_1(21),

        RAY_SOURCE_UP(22),
        RAY_SOURCE_RIGHT(23),


        IMMOVABLE_TL(24),
        IMMOVABLE_TR(25),

        MOVABLE_TL(26),
        MOVABLE_TR(27),

        WALL_TERMINATOR_BOTTOM(29),

        WALL_T_LEFT(33),
        WALL_T_RIGHT(34),
        RAY_TELEPORT_2(35),

        RAY_SOURCE_DOWN(36),
        RAY_SOURCE_LEFT(37),


        MOVABLE_BL(40),
        MOVABLE_BR(41),

        FLOOR_4(42),
        FLOOR_5(43),
        FLOOR_6(44),
        FLOOR_7(45),

        SOLID(46),

        IMMOVABLE_BL(38),
        IMMOVABLE_BR(39),

        WALL_T_DOWN(47),
        WALL_T_UP(48),

        GEM_RED(49),
        GEM_GREEN(50),
        GEM_YELLOW(51),
        GEM_PURPLE(52),

        FLOOR_1(53),
        FLOOR_2(54),
        FLOOR_3(55);

        /**
         * Reverse lookup from code to constant; the listed codes are all distinct, so no entry
         * overwrites another.
         */
        private static final Map<Integer, TileEnum> intToTileCode = new HashMap<>();

        static {
            for (TileEnum te : TileEnum.values()) {
                intToTileCode.put(te.tileCode, te);
            }
        }

        public final int tileCode;

        /**
         * Holds twenty tiles: four sources, four gems, eight movable or immovable corners, two
         * teleports and two pass tiles.
         */
        private static ArrayList<TileEnum> rayCriticalPieces;

        static {
            rayCriticalPieces = new ArrayList<>();
            rayCriticalPieces.add(RAY_SOURCE_DOWN);
            rayCriticalPieces.add(RAY_SOURCE_UP);
            rayCriticalPieces.add(RAY_SOURCE_LEFT);
            rayCriticalPieces.add(RAY_SOURCE_RIGHT);
            rayCriticalPieces.add(GEM_GREEN);
            rayCriticalPieces.add(GEM_RED);
            rayCriticalPieces.add(GEM_PURPLE);
            rayCriticalPieces.add(GEM_YELLOW);
            rayCriticalPieces.add(MOVABLE_BL);
            rayCriticalPieces.add(MOVABLE_TL);
            rayCriticalPieces.add(MOVABLE_BR);
            rayCriticalPieces.add(MOVABLE_TR);
            rayCriticalPieces.add(IMMOVABLE_BL);
            rayCriticalPieces.add(IMMOVABLE_TL);
            rayCriticalPieces.add(IMMOVABLE_BR);
            rayCriticalPieces.add(IMMOVABLE_TR);
            rayCriticalPieces.add(RAY_TELEPORT_1);
            rayCriticalPieces.add(RAY_TELEPORT_2);
            rayCriticalPieces.add(PASS_HORIZONTAL);
            rayCriticalPieces.add(PASS_VERTICAL);
        }

        /**
         * Returns null for any code that no constant uses.
         */
        public static TileEnum ofInt(int i) {
            return intToTileCode.get(i);
        }

        TileEnum(int tileCode) {
            this.tileCode = tileCode;
        }

        /**
         * Returns the shared list itself, so a caller that edits it changes it for everyone.
         */
        public static ArrayList<TileEnum> getRayCriticalPieces() {
            return rayCriticalPieces;
        }

        public boolean isMovable() {
            return tileCode == MOVABLE_TL.tileCode ||
                tileCode == MOVABLE_TR.tileCode ||
                tileCode == MOVABLE_BL.tileCode ||
                tileCode == MOVABLE_BR.tileCode;
        }

        /**
         * True for all eight corners, movable or not, and for both teleports.
         */
        boolean isTransitionPiece() {
            return tileCode == MOVABLE_BL.tileCode ||
                tileCode == MOVABLE_BR.tileCode ||
                tileCode == MOVABLE_TL.tileCode ||
                tileCode == MOVABLE_TR.tileCode ||
                tileCode == RAY_TELEPORT_1.tileCode ||
                tileCode == RAY_TELEPORT_2.tileCode ||
                tileCode == IMMOVABLE_BL.tileCode ||
                tileCode == IMMOVABLE_BR.tileCode ||
                tileCode == IMMOVABLE_TL.tileCode ||
                tileCode == IMMOVABLE_TR.tileCode;
        }

        public boolean isaGem() {
            return tileCode == GEM_GREEN.tileCode ||
                tileCode == GEM_PURPLE.tileCode ||
                tileCode == GEM_RED.tileCode ||
                tileCode == GEM_YELLOW.tileCode;
        }

        public boolean hasRay() {
            return tileCode == RAY_CROSS.tileCode ||
                tileCode == RAY_HORIZONTAL.tileCode ||
                tileCode == RAY_VERTICAL.tileCode;
        }

        /**
         * Only an empty cell or a gem lets a ray through.
         */
        boolean rayCanPass() {
            return tileCode == EMPTY_PIECE.tileCode || isaGem();
        }

        /**
         * Merging a ray into an empty slot yields that ray, and merging into any occupied slot
         * yields RAY_CROSS. For example, RAY_HORIZONTAL.mergeRay(RAY_VERTICAL) and
         * RAY_HORIZONTAL.mergeRay(RAY_HORIZONTAL) both give RAY_CROSS.
         */
        TileEnum mergeRay(TileEnum te) {
            return tileCode == EMPTY_PIECE.tileCode ? te : RAY_CROSS;
        }

        /**
         * Swaps each movable corner for the immovable corner of the same orientation and returns
         * any other tile unchanged.
         */
        public TileEnum frozenVariant() {
            TileEnum result = this;

            if (this == MOVABLE_TL) {
                result = IMMOVABLE_TL;
            }

            if (this == MOVABLE_TR) {
                result = IMMOVABLE_TR;
            }

            if (this == MOVABLE_BL) {
                result = IMMOVABLE_BL;
            }

            if (this == MOVABLE_BR) {
                result = IMMOVABLE_BR;
            }

            return result;
        }
    }
}
