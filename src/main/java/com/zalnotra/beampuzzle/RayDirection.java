/*
 * Models the four ray travel directions. Lookup arrays indexed by each constant's value convert a
 * direction to its grid step, its left and right turns, the movable corner tile tied to each turn,
 * and the matching ray source tile. All tables are filled in one static block when the enum loads.
 * The directions array is created at its declaration, before that block runs.
 */
package com.zalnotra.beampuzzle;

import com.zalnotra.beampuzzle.Piece.TileEnum;

import static com.zalnotra.beampuzzle.Piece.TileEnum.*;

public enum RayDirection {
    RAY_UP(0),
    RAY_DOWN(1),
    RAY_LEFT(2),
    RAY_RIGHT(3);

    int value;
    /**
     * Indexed by value, so fromInt(i) throws ArrayIndexOutOfBoundsException for any i outside 0 to
     * 3.
     */
    static RayDirection[] directions = new RayDirection[4];
    static Vec2I[] directionVectors;
    static RayDirection[] leftTurn;
    static RayDirection[] rightTurn;
    static TileEnum[] leftTurnTile;
    static TileEnum[] rightTurnTile;
    static TileEnum[] raySource;

    public static RayDirection fromInt(int i) {
        return directions[i];
    }

    static {
        for (RayDirection dir : values()) {
            directions[dir.value] = dir;
        }

        directionVectors = new Vec2I[values().length];
        // Up is negative y because grid rows grow downward, which matches RenderHelper drawing row
        // y at -64 - 64*y.
        directionVectors[RAY_UP.value] = new Vec2I(0, -1);
        directionVectors[RAY_DOWN.value] = new Vec2I(0, 1);
        directionVectors[RAY_LEFT.value] = new Vec2I(-1, 0);
        directionVectors[RAY_RIGHT.value] = new Vec2I(1, 0);

        leftTurn = new RayDirection[RayDirection.values().length];
        rightTurn = new RayDirection[RayDirection.values().length];
        // A left turn cycles up to left, left to down, down to right and right to up. rightTurn is
        // the reverse cycle, so turnLeft().turnRight() returns the starting direction.
        leftTurn[RayDirection.RAY_UP.value] = RayDirection.RAY_LEFT;
        leftTurn[RayDirection.RAY_DOWN.value] = RayDirection.RAY_RIGHT;
        leftTurn[RayDirection.RAY_LEFT.value] = RayDirection.RAY_DOWN;
        leftTurn[RayDirection.RAY_RIGHT.value] = RayDirection.RAY_UP;
        rightTurn[RayDirection.RAY_UP.value] = RayDirection.RAY_RIGHT;
        rightTurn[RayDirection.RAY_DOWN.value] = RayDirection.RAY_LEFT;
        rightTurn[RayDirection.RAY_LEFT.value] = RayDirection.RAY_UP;
        rightTurn[RayDirection.RAY_RIGHT.value] = RayDirection.RAY_DOWN;

        leftTurnTile = new TileEnum[RayDirection.values().length];
        rightTurnTile = new TileEnum[RayDirection.values().length];
        // Pairs each travel direction with a movable corner. For example, a ray moving up maps to
        // MOVABLE_TR for a left turn and to MOVABLE_TL for a right turn.
        leftTurnTile[RayDirection.RAY_UP.value] = MOVABLE_TR;
        leftTurnTile[RayDirection.RAY_DOWN.value] = MOVABLE_BL;
        leftTurnTile[RayDirection.RAY_LEFT.value] = MOVABLE_TL;
        leftTurnTile[RayDirection.RAY_RIGHT.value] = MOVABLE_BR;
        rightTurnTile[RayDirection.RAY_UP.value] = MOVABLE_TL;
        rightTurnTile[RayDirection.RAY_DOWN.value] = MOVABLE_BR;
        rightTurnTile[RayDirection.RAY_LEFT.value] = MOVABLE_BL;
        rightTurnTile[RayDirection.RAY_RIGHT.value] = MOVABLE_TR;

        raySource = new TileEnum[RayDirection.values().length];
        raySource[RayDirection.RAY_DOWN.value] = RAY_SOURCE_DOWN;
        raySource[RayDirection.RAY_UP.value] = RAY_SOURCE_UP;
        raySource[RayDirection.RAY_LEFT.value] = RAY_SOURCE_LEFT;
        raySource[RayDirection.RAY_RIGHT.value] = RAY_SOURCE_RIGHT;
    }

    RayDirection(int value) {
        this.value = value;
    }

    public Vec2I toDirectionVector() {
        return directionVectors[value];
    }

    public RayDirection turnLeft() {
        return leftTurn[value];
    }

    public RayDirection turnRight() {
        return rightTurn[value];
    }

    public TileEnum turnLeftTile() {
        return leftTurnTile[value];
    }

    public TileEnum turnRightTile() {
        return rightTurnTile[value];
    }

    public TileEnum raySourceTile() {
        return raySource[value];
    }
}
