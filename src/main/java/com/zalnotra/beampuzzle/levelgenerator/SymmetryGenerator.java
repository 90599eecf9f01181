/*
 * Builds symmetry rules for a width-by-height grid, where each rule maps one point to the list of
 * grid points that should match it. generateRandomSymmetry picks a rule kind and its parameters
 * from a Random. The inner rule classes read the outer width and height, so each one must be
 * created through a generator instance.
 */
package com.zalnotra.beampuzzle.levelgenerator;

import com.zalnotra.beampuzzle.Vec2I;

import java.util.ArrayList;
import java.util.Random;

public class SymmetryGenerator {
    /**
     * Grid size shared by every Symmetry built from this generator.
     */
    final int width;
    final int height;
    SymmetryGenerator(int width_, int height_){
        width = width_;
        height = height_;
    }

    /**
     * Subclasses return the source point's image points, and the list can include the point
     * itself.
     */
    abstract public class Symmetry{
        abstract ArrayList<Vec2I> getSymmetries(Vec2I sourcePoint);
    }

    class MirrorSymmetry extends Symmetry{
        final boolean xReflect;
        final boolean yReflect;
        MirrorSymmetry(boolean xReflect_, boolean yReflect_){
            xReflect = xReflect_;
            yReflect = yReflect_;
        }

        /**
         * Wraps the point into the grid and folds it into the lower half of each reflected axis,
         * then adds its mirror across each reflected axis; with width 8, column 1 pairs with
         * column 6, since width-1-x = 6.
         */
        @Override
        ArrayList<Vec2I> getSymmetries(Vec2I sourcePoint) {
            ArrayList<Vec2I> out = new ArrayList<Vec2I>();

            //wrap until in range
            Vec2I p = sourcePoint.wrap(width, height)
                       //reduce to the first half along each reflected axis
                       .mod(xReflect?width/2:width, yReflect?height/2:height);
            out.add(p);
            if(xReflect && yReflect){
                if(p.x != width/2+1)
                    out.add(new Vec2I(width-1-p.x, p.y));
                if(p.y != height/2+1)
                    out.add(new Vec2I(p.x, height-1-p.y));
                // The corner copy needs both mirrors, so it is added only when both edge checks
                // pass.
                if(p.x != width/2+1 && p.y != height/2+1)
                    out.add(new Vec2I(width-1-p.x, height-1-p.y));
            }
            else if(xReflect){
                if(p.x != width/2+1)
                    out.add(new Vec2I(width-1-p.x, p.y));
            }
            else{
                if(p.y != height/2+1)
                    out.add(new Vec2I(p.x, height-1-p.y));
            }
            return out;
        }
    }

    class RepeatingSymmetry extends Symmetry{
        final int xRepeats;
        final int xStep;
        final int yRepeats;
        final int yStep;
        RepeatingSymmetry(int xRepeats_, int xStep_, int yRepeats_, int yStep_){
            xRepeats = xRepeats_;
            xStep = xStep_;
            yRepeats = yRepeats_;
            yStep = yStep_;
        }

        @Override
        ArrayList<Vec2I> getSymmetries(Vec2I sourcePoint) {
            // Reduces the point to the first tile, then emits one copy per tile, xRepeats*yRepeats
            // points in all; with xStep 3 and xRepeats 3, x = 7 reduces to 1 and yields 1, 4 and
            // 7.
            Vec2I mod = sourcePoint.mod(xStep, yStep);
            ArrayList<Vec2I> out = new ArrayList<Vec2I>();

            for(int y = 0; y<yRepeats; y++){
                for(int x=0; x<xRepeats; x++){
                    out.add(new Vec2I(xStep*x, yStep*y).add(mod));
                }
            }
            return out;
        }
    }

    class DiagonalSymmetry extends Symmetry{

        final int xScale;
        final int yScale;
        /**
         * The flags become sign factors: -1 negates that axis and 1 keeps it.
         */
        DiagonalSymmetry(boolean xReflect, boolean yReflect){
            xScale = xReflect?-1:1;
            yScale = yReflect?-1:1;
        }

        @Override
        ArrayList<Vec2I> getSymmetries(Vec2I sourcePoint) {
            final ArrayList<Vec2I> out = new ArrayList<Vec2I>();
            // Swapping x and y reflects the point across the main diagonal; the flags then negate
            // either axis.
            final Vec2I swapped = new Vec2I(sourcePoint.y, sourcePoint.x);

            // Adding the grid size shifts negated coordinates up by one period before wrapping.
            final Vec2I OFFSET = new Vec2I(width, height);
            final Vec2I p1 = sourcePoint.scale(xScale, yScale).add(OFFSET);
            final Vec2I p2 = swapped.scale(xScale, yScale).add(OFFSET);

            out.add(p1.wrap(width, height));
            out.add(p2.wrap(width, height));

            return out;
        }
    }

    Symmetry generateRandomSymmetry(Random r){
        // Each of the three kinds is chosen with equal odds.
        switch(r.nextInt(3)){
            case 0: {
                //Repeat X and Y each 1,2,3 times
                final int xReps = (r.nextInt(5) % 3) + 1;
                // nextInt(5) % 3 maps 0..4 to 0,1,2,0,1, so 1 and 2 repeats each have odds 2/5 and
                // 3 repeats has 1/5.
                final int yReps = (r.nextInt(5) % 3) + 1;
                // Steps use integer division, so with width 10 and three repeats the step is 3 and
                // the tiles cover columns 0 to 8.
                return new RepeatingSymmetry(xReps, width/xReps, yReps, height/yReps);
            }

            case 1: return new MirrorSymmetry(r.nextBoolean(), r.nextBoolean());

            default: return new DiagonalSymmetry(r.nextBoolean(), r.nextBoolean());
        }
    }

}
