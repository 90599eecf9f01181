/*
 * Grows small shapes one cell at a time for obstacle placement. grow asks a subclass's nextPos for
 * a candidate one step from an existing cell and adds it only if new. RandomGrower steps from any
 * cell of the shape; DirectedGrower steps from the last added cell along a heading it keeps
 * between calls and sometimes turns. newShape lets a grower reset that per-shape state.
 */
package com.zalnotra.beampuzzle.levelgenerator;

import com.zalnotra.beampuzzle.RayDirection;
import com.zalnotra.beampuzzle.Vec2I;

import java.util.ArrayList;
import java.util.Random;

public class ShapeGrower {
    public static abstract class Grower {
        /**
         * Tries up to 10 candidates and adds the first not already in the shape; returns false,
         * leaving the shape unchanged, if all 10 repeat existing cells. Candidates are not wrapped
         * or bounds-checked here.
         */
        public boolean grow(ArrayList<Vec2I> shape, Random r) {
            int numTries = 10;

            for (int i=0; i<numTries; ++i) {
                // Pick position
                Vec2I newPos = nextPos(shape, r);

                // Check that we grow
                boolean newPosIsInShape = false;
                for (Vec2I point: shape) {
                    if (point.equals(newPos)) {
                        newPosIsInShape = true;
                        break;
                    }
                }

                if (newPosIsInShape) {
                    continue;
                }

                shape.add(newPos);
                return true;
            }
            return false;
        }

        abstract Vec2I nextPos(ArrayList<Vec2I> shape, Random r);
        /**
         * The default does nothing; DirectedGrower overrides it to redraw its heading.
         */
        void newShape(Random r) {};

    }

    static class RandomGrower extends Grower {
        public RandomGrower(Random r, int preference) {
        }

        public Vec2I nextPos(ArrayList<Vec2I> shape, Random r) {
            // Select random point inside current shape
            int selectedPos = r.nextInt(shape.size());
            RayDirection randomDir = RayDirection.values()[r.nextInt(RayDirection.values().length)];
            Vec2I newPos = shape.get(selectedPos).add(randomDir.toDirectionVector());

            return newPos;
        }
    }

    static class DirectedGrower extends Grower {
        final int directionPreference; // 0 - 100 %
        RayDirection growthDirection;

        public DirectedGrower(Random r, int preference) {
            this.growthDirection = RayDirection.fromInt(r.nextInt(RayDirection.values().length));
            directionPreference = preference;
        }

        void newShape(Random r) {
            this.growthDirection = RayDirection.fromInt(r.nextInt(RayDirection.values().length));
        }

        public Vec2I nextPos(ArrayList<Vec2I> shape, Random r) {
            // Turns when the draw exceeds the preference; with 70 that is draws 71..99, 29 in 100.
            // The new heading persists even if grow rejects the candidate.
            if (r.nextInt(100) > directionPreference) {
                // rotate
                int rotationDir = r.nextInt(2);
                growthDirection = rotationDir == 1 ?
                        growthDirection.turnLeft() : growthDirection.turnRight();
            }

            // Grow from the last added point
            Vec2I basePos = shape.get(shape.size()-1);
            Vec2I newPos = basePos.add(growthDirection.toDirectionVector());

            return newPos;
        }
    }
}
