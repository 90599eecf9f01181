/*
 * Generates a random beam-puzzle level and packs it into a byte buffer. generateLevel(Random) runs
 * a fixed pipeline on the shared map and rayMap fields. It lays floor, traces a chain of turning
 * rays with up to two teleport pairs, and scatters gems on ray cells. It then adds symmetric wall
 * obstacles that avoid rays, freezes some movable pieces, may add fake pieces, records the
 * solution layer and shuffles the movable pieces away from it. Each pass rebuilds map and rayMap
 * first, so the helpers only work after that reset and in that order; the no-argument
 * generateLevel retries with successive seeds until a pass succeeds.
 */
package com.zalnotra.beampuzzle.levelgenerator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnotra.beampuzzle.MapGrid;
import com.zalnotra.beampuzzle.Piece;
import com.zalnotra.beampuzzle.RayDirection;
import com.zalnotra.beampuzzle.Vec2I;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class LevelGenerator {
    private int width;
    private int height;
    /**
     * Per-cell ray bookkeeping indexed [y][x]: 0 means no ray, otherwise the 1-based number of the
     * ray that last covered the cell, since later rays overwrite earlier ones.
     */
    private int[][] rayMap;
    /**
     * Grid being built: generateLevel(Random) fills its back layer with floor, the steps write
     * pieces to its front layer, and the unshuffled movable layout is copied to its solution
     * layer.
     */
    private MapGrid map;

    public LevelGenerator(int w, int h) {
        this.width = w;
        this.height = h;
    }


    /**
     * Walks length cells from startPos along direction, not counting startPos itself, wrapping
     * each cell at the grid edges, and reports whether any of them is a protected cell; a length
     * of 0 checks nothing and gives false.
     */
    boolean collidesWithRaySegment(Vec2I startPos, RayDirection direction,
                                  int length, ArrayList<Vec2I> protectedAreas) {
        Vec2I rayDirectionVec = direction.toDirectionVector();

        Vec2I curPos = new Vec2I(startPos);
        for (int l = 0; l < length; ++l) {
            curPos = curPos.add(rayDirectionVec);
            // Vector wraps if it goes over world edge
            Vec2I wrappedPos = curPos.wrap(width, height);

            for (Vec2I area: protectedAreas) {
                if (area.equals(wrappedPos)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Linear scan using Vec2I.equals; an empty list gives false.
     */
    boolean collidesWithPoint(Vec2I point, ArrayList<Vec2I> protectedAreas) {
        for (Vec2I area: protectedAreas) {
            if (area.equals(point)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Draws up to 100 candidate lengths and returns the first whose cells miss every protected
     * cell and whose wrapped end cell is not yet on a ray; returns 0 if every draw fails, which
     * createRayPath treats as a dead end. maxRayLength must be at least 2 for nextInt to accept
     * its bound.
     */
    int getRandomRayLength(Random r, int minRayLength, int maxRayLength,
                           Vec2I startPos, RayDirection direction,
                           ArrayList<Vec2I> protectedAreas) {
        Vec2I rayDirectionVec = direction.toDirectionVector();

        for (int attempts = 0; attempts < 100; attempts++) {
            // Draws 1..maxRayLength-1 and lifts it to minRayLength; e.g. with max 7 and min 3,
            // draws of 1 or 2 both become 3, so 3 is the likeliest length.
            int rayLength = r.nextInt(maxRayLength - 1) + 1;
            rayLength = Math.max(minRayLength, rayLength);
            if (!collidesWithRaySegment(startPos, direction, rayLength,
                    protectedAreas)) {
                // check if ray crosses other ray
                Vec2I endPos = startPos.add(rayDirectionVec.scale(rayLength));
                endPos = endPos.wrap(width, height);

                // Only the end cell is checked against earlier rays; the cells before it may lie
                // on them.
                if (rayMap[endPos.y][endPos.x] == 0) {
                    return rayLength;
                }
            }
        }
        return 0;
    }

    /**
     * For a vertical ray, true if any transport cell shares pos's row; for a horizontal ray, if
     * any shares its column. The next ray turns 90 degrees, so it then runs along that row or
     * column.
     */
    boolean crossesTransportAxis(Vec2I pos, RayDirection dir, ArrayList<ArrayList<Vec2I>> transportPairs) {
        for ( ArrayList<Vec2I> pair : transportPairs) {
            for (Vec2I p : pair) {
                if (dir == RayDirection.RAY_DOWN || dir == RayDirection.RAY_UP) {
                    if (p.y == pos.y) {
                        return true;
                    }
                } else {
                    if (p.x == pos.x) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes rayId into the length cells after pos, wrapping at edges; the start cell keeps
     * whatever value it had.
     */
    void markRay(Vec2I pos, RayDirection dir, int length, int[][] rays, int rayId) {
        Vec2I endPos = new Vec2I(pos);
        for (int rayLen = 0; rayLen < length; ++rayLen) {
            endPos = endPos.add(dir.toDirectionVector());
            endPos = endPos.wrap(width, height);
            rays[endPos.y][endPos.x] = rayId;
        }
    }

    /**
     * The seed is the current time in milliseconds truncated to int and is logged; attempt k uses
     * seed+k, so each failed pass moves to a fresh sequence. The loop only ends when
     * generateLevel(Random) returns a buffer.
     */
    public ByteBuffer generateLevel() {
        int seed = (int)TimeUtils.millis();
        Gdx.app.log("seed", "Seed: " + String.valueOf(seed));
        int attempt = 0;
        while (true) {
            Random r = new Random(seed+attempt);
            ByteBuffer buffer = generateLevel(r);
            if (buffer != null)
                return buffer;
            else
                attempt++;
        }
    }

    /**
     * Flips a direction that points at an edge the start cell is within one cell of, e.g. x=1 with
     * RAY_LEFT becomes RAY_RIGHT. Checks run in order, so on a grid three cells wide a LEFT
     * flipped to RIGHT at x=1 is flipped back by the last check.
     */
    RayDirection adjustInitialRayDirection(Vec2I rayPos, RayDirection direction) {
        if (rayPos.x <= 1 && direction == RayDirection.RAY_LEFT) {
            direction = RayDirection.RAY_RIGHT;
        }
        if (rayPos.y <= 1 && direction == RayDirection.RAY_UP) {
            direction = RayDirection.RAY_DOWN;
        }
        if (rayPos.y >= height - 2 && direction == RayDirection.RAY_DOWN) {
            direction = RayDirection.RAY_UP;
        }
        if (rayPos.x >= width - 2 && direction == RayDirection.RAY_RIGHT) {
            direction = RayDirection.RAY_LEFT;
        }
        return direction;
    }

    /**
     * Lays out rayCount chained rays from a random cell, each later ray starting where the
     * previous one ended and turning left or right. It places source, turn and teleport tiles on
     * the front layer and marks rayMap with ray numbers. protectedAreas collects ray starts and
     * teleport cells so later ray lengths avoid them. Returns false as soon as a ray gets length
     * 0.
     */
    boolean createRayPath(Random r, int rayCount) {
        ArrayList<Vec2I> protectedAreas = new ArrayList<>();
        // Each pair takes one of the two teleport kinds and removes it, so with at most two pairs
        // the pool is never drawn empty and pairs never share a kind.
        ArrayList<Piece.TileEnum> teleportTiles = new ArrayList<>();
        teleportTiles.add(Piece.TileEnum.RAY_TELEPORT_1);
        teleportTiles.add(Piece.TileEnum.RAY_TELEPORT_2);


        Vec2I rayPos = new Vec2I(r.nextInt(width), r.nextInt(height));
        RayDirection direction = RayDirection.fromInt(r.nextInt(RayDirection.values().length));
        direction = adjustInitialRayDirection(rayPos, direction);

        // The start cell is protected so no later ray passes through or ends on the first source.
        protectedAreas.add(rayPos);
        Piece.TileEnum sourceTile = direction.raySourceTile();

        // setup transports
        ArrayList<ArrayList<Vec2I>> transportPairs = new ArrayList<>();

        // Zero, one or two teleport pairs.
        int transportCount = r.nextInt(3);
        for(int i=0; i<transportCount; ++i) {
            ArrayList<Vec2I> pair = new ArrayList<>();
            for (int p=0; p < 2; ++p) {
                next:
                while (true) {
                    Vec2I pos = null;
                    while (pos == null) {
                        pos = new Vec2I(r.nextInt(width), r.nextInt(height));
                        // A repeat of the pair's first cell or the ray start restarts the draw. A
                        // cell used by an earlier pair is redrawn in the inner loop.
                        if (collidesWithPoint(pos, pair) || pos.equals(rayPos)) {
                            continue next;
                        }
                        // check if this collides with other transports
                        for (ArrayList<Vec2I> otherPair : transportPairs) {
                            if (collidesWithPoint(pos, otherPair)) {
                                pos = null;
                                break;
                            }
                        }
                    }
                    // pos here differs from the ray start, from this pair's other cell and from
                    // every cell of earlier pairs.
                    pair.add(pos);
                    break;
                }
            }
            transportPairs.add(pair);
            // Both teleport cells join protectedAreas, so lengths drawn later avoid them, while
            // the probe below still detects them before the protected check.
            protectedAreas.add(pair.get(0));
            protectedAreas.add(pair.get(1));
            Piece.TileEnum tile = teleportTiles.get(r.nextInt(teleportTiles.size()));
            teleportTiles.remove(tile);
            map.setFront(pair.get(0), tile);
            map.setFront(pair.get(1), tile);
        }

        for (int rayNum=0; rayNum<rayCount; ++rayNum) {
            Gdx.app.log("Current Pos", "pos: " + rayPos.toString());
            Gdx.app.log("Current Dir", direction.toString());
            Gdx.app.log("Current Dir Vec", direction.toDirectionVector().toString());
            int rayLength = 0;
            boolean transported = false;
            // destination stays rayPos unless the ray enters a teleport; the next start is
            // computed from destination either way.
            Vec2I destination =  rayPos;
            // Probes cells 1 to min(width,height)-2 ahead without wrapping, e.g. 1..6 on a 10x8
            // grid. The teleport check runs before the protected check, so a teleport cell, though
            // protected, is entered rather than ending the probe.
            for (int testLen=1; testLen < Math.min(width, height)-1; testLen++) {
                Vec2I testPos = rayPos.add(direction.toDirectionVector().scale(testLen));
                // check transport
                for (ArrayList<Vec2I> transportPair : transportPairs) {
                    if (testPos.equals(transportPair.get(0))) {
                        destination = transportPair.get(1);
                        transported = true;
                    } else if(testPos.equals(transportPair.get(1))) {
                        destination = transportPair.get(0);
                        transported = true;
                    }
                }
                if (transported) {
                    // Ray ends in the transport and continues from its pair
                    markRay(rayPos, direction, testLen, rayMap, rayNum+1);
                    map.setFront(rayPos, sourceTile);
                    protectedAreas.add(rayPos);
                    Gdx.app.log("transported", " to " + destination.toString());

                    // The first ray needs at least 3 cells, later ones at least 1.
                    int minRayLen = rayNum == 0 ?  3 : 1;
                    rayLength = getRandomRayLength(r, minRayLen, Math.min(width, height)-1,
                            destination, direction, protectedAreas);
                    // rayLength now holds only the part after the teleport; 0 means the exit is
                    // blocked and the pass fails below.
                    markRay(destination, direction, rayLength, rayMap, rayNum+1);
                    break;
                }
                if (collidesWithPoint(testPos, protectedAreas)) {
                    break;
                }
            }

            if (!transported) {
                // Up to 4 draws; stops early at a length whose wrapped end lines up with a
                // transport, otherwise keeps the last draw, which may be 0.
                for (int rayAttemptNum = 0; rayAttemptNum < 4; rayAttemptNum++) {
                    int minRayLen = rayNum == 0 ?  3 : 1;
                    rayLength = getRandomRayLength(r, minRayLen, Math.min(width, height)-1,
                            rayPos, direction, protectedAreas);
                    if (crossesTransportAxis(rayPos.add(direction.toDirectionVector().scale(rayLength)).wrap(width, height), direction, transportPairs)) {
                        break;
                    }
                }

                markRay(rayPos, direction, rayLength, rayMap, rayNum+1);
                map.setFront(rayPos, sourceTile);
                protectedAreas.add(rayPos);
            }

            // A zero length from either branch ends the pass, and generateLevel(Random) then
            // returns null.
            if (rayLength == 0) {
                // Can't continue
                Gdx.app.log("Fail", "cant build level with current seed");
                return false;
            }

            // Move to next pos
            int rotateDir = r.nextInt(2);
            RayDirection newDir = direction;
            switch (rotateDir) {
                case 0:
                    sourceTile = direction.turnLeftTile();
                    newDir = direction.turnLeft();
                    Gdx.app.log("Turn left", "");
                    break;
                case 1:
                    sourceTile = direction.turnRightTile();
                    newDir = direction.turnRight();
                    Gdx.app.log("Turn right", "");
                    break;
            }
            // Next ray source sits at the end of the current ray
            rayPos = destination.add(direction.toDirectionVector().scale(rayLength));
            rayPos = rayPos.wrap(width, height);
            direction = newDir;
        }

        return true;
    }


    /**
     * Draws up to width*height random cells and puts a purple gem on each drawn cell that lies on
     * a ray and is empty on the front layer. It stops once gemCount gems are placed and otherwise
     * may place fewer; a cell drawn twice is skipped because it is no longer empty.
     */
    private void createGems(int gemCount, Random r) {
        int gemsPlaced = 0;
        int tries = 0;

        while (tries < width*height) {
            Vec2I gemPos = new Vec2I(r.nextInt(width), r.nextInt(height));
            if (rayMap[gemPos.y][gemPos.x] > 0 && map.front(gemPos) == Piece.TileEnum.EMPTY_PIECE) {
                map.setFront(gemPos, Piece.TileEnum.GEM_PURPLE);
                gemsPlaced++;
            }
            if (gemsPlaced == gemCount) {
                break;
            }
            tries++;
        }
    }

    /**
     * Fraction of front cells that are not EMPTY_PIECE; e.g. 30 filled cells on a 10x10 grid give
     * 0.3. The division is done in float and then widened to double.
     */
    double density() {
        int emptyPieces = 0;
        for (int y = 0; y<height; ++y) {
            for (int x=0; x<width; ++x) {
                if(map.front(x, y) == Piece.TileEnum.EMPTY_PIECE) {
                    emptyPieces++;
                }
            }
        }
        return (float) (width*height - emptyPieces) / (width*height);
    }


    /**
     * Makes up to 50 attempts, stopping once density exceeds maxDensity. Each grows a small shape
     * from the origin, mirrors it with a symmetry around a random centre and stamps WALL_BLOCKER
     * on every mirrored cell. A shape is stamped only if all its mirrored cells stay off rays and
     * off ray-critical pieces at every growth step.
     */
    private void createObstacles(Random r, double maxDensity) {
        // With preference 70 the grower turns on 29 of 100 draws and keeps its heading otherwise.
        ShapeGrower.Grower grower = new ShapeGrower.DirectedGrower(r, 70);
        SymmetryGenerator symmetryGen = new SymmetryGenerator(width, height);
        SymmetryGenerator.Symmetry symmetry = null;

        for (int n=0; n<50; n++) {
            if (density() > maxDensity) {
                break;
            }

            // 0..9 cells; sizes 0 and 1 skip the growth loop and stamp nothing.
            int shapeSize = r.nextInt(10);
            ArrayList<Vec2I> shape = new ArrayList<>();

            shape.add(new Vec2I(0, 0));
            grower.newShape(r);
            // Keeps the previous symmetry only on draws 0..30, 31 in 100; otherwise a new one is
            // generated.
            if (symmetry == null || r.nextInt(100) > 30) {
                // create new symmetry form
                symmetry = symmetryGen.generateRandomSymmetry(r);
            }

            Vec2I symmetryCenter = new Vec2I(r.nextInt(width), r.nextInt(height));

            // After the growth step with index i the shape has i+1 cells, so it is stamped at i ==
            // shapeSize-1 with exactly shapeSize cells; e.g. shapeSize 4 grows at i=1,2,3 and
            // stamps at i=3. A failed grow or check drops the shape with nothing written.
            for (int i=1; i<shapeSize;) {
                if (!grower.grow(shape, r)) {
                    break;
                }

                // check if shape is legal
                boolean fail = false;
                // Mirrored cells are offset by the centre and wrapped exactly as when stamping, so
                // the check covers the same cells that are written below.
                for (Vec2I point: shape) {
                    for(Vec2I mirror: symmetry.getSymmetries(point)) {
                        mirror = mirror.add(symmetryCenter).wrap(width, height);
                        if (rayMap[mirror.y][mirror.x] > 0 ||
                                Piece.TileEnum.getRayCriticalPieces().contains(map.front(mirror))) {
                            fail = true;
                            break;
                        }
                    }
                }

                if (fail) {
                    break;
                }


                if (i == shapeSize-1) {
                    // put shape to map
                    for (Vec2I point: shape) {
                        for(Vec2I mirror: symmetry.getSymmetries(point)) {
                            mirror = mirror.add(symmetryCenter).wrap(width, height);
                            map.setFront(mirror, Piece.TileEnum.WALL_BLOCKER);
                        }
                    }
                }
                i++;
            }
        }
    }


    /**
     * Accepts only if every position has a rayMap value above 1, meaning it was last covered by
     * the second or a later ray; the first cell on ray 1 or on no ray is logged and rejects. An
     * empty set is accepted.
     */
    boolean isFreezeAcceptable(Set<Vec2I> ignoredPositions) {
        for (Vec2I ignoredTile: ignoredPositions) {
            if (rayMap[ignoredTile.y][ignoredTile.x] > 1) {
                continue;
            }
            Gdx.app.log("Bad point ", ignoredTile.toString() +
                    "  " + rayMap[ignoredTile.y][ignoredTile.x]);
            return false;
        }
        return true;
    }


    /**
     * Groups movable front pieces by tile kind, then tries freeze sets in order: for each kind,
     * that kind alone and then all other kinds. The first set that leaves at least 3 movables
     * unfrozen and passes isFreezeAcceptable is frozen, and the rest are skipped. With more than 6
     * movables, more pieces are then frozen at random.
     */
    void freezeTurns(Random r) {
        Map<Piece.TileEnum, ArrayList<Vec2I>> allMovables = new HashMap<>();
        ArrayList<Vec2I> allMovablesList = new ArrayList<>();
        int numMovables = 0;
        for (int y=0; y < height; ++y) {
            for (int x=0; x < width; ++x) {
                Piece.TileEnum tile = map.front(x,y);
                if (tile.isMovable()) {
                    if (!allMovables.containsKey(tile)) {
                        allMovables.put(tile, new ArrayList<>());
                    }
                    allMovables.get(tile).add(new Vec2I(x,y));
                    allMovablesList.add(new Vec2I(x,y));
                    numMovables++;
                }
            }
        }

        ArrayList<Set<Piece.TileEnum>> variants = new ArrayList<>();
        // Sets are tried in the HashMap's key iteration order. With a single kind its complement
        // is empty and yields an empty kill set.
        Set<Piece.TileEnum> movables = allMovables.keySet();
        for (Piece.TileEnum movable: movables) {
            Set<Piece.TileEnum> variant = new HashSet<>();
            variant.add(movable);
            Set<Piece.TileEnum> other = new HashSet<>(movables);
            other.remove(movable);
            variants.add(variant);
            variants.add(other);
        }

        Set<Vec2I> killAreas = new HashSet<>();
        for (Set<Piece.TileEnum> variant: variants) {
            killAreas.clear();
            for (Map.Entry<Piece.TileEnum, ArrayList<Vec2I>> entry : allMovables.entrySet()) {
                if (variant.contains(entry.getKey())) {
                    for (Vec2I point : entry.getValue()) {
                        killAreas.add(point);
                    }
                }
            }

            // skip if too many frozen
            if (numMovables - killAreas.size() < 3) {
                continue;
            }

            if (!isFreezeAcceptable(killAreas))
                continue;

            // Freeze all movables inside killArea
            for(Vec2I a: killAreas) {
                map.setFront(a, map.front(a).frozenVariant());
            }
            break;
        }

        // Apply random freeze to all but one
        if (numMovables > 6) {
            // Starting at index 1 means the first piece in row-major scan order is never randomly
            // frozen; each other piece freezes on draws 68..99, 32 in 100. The list was built
            // before the freeze above, so a piece frozen there can get frozenVariant applied
            // again.
            for (int n=1; n<allMovablesList.size(); n++) {
                if (r.nextInt(100) > 67) {
                    Vec2I pos = allMovablesList.get(n);
                    map.setFront(pos, map.front(pos).frozenVariant());
                }
            }
        }
    }


    /**
     * Copies the most common movable kind onto random empty front cells: each of 100 random draws
     * that hits an empty cell gets the piece, so up to 100 fakes are added.
     */
    void addFakePiece(Random r) {
        // count pieces of each movable type
        Map<Piece.TileEnum, Integer> allMovables = new HashMap<>();

        for (int y=0; y < height; ++y) {
            for (int x=0; x < width; ++x) {
                Piece.TileEnum tile = map.front(x,y);
                if (tile.isMovable()) {
                    if (!allMovables.containsKey(tile)) {
                        allMovables.put(tile, 0);
                    }
                    allMovables.put(tile, allMovables.get(tile)+1);
                }
            }
        }


        // With no movable piece there is nothing to copy. Ties are broken at random.
        if (allMovables.isEmpty()) {
            return;
        }
        int maxCount = Collections.max(allMovables.values());
        ArrayList<Piece.TileEnum> fakeCandidates = new ArrayList<>();

        for (Map.Entry<Piece.TileEnum, Integer> entry: allMovables.entrySet()) {
            if (entry.getValue() == maxCount) {
                fakeCandidates.add(entry.getKey());
            }
        }

        Piece.TileEnum chosen = fakeCandidates.get(r.nextInt(fakeCandidates.size()));

        // add fakes to random empty positions
        for(int i=0; i<100; i++) {
            Vec2I fakePos = new Vec2I(r.nextInt(width), r.nextInt(height));
            if (map.front(fakePos) != Piece.TileEnum.EMPTY_PIECE) {
                continue;
            }
            map.setFront(fakePos, chosen);
        }
    }


    /**
     * Slides random movable pieces turns times. Returns false once failed moves reach turns*10.
     * With no movables it fails at once.
     */
    boolean shuffle(int turns, Random r) {
        int fails = 0;
        ArrayList<Vec2I> allMovables = new ArrayList<>();

        for (int y=0; y < height; ++y) {
            for (int x=0; x < width; ++x) {
                if (map.front(x,y).isMovable()) {
                    allMovables.add(new Vec2I(x, y));
                }
            }
        }
        int numMovables = allMovables.size();
        if (numMovables == 0) {
            return false;
        }

        for (int n=0; n<turns; n++) {
            // Pieces are picked by their tracked position, which is updated after every move.
            Vec2I pos = allMovables.get(r.nextInt(numMovables));

            // Select direction
            RayDirection randomDir = RayDirection.values()[r.nextInt(RayDirection.values().length)];
            int dist = 0;
            Vec2I checkPos = pos.add(randomDir.toDirectionVector());
            // Counts the empty cells in a straight line from the piece, staying in bounds without
            // wrapping and capped at min(width,height)-1.
            while(checkPos.x >= 0 && checkPos.y >= 0 && checkPos.x < width && checkPos.y < height) {
                // Stop if the way is blocked
                if (map.front(checkPos) != Piece.TileEnum.EMPTY_PIECE) {
                    break;
                }
                if (dist >= Math.min(width, height) - 1)
                    break;

                checkPos = checkPos.add(randomDir.toDirectionVector());
                dist++;
            }

            int toMove = 0;
            if (dist > 0) {
                // toMove is 0..dist-1, so a move needs at least 2 free cells ahead; e.g. 3 free
                // cells allow moves of 1 or 2, and a draw of 0 counts as a failure.
                toMove = r.nextInt(dist);
            }

            if (toMove > 0) {
                // selected position
                Vec2I newPos = pos.add(randomDir.toDirectionVector().scale(toMove)).wrap(width, height);
                map.setFront(newPos, map.front(pos));
                map.setFront(pos, Piece.TileEnum.EMPTY_PIECE);
                Gdx.app.log("moved", pos.toString() + " to " + newPos.toString());
                // ArrayList.remove(Object) drops the first entry equal to pos.
                allMovables.remove(pos);
                allMovables.add(newPos);
            } else {
                // move failed
                n--;
                if (++fails >= turns*10) {
                    return false;
                }
            }
        }


        return true;
    }


    /**
     * One full pass driven only by r; returns null if the ray path or the shuffle fails.
     */
    ByteBuffer generateLevel(Random r) {
        map = new MapGrid(width, height);

        // put floor
        for (int y=0; y<height; ++y) {
            for (int x=0;x<width; ++x) {
                map.setBack(x, y, Piece.TileEnum.FLOOR_2);
            }
        }

        // ray creation bookkeeping
        rayMap = new int[height][width];
        for(int _y=0; _y<height; ++_y) {
            rayMap[_y] = new int[width];
            for (int _x=0; _x < width; ++_x) {
                rayMap[_y][_x] = 0;
            }
        }

        // 2 to 13 rays.
        int rayCount = r.nextInt(12) + 2;
        if (!createRayPath(r, rayCount)) {
            return null;
        }

        // Number of gems >= rays
        int gemCount = rayCount+r.nextInt(rayCount*2);
        createGems(gemCount, r);
        createObstacles(r, 0.35);
        freezeTurns(r);
        if (r.nextBoolean()) {
            addFakePiece(r);
        }


        // The solution layer copies every front tile for which isMovable holds, taken after
        // freezing and fakes but before shuffling; every other cell gets EMPTY_PIECE.
        for(int y=0; y<height; ++y) {
            for(int x=0; x<width; ++x) {
                if (map.front(x,y).isMovable()) {
                    map.setSolution(x, y, map.front(x,y));

                } else {
                    map.setSolution(x, y, Piece.TileEnum.EMPTY_PIECE);
                }
            }
        }


        if (!shuffle(1000, r)) {
            // Shuffle failed, return null
            return null;
        }

        Beautifier b = new Beautifier(width, height);

        // beautification and clean up
        map = b.cleanUp(map);
        map = b.beautify(map);


        // The buffer holds three width*height layers, back, front and solution, each row-major;
        // e.g. on an 8x6 grid the front tile of cell (2,1) is at 48+1*8+2 = 58.
        int backTiles = 0;
        int frontTiles = backTiles + width*height;
        int solutionTiles = frontTiles + width*height;

        // Absolute put calls leave the position at 0, so the returned buffer reads from its start;
        // each tileCode is cast to byte, keeping its low 8 bits.
        ByteBuffer levelBuffer = ByteBuffer.wrap(new byte[width*height*3]);
        for(int y=0; y<height; ++y) {
            for(int x=0; x<width; ++x) {
                levelBuffer.put(backTiles + y*width + x, (byte) map.back(x, y).tileCode);
                levelBuffer.put(frontTiles + y*width + x, (byte) map.front(x, y).tileCode);
                levelBuffer.put(solutionTiles + y*width + x, (byte) map.solution(x, y).tileCode);
            }
        }

        return levelBuffer;
    }


}
