/*
 * Holds one puzzle map with the transporter data evaluated from it. It lets the player drag a
 * single movable front-layer piece cell by cell, and draws the map with rays, transporter shimmer,
 * gem flares and the lifted selected piece. The selection methods expect select with the touched
 * cell and its screen anchor first, then setSelectionDrag for each pointer move, then unselect;
 * setSelectionDrag dereferences selectionPos, so select must come first. The drag offsets that
 * setSelectionDrag writes are read by draw to shift the selected piece. Cells are 64 pixels, with
 * row y drawn at -64-y*64, so rows grow downward from the batch origin.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class Level
{
    /**
     * Grid cell of the piece being dragged; null means nothing is selected, which draw and
     * isPieceSelected test.
     */
    private Vec2I  selectionPos = null;
    /**
     * Pixel offset of the dragged piece from its current cell, with y flipped. The last pair keeps
     * the previous call's values so a blocked-move click sounds once rather than on every move.
     */
    int selectionDragX = 0, selectionDragY = 0, lastSelectionDragX = 0, lastSelectionDragY = 0;
    /**
     * Screen position matching the current cell; it shifts by 64 each time the piece steps, so
     * drag offsets stay relative to the piece's cell.
     */
    Vec2I selectionScreenPos = new Vec2I(0,0);
    private final GameState gameState;
    MapGrid      map;
    /**
     * Built once in the constructor; nothing here rebuilds it when pieces move.
     */
    MapEvaluator.MapInfo mapInfo;

    Level(MapGrid _map, GameState _gamestate)
    {
        gameState = _gamestate;
        map = _map;
        mapInfo = MapEvaluator.levelInfo(map);
    }

    void save(String filename)
    {
        map.save(filename);
    }

    // Load a map from file
    static Level fromFile(String filePath, GameState _gamestate)
    {
        MapGrid map = new MapGrid(filePath);
        return new Level(map, _gamestate);
    }

    Map<Integer, Transporter> getTransporters()
    {
        return mapInfo.transporters;
    }

    /**
     * Starts a drag: the given screen position becomes the anchor and the drag offset is cleared.
     */
    void select(Vec2I _selectionPos, Vec2I screenPos)
    {
        selectionPos = _selectionPos;
        selectionScreenPos = screenPos;
        selectionDragX = 0;
        selectionDragY = 0;
    }

    /**
     * Turns the pointer's offset from the anchor into a pixel drag and zeroes any axis whose next
     * cell is blocked. When the drag passes half a tile (32 px), it steps the piece one cell and
     * rebases the offset by 64. Example: with anchor x 100 and pointer x 140 the drag is 40; if
     * the right cell is free the piece moves right, the drag becomes -24 and the anchor 164,
     * keeping the piece under the pointer.
     */
    void setSelectionDrag(Vec2I dragPos, SoundEffects soundEffects)
    {
        // Copy of the starting cell, compared after stepping to decide whether the front tile must
        // move.
        Vec2I prevSelection = new Vec2I(selectionPos);

        selectionDragX = dragPos.x - selectionScreenPos.x;
        // Negated so a positive y drag pairs with moving to row y-1, which draw places higher on
        // screen.
        selectionDragY = -( dragPos.y - selectionScreenPos.y );

        if (selectionDragX>0)
        {
            // Wrapping only keeps the lookup inside the grid; the edge test in the condition still
            // stops moves across the border.
            Vec2I p2 = new Vec2I(selectionPos.x+1, selectionPos.y).wrap(map.getSize());
            Piece.TileEnum front = map.front(p2);
            Piece.TileEnum back = map.back(p2);

            // A move needs an empty front cell over a non-empty back cell; otherwise, or at the
            // grid edge, the drag on this axis is cancelled.
            if (front != Piece.TileEnum.EMPTY_PIECE || back == Piece.TileEnum.EMPTY_PIECE || selectionPos.x >= map.getSize().x -1)
            {
                selectionDragX = 0;
                // Clicks only on the call that cancels a previously nonzero drag, so pushing
                // against a wall stays silent.
                if (Math.abs(lastSelectionDragX)>0)
                    soundEffects.playSound(SoundEffects.SoundID.TileClick);
            }
        }
        if (selectionDragX<0)
        {
            Vec2I p2 = new Vec2I(selectionPos.x-1, selectionPos.y).wrap(map.getSize());
            Piece.TileEnum front = map.front(p2);
            Piece.TileEnum back = map.back(p2);

            if (front != Piece.TileEnum.EMPTY_PIECE || back == Piece.TileEnum.EMPTY_PIECE || selectionPos.x <= 0)
            {
                selectionDragX = 0;
                if (Math.abs(lastSelectionDragX)>0)
                    soundEffects.playSound(SoundEffects.SoundID.TileClick);
            }
        }
        if (selectionDragY>0)
        {
            Vec2I p2 = new Vec2I(selectionPos.x, selectionPos.y-1).wrap(map.getSize());
            Piece.TileEnum front = map.front(p2);
            Piece.TileEnum back = map.back(p2);

            if (front != Piece.TileEnum.EMPTY_PIECE || back == Piece.TileEnum.EMPTY_PIECE || selectionPos.y <= 0)
            {
                selectionDragY = 0;
                if (Math.abs(lastSelectionDragY)>0)
                    soundEffects.playSound(SoundEffects.SoundID.TileClick);
            }
        }
        if (selectionDragY<0)
        {
            Vec2I p2 = new Vec2I(selectionPos.x, selectionPos.y+1).wrap(map.getSize());
            Piece.TileEnum front = map.front(p2);
            Piece.TileEnum back = map.back(p2);

            if (front != Piece.TileEnum.EMPTY_PIECE || back == Piece.TileEnum.EMPTY_PIECE || selectionPos.y >= map.getSize().y -1)
            {
                selectionDragY = 0;
                if (Math.abs(lastSelectionDragY)>0)
                    soundEffects.playSound(SoundEffects.SoundID.TileClick);
            }
        }

        // The else-if lets only one axis step per call; a diagonal drag steps horizontally first
        // and the vertical step comes on a later call.
        if (Math.abs(selectionDragX)>32)
        {
            if (selectionDragX>0)
            {
                selectionPos = new Vec2I(selectionPos.x+1, selectionPos.y);
                selectionDragX -= 64;
                selectionScreenPos = new Vec2I(selectionScreenPos.x+64, selectionScreenPos.y );
            } else {
                selectionPos = new Vec2I(selectionPos.x-1, selectionPos.y);
                selectionDragX += 64;
                selectionScreenPos = new Vec2I(selectionScreenPos.x-64, selectionScreenPos.y);
            }
        }
        else if (Math.abs(selectionDragY)>32)
        {
            if (selectionDragY>0)
            {
                selectionPos = new Vec2I(selectionPos.x, selectionPos.y-1);
                selectionDragY -= 64;
                selectionScreenPos = new Vec2I(selectionScreenPos.x, selectionScreenPos.y - 64);
            } else {
                selectionPos = new Vec2I(selectionPos.x, selectionPos.y+1);
                selectionDragY += 64;
                selectionScreenPos = new Vec2I(selectionScreenPos.x, selectionScreenPos.y + 64);
            }
        }

        // The tile is written into the new cell before the old cell is cleared; the reverse order
        // would copy EMPTY_PIECE.
        if (!selectionPos.equals(prevSelection))
        {
            map.setFront(selectionPos, map.front(prevSelection));
            map.setFront(prevSelection, Piece.TileEnum.EMPTY_PIECE);
        }

        lastSelectionDragX = selectionDragX;
        lastSelectionDragY = selectionDragY;
    }

    void unselect()
    {
        selectionPos = null;
    }

    boolean isPieceSelected()
    {
        return selectionPos != null;
    }

    /**
     * Only the front layer decides whether a cell can be picked up.
     */
    boolean canSelect(Vec2I pos)
    {
        return map.front(pos).isMovable();
    }

    void draw(SpriteBatch batch,
              Texture texture,
              boolean showSolution,
              boolean showBackLayerOnly,
              RenderHelper renderHelper,
              float moveTimer,
              int mapMode,
              boolean renderFloor)
    {
        long time = TimeUtils.millis();
        // time/20 is long division, so the pulse advances in whole steps every 20 ms; phase swings
        // between 1.08 and 1.12.
        float phase = (float)(1.1f+Math.sin(time/20) * 0.02f);

        float xScale=1, yScale=1;
        
        Color flashColor = new Color(1, 1, 1, 1);
        batch.setColor(flashColor);

        // Both endpoints of every active transporter are passed to the front-layer renderer;
        // inactive ones are left out.
        ArrayList<Vec2I> transporterTiles = new ArrayList<Vec2I>();
        
        for(Transporter trans : mapInfo.transporters.values())
        {
            if (trans.isActive)
            {
                transporterTiles.add(trans.a);
                transporterTiles.add(trans.b);
            }
        }

        renderHelper.renderBackLayer(map, batch, texture, renderFloor, mapMode);

        // Returns before the blend function changes, so nothing needs restoring on this path.
        if (showBackLayerOnly)
            return;

        renderHelper.renderFrontLayer(map, batch, texture, showSolution, selectionPos, flashColor, transporterTiles, moveTimer, mapMode);

        // Saved so the additive blending set next can be undone before the selected piece is
        // drawn.
        int destBlend = batch.getBlendDstFunc();
        int srcBlend = batch.getBlendSrcFunc();

        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        // Rays show only after 4 seconds of play, or once the level is solved or the game is
        // complete.
        if ( (gameState.state() == GameState.State.Playing && gameState.timeInState()>4000) || gameState.state() == GameState.State.Transition_Solved || gameState.state() == GameState.State.GameComplete)
        {
            batch.setColor(1,1,1,phase + 0.5f);
            for (int y=0; y<map.getSize().y; y++)
            {
                for (int x=0; x<map.getSize().x; x++)
                {
                    Piece.TileEnum ray = map.ray(x, y);
                    if (ray.hasRay())
                    {
                        xScale=1;
                        yScale=1;
                        // Vertical rays widen and horizontal rays thicken, a cross gets both; a
                        // per-cell phase gives each cell its own flicker, with scale between 1.5
                        // and 2.1.
                        if (ray == Piece.TileEnum.RAY_VERTICAL || ray == Piece.TileEnum.RAY_CROSS)
                        {
                            xScale = (float)(1.8f+Math.sin(time+x*71+y*213)*0.3f);
                        }
                        if (ray == Piece.TileEnum.RAY_HORIZONTAL || ray == Piece.TileEnum.RAY_CROSS)
                        {
                            yScale = (float)(1.8f+Math.sin(time+x*23+y*13)*0.3f);
                        }
                        int xPos = x*64;
                        int yPos = -64-y*64;
                        // The atlas holds 14 tiles of 64 px per row: tileCode 30 gives column 2,
                        // row 2, so pixel (128, 128).
                        Vec2I pos = new Vec2I((ray.tileCode%14)*64, (ray.tileCode/14)*64);
                        batch.draw(texture, xPos, yPos, pos.x, pos.y, 64, 64);

                        int solutionStrength = map.solutionRayStrength(x, y);
                        if (solutionStrength > 0)
                        {
                            // Solution cells get a pulsing copy scaled about the tile centre (32,
                            // 32), then another normal draw, brightening them under additive
                            // blending.
                            batch.draw(texture, xPos, yPos, 32, 32, 64, 64, xScale, yScale, 0, pos.x, pos.y, 64, 64, false, false);
                            batch.draw(texture, xPos, yPos, pos.x, pos.y, 64, 64);
                        }
                    }
                }
            }
        }

        // Each transporter endpoint shimmers: its front tile is cut into a 4 by 4 grid of 16 px
        // pieces, drawn in three jittered passes.
        for(Transporter trans : mapInfo.transporters.values())
        {
            for (int tc = 0;tc<2;tc++)
            {
                Vec2I tpos = tc == 0 ? trans.a : trans.b;
                float tilePosX=tpos.x*64;
                float tilePosY=-64-tpos.y*64;

                Piece.TileEnum sourceTile = map.front(tpos);
                Vec2I texPos = new Vec2I((sourceTile.tileCode%14)*64, (sourceTile.tileCode/14)*64);
                // Seeding from the endpoint's cell yields the same sequence every frame, so each
                // piece keeps fixed jitter rates and amplitudes and only m animates them.
                Random rand = new Random();
                rand.setSeed(tpos.x*32527+ tpos.y*34235691);
                int numTiles = 4;
                // Active transporters are brighter and, with m advancing at /120 instead of /360,
                // shimmer three times faster.
                if (trans.isActive)
                {
                    batch.setColor(1,1,1,.2f);
                } else {
                    batch.setColor(1,1,1,.1f);
                }
                for (int tile=0; tile < 3; tile++)
                {
                    float m = trans.isActive ? (gameState.timeInState()/120.0f) + tile*0.178f : (gameState.timeInState()/360.0f) + tile*.78f;
                    
                    for (int y = 0; y<64; y+=64/numTiles)
                    {
                        for (int x = 0; x<64; x+=64/numTiles)
                        {
                            // Scale ends up between 0 and 2 and the offset between -8 and 8 px
                            // after the multiply below; each sine frequency falls between 0.5 and
                            // 1.5.
                            float sizeX = (float)(1.0f + rand.nextFloat() * Math.sin((0.5d+rand.nextFloat())*m));
                            float sizeY = sizeX;
                            float posX = (float)(rand.nextFloat() * Math.sin((0.5d+rand.nextFloat())*m));
                            float posY = (float)(rand.nextFloat() * Math.sin((0.5d+rand.nextFloat())*m));

                            posX *= 8.0f;
                            posY *= 8.0f;

                            batch.draw(texture, tilePosX + x + posX, tilePosY + y + posY, 8, 8, 16, 16, sizeX, sizeY, 0, texPos.x + x, texPos.y + y, 16, 16, false, false);
                        }
                    }
                }
            }
        }

        renderHelper.renderGemFlares(map, batch, texture);

        // Restore the color and blending
        batch.setColor(1,1,1,1);
        batch.setBlendFunction(srcBlend, destBlend);

        // Selection square
        if (selectionPos != null)
        {
            // The selected tile is redrawn 1.4 times larger about its centre and shifted by the
            // drag offset, so it looks lifted and follows the pointer between cell steps.
            Piece.TileEnum tile = map.front(selectionPos);
            float x = selectionPos.x*64;
            float y = -64-selectionPos.y*64;
            float rot = 0;
            batch.draw(texture, x + selectionDragX, y + selectionDragY, 32, 32, 64, 64, 1.4f, 1.4f, rot, (tile.tileCode%14)*64, (tile.tileCode/14)*64, 64, 64, false, false);
        }
    }

    /**
     * True only when every ray cell has a positive solution strength and at least one exists; a
     * zero strength returns false at once, a map without rays gives false, and negative strengths
     * are skipped.
     */
    boolean isShowingFullSolution()
    {
        boolean isRay = false;
        for (int y=0; y<map.getSize().y; y++)
        {
            for (int x=0; x<map.getSize().x; x++)
            {
                Piece.TileEnum ray = map.ray(x, y);
                if (ray.hasRay())
                {
                    int solutionStrength = map.solutionRayStrength(x, y);
                    if (solutionStrength == 0)
                        return false;
                    if (solutionStrength > 0)
                        isRay = true;
                }
            }
        }
        return isRay;
    }
}
