/*
 * Pairs a position with a timestamp, so the difference of two samples divided by its time span
 * gives a velocity.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.math.Vector3;

public class VectorSample {
    final Vector3 position;
    final double time;
    VectorSample(Vector3 position, double time) {
        this.position = position;
        this.time = time;

    }
    VectorSample sub(VectorSample other) {
        return new VectorSample(
                new Vector3(this.position).sub(other.position),
                this.time - other.time
        );
    }

    Vector3 velocity() {
        // This is meant for a difference from sub: a displacement of 10 over 0.5 time units gives
        // 20 per unit.
        return new Vector3(this.position).scl((float) (1 / time));
    }

    @Override
    public String toString() {
        return "pos: " + String.valueOf(position.x) +
                ", " + String.valueOf(position.y) +
                "  time:" + String.valueOf(time);
    }
}
