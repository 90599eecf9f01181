/*
 * Holds a grid position a, a partner b set later, and a flag that starts inactive.
 */
package com.zalnotra.beampuzzle;

public class Transporter {
    Vec2I b, a;
    boolean isActive;

    Transporter(Vec2I a) {
        this.a = a;
        this.isActive = false;
    }

    void setB(Vec2I b) {
        this.b = b;
    }
}
