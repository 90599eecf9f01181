/*
 * An integer grid vector whose fields cannot change, so every arithmetic method returns a new
 * instance.
 */
package com.zalnotra.beampuzzle;

public class Vec2I {
    public final int x, y;

    public Vec2I(int x, int y) {
        this.x = x; this.y = y;
    }

    public Vec2I(Vec2I other) {
        this.x = other.x; this.y = other.y;
    }

    @Override
    public String toString() {
        return "{" + String.valueOf(x) + ", " + String.valueOf(y) + "}";
    }

    public boolean equals(Vec2I other) {
        return other.x == this.x && other.y == this.y;
    }

    public Vec2I add(Vec2I other) {
        return new Vec2I(this.x + other.x, this.y + other.y);
    }

    public Vec2I subtract(Vec2I other) {
        return new Vec2I(this.x - other.x, this.y - other.y);
    }

    /**
     * The cast truncates toward zero after scaling, so (3, -3) scaled by 0.5 gives (1, -1).
     */
    public Vec2I scale(float scale) {
        return new Vec2I( (int) (this.x * scale), (int) (this.y * scale));
    }

    public Vec2I scale(int scale) {
        return new Vec2I(this.x * scale, this.y * scale);
    }

    public Vec2I scale(int scaleX, int scaleY) {
        return new Vec2I(this.x * scaleX, this.y * scaleY);
    }

    /**
     * Java's remainder keeps the sign of the left operand, so a negative coordinate gives a
     * negative result here, while wrap gives a non-negative one.
     */
    public Vec2I mod(int xMod, int yMod) {
        return new Vec2I(this.x % xMod, this.y % yMod);
    }

    /**
     * Clamps each coordinate into its inclusive range, so x 12 with bounds 0 and 9 becomes 9.
     */
    public Vec2I contain(int x1, int y1, int x2, int y2) {
        return new Vec2I(
                Math.min(
                        Math.max(x1, this.x),
                        x2
                ),
                Math.min(
                        Math.max(y1, this.y),
                        y2
                )
        );
    }

    /**
     * Adding ten periods first keeps the result non-negative for coordinates down to minus ten
     * times the modulus, so x -1 with xMod 8 gives (-1 + 80) % 8 = 7.
     */
    public Vec2I wrap(int xMod, int yMod) {
        return new Vec2I(
                (this.x + 10 * xMod) % xMod,
                (this.y + 10 * yMod) % yMod
        );
    }

    public Vec2I wrap(Vec2I other) {
        return wrap(other.x, other.y);
    }
}
