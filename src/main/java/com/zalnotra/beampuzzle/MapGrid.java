/*
 * Holds a puzzle level as parallel byte layers stored row by row, with cell (x,y) at index
 * y*width+x. The back, front and solution layers hold tile codes, and the other layers hold the
 * beam state that each trace draws. Levels load from a packed byte file or a buffer and save back
 * in the same layout. Each trace calls clearRay before setRay, so the grid remembers the previous
 * trace and gives newly lit cells a boost that counts down over later clears.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.nio.ByteBuffer;

public class MapGrid {
    private byte[] frontMap;
    private byte[] backMap;
    private byte[] solutionMap;

    /**
     * The beam layer for the current trace; prevRayMap holds the previous trace's copy, which
     * clearRay takes.
     */
    private byte[] rayMap;
    private byte[] prevRayMap;
    /**
     * Written per cell by setSolutionRayStrength and zeroed by every clearRay.
     */
    private byte[] solutionRayStrengthMap;
    /**
     * Per-cell countdown set to 10 when a cell lights up after being dark in the previous trace;
     * each clearRay lowers it by one until it reaches zero.
     */
    private byte[] switchOnBoost;

    private Vec2I size;

    public MapGrid(int width, int height)
    {
        frontMap = new byte[width*height];
        backMap = new byte[width*height];
        solutionMap = new byte[width*height];
        rayMap = new byte[width*height];
        prevRayMap = new byte[width*height];
        solutionRayStrengthMap = new byte[width*height];
        switchOnBoost = new byte[width*height];
        size = new Vec2I(width, height);
    }

    /**
     * Clones every layer array and copies the size, so writes to the new grid do not reach rhs.
     */
    public MapGrid(MapGrid rhs) {
        frontMap = rhs.frontMap.clone();
        backMap = rhs.backMap.clone();
        solutionMap = rhs.solutionMap.clone();
        rayMap = rhs.rayMap.clone();
        prevRayMap = rhs.prevRayMap.clone();
        solutionRayStrengthMap = rhs.solutionRayStrengthMap.clone();
        switchOnBoost = rhs.switchOnBoost.clone();
        size = new Vec2I(rhs.size);
    }

    /**
     * Expects three blocks of width*height bytes, read by absolute index: back at 0, front at
     * width*height and solution at 2*width*height. For a 3x2 map, the front tile of (1,1) is at
     * byte 3 + 6 + 1 = 10. Without a solution, the solution layer keeps its zeroed contents.
     */
    private void loadBuffers(ByteBuffer buffer, boolean solutionProvided)
    {
        int sol_off = size.x*size.y*2;
        int front_off = size.x*size.y;
        for (int y = 0; y < size.y; y++)
        {
            for (int x = 0; x < size.x; x++)
            {
                frontMap[size.x*y + x] = buffer.get(size.x*y+front_off + x);
                // Back tiles are converted through ofInt and back to a code, while front and
                // solution bytes are copied as they are.
                Piece.TileEnum back = Piece.TileEnum.ofInt(buffer.get(size.x*y+0 + x));
                backMap[size.x*y + x] = (byte)back.tileCode;
                if (solutionProvided)
                    solutionMap[size.x*y + x] = buffer.get(size.x*y+sol_off + x);
            }
        }
    }


    public MapGrid(int width, int height, ByteBuffer buffer, boolean solutionProvided)
    {
        this(width, height);
        loadBuffers(buffer, solutionProvided);
    }


    /**
     * Reads a packed level from the application's internal files. Bytes 1 to 3 hold the width,
     * height and layer count, and the tile blocks start at byte 4. The solution block is loaded
     * only when the layer count is 1.
     */
    public MapGrid(String packedlevel)
    {
        FileHandle fh = Gdx.files.internal(packedlevel);
        int levelLength = (int)fh.length();
        byte barr[] = new byte[levelLength];
        fh.readBytes(barr, 0, levelLength);
        byte width = barr[1];
        byte height = barr[2];
        byte layers = barr[3];
        boolean bSolution = true;
        if (layers != 1) bSolution = false;
        size = new Vec2I(width, height);
        frontMap = new byte[width*height];
        backMap = new byte[width*height];
        solutionMap = new byte[width*height];
        rayMap = new byte[width*height];
        prevRayMap = new byte[width*height];
        solutionRayStrengthMap = new byte[width*height];
        switchOnBoost = new byte[width*height];
        int datasetSize = width*height*(2+layers);
        // Slicing makes index 0 of the buffer match byte 4 of the file, which is where loadBuffers
        // expects its offsets to start.
        loadBuffers(ByteBuffer.wrap(barr, 4, datasetSize).slice(), bSolution);
    }

    /**
     * Writes the packed layout to local storage and replaces any existing file. Byte 0 stays zero,
     * the layer count is written as 1, and all three layers follow. A 10x8 map gives 3*80+4 = 244
     * bytes, with back at 4, front at 84 and solution at 164.
     */
    public void save(String filename) {
        FileHandle fh = Gdx.files.local(filename);
        byte arr[] = new byte[getSize().x*3*getSize().y+4];
        arr[1] = (byte)getSize().x;
        arr[2] = (byte)getSize().y;
        arr[3] = 1;
        int front_off = getSize().x*getSize().y+4;
        int sol_off = getSize().x*getSize().y*2+4;
        for (int y = 0; y < getSize().y; y++)
        {
            for (int x = 0; x < getSize().x; x++)
            {
                arr[getSize().x*y+front_off + x] = (byte)front(x, y).tileCode;
                arr[getSize().x*y+0+4 + x] = (byte)back(x, y).tileCode;
                arr[getSize().x*y+sol_off + x] = (byte)solution(x, y).tileCode;
            }
        }
        fh.writeBytes(arr, false);
    }

    /**
     * Only the length is checked; the array itself becomes the layer, so later writes by the
     * caller show up in the grid.
     */
    public void setFrontLayer(byte front[]) {
        if (size.x*size.y != front.length)
            throw new RuntimeException("front layer length does not match map size");
        frontMap = front;
    }

    public void setBackLayer(byte back[]) {
        if (size.x*size.y != back.length)
            throw new RuntimeException("back layer length does not match map size");
        backMap = back;
    }

    public void setSolutionLayer(byte sol[]) {
        if (size.x*size.y != sol.length)
            throw new RuntimeException("solution layer length does not match map size");
        solutionMap = sol;
    }

    Vec2I getSize()
    {
        return size;
    }

    public void setFront(int x, int y, Piece.TileEnum t)
    {
        frontMap[y*size.x+x] = (byte)t.tileCode;
    }
    public void setFront(Vec2I v, Piece.TileEnum t)
    {
        frontMap[v.y*size.x+v.x] = (byte)t.tileCode;
    }

    public void setBack(int x, int y, Piece.TileEnum t)
    {
        backMap[y*size.x+x] = (byte)t.tileCode;
    }

    public Piece.TileEnum back(int x, int y)
    {
        return Piece.TileEnum.ofInt(backMap[y*size.x+x]);
    }

    public Piece.TileEnum back(Vec2I v)
    {
        return Piece.TileEnum.ofInt(backMap[v.y*size.x+v.x]);
    }

    public Piece.TileEnum front(int x, int y)
    {
        return Piece.TileEnum.ofInt(frontMap[y*size.x+x]);
    }

    public Piece.TileEnum front(Vec2I v)
    {
        return Piece.TileEnum.ofInt(frontMap[v.y*size.x+v.x]);
    }

    public Piece.TileEnum ray(Vec2I v) {return Piece.TileEnum.ofInt(rayMap[v.y*size.x+v.x]);}
    public Piece.TileEnum ray(int x, int y) {return Piece.TileEnum.ofInt(rayMap[y*size.x+x]);} 
    /**
     * Merges with the ray already in the cell, so a beam crossing its own path combines both
     * directions. The boost starts only if the cell had no ray in the previous trace.
     */
    public void setRay(Vec2I v , Piece.TileEnum ray)
    {
        int offset = v.y*size.x+v.x;
        int newVal = Piece.TileEnum.ofInt(rayMap[offset]).mergeRay(ray).tileCode;
        if (!Piece.TileEnum.ofInt(prevRayMap[offset]).hasRay())
            switchOnBoost[offset] = 10;
        rayMap[offset] = (byte)newVal;
    }
    public int rayBoost(int x, int y) {return switchOnBoost[y*size.x+x];}

    public void setSolution(int x, int y, Piece.TileEnum t)
    {
        solutionMap[y*size.x+x] = (byte)t.tileCode;
    }
    public Piece.TileEnum solution(int x, int y)
    {
        return Piece.TileEnum.ofInt(solutionMap[y*size.x+x]);
    }

    /**
     * Must run at the start of each trace. It copies the old ray layer for setRay's comparison,
     * empties the ray and solution-strength layers, and lowers each boost by one.
     */
    void clearRay()
    {
        for (int y = 0; y < size.y; y++)
        {
            for (int x = 0; x < size.x; x++)
            {
                int offset = size.x*y+x;
                prevRayMap[offset] = rayMap[offset];
                rayMap[offset] = (byte) Piece.TileEnum.EMPTY_PIECE.tileCode;
                solutionRayStrengthMap[offset] = 0;
                if (switchOnBoost[offset] > 0)
                    switchOnBoost[offset]--;
            }
        }
    }

    void setSolutionRayStrength(Vec2I v, byte value)
    {
        int offset = v.y*size.x+v.x;
        solutionRayStrengthMap[offset] = value;
    }

    byte solutionRayStrength(int x, int y)
    {
        int offset = y*size.x+x;
        return solutionRayStrengthMap[offset];
    }
}
