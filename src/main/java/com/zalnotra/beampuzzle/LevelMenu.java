/*
 * Shows the open levels as a horizontally scrolling strip of scaled map previews and starts the
 * one the player taps. selection is the scroll position in pixels, 500 per level. touchDragged
 * moves it with the finger and keeps a smoothed velocity; touchUp turns that velocity into a fling
 * and treats a touch with fewer than two drag events as a tap. render applies and damps the fling,
 * then draws up to three levels around the nearest one, labels on top. enterState clears the touch
 * state.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;

// Select a level
public class LevelMenu extends InputAdapter
{
    private final RenderHelper renderHelper;
    private final GameState gameState;
    private static float mapScale = 0.67f;
    Matrix4 translationMatrix = new Matrix4();
    Matrix4 prevMatrix = new Matrix4();
    
    /**
     * Level index i sits i*500 pixels along the strip.
     */
    float         selection = 0.0f;
    VectorSample  prevDown = null;
    /**
     * lastVelocity is the smoothed finger velocity while dragging; velocity is non-null only
     * during a fling after release.
     */
    Vector3       velocity = null, lastVelocity = null;
    int           dragCount = 0;
    /**
     * Filled from level1.mp upward in the constructor, so index i holds level i+1.
     */
    ArrayList<MapGrid> maps = new ArrayList<MapGrid>();

    public LevelMenu(RenderHelper _renderHelper, GameState _gameState)
    {
        renderHelper = _renderHelper;
        gameState = _gameState;
        for (int i=0; i<gameState.getNumLevels(); i++)
        {
            String file = "level" + String.valueOf(i+1) + ".mp";
            maps.add(new MapGrid(file));
        }
    }

    public void enterState()
    {
        prevDown = null;
        velocity = null;
        lastVelocity = null;
        dragCount = 0;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.DEL || keycode == Input.Keys.ESCAPE) // Back
        {
            gameState.enterState(GameState.State.MainMenu);
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer)
    {
        dragCount++;
        if (prevDown != null)
        {
            Vector3 pos = Transforms.touchToScreenCoordinates(x, y);
            // Moving the finger left raises the scroll and brings later levels in from the right;
            // render clamps the upper bound only during flings.
            selection += prevDown.position.x - pos.x;

            if (selection < 0) selection =0;
            double seconds = TimeUtils.nanoTime()/1000000000.0;
            VectorSample s = new VectorSample(new Vector3(pos.x, pos.y, 0), seconds);
            Vector3 dir = s.sub(prevDown).velocity();
            // Capped at length 5000, then averaged half and half with the previous estimate to
            // smooth jitter.
            if (dir.len()>5000)
                dir.setLength(5000);
            if (lastVelocity==null)
            {
                lastVelocity = dir;
            } else {
                lastVelocity = dir.scl(0.5f).add(lastVelocity.scl(0.5f));
            }
            prevDown = s;
            // A running fling stops while the finger drags.
            velocity = null;
        }
        return true;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button)
    {
        Vector3 pos = Transforms.touchToScreenCoordinates(x, y);

        double seconds = TimeUtils.nanoTime()/1000000000.0;
        prevDown = new VectorSample(pos, seconds);
        velocity = null;

        return true;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button)
    {
        // Copied because Vector3.scl changes the vector in place; sharing it would let render's
        // decay of lastVelocity also shrink the fling.
        velocity = lastVelocity == null ? null : lastVelocity.cpy();
        prevDown = null;

        // A tap opens the open level under it. Levels are one-based in GameState.
        int level = screenCoordToLevel(x, y);
        if (dragCount<2 && level < gameState.getNumOpenLevels())
        {
            gameState.setCurrentLevel(level+1);
            gameState.enterState(GameState.State.Playing);
        }
        dragCount = 0;
        return false;
    }
    
    private int screenCoordToLevel(int x, int y)
    {
        Vector3 pos = Transforms.touchToScreenCoordinates(x, y);
        if (selection < 0) return 0;

        // Example: with selection 1000 and a touch at x 300, (1000-120+300)/500 gives index 2,
        // which opens level 3.
        return ((int)(selection - 120 + pos.x)) / 500;
    }

    void render(SpriteBatch batch )
    {
        if (velocity != null)
        {
            float dt = Gdx.graphics.getDeltaTime();

            // The drag moved selection against the finger, so the fling subtracts velocity.x; it
            // is kept between the first and last open level and loses 1% per frame.
            selection -= dt * velocity.x;
            selection = Math.max(0, selection);
            selection = Math.min((gameState.getNumOpenLevels()-1)*500, selection);
            velocity = velocity.scl(0.99f);
        }
        if (lastVelocity != null)
        {
            // Decays even while the finger is held still, so pausing before lifting gives a weaker
            // fling.
            lastVelocity = lastVelocity.scl(0.96f);
        }


        Vec2I mapSize = new Vec2I(704, 960);

        Vec2I offset = mapSize.scale(mapScale);
        // Centres the scaled 704 by 960 map; y is the top edge because map rows are drawn downward
        // from the origin.
        Vec2I drawingPos = new Vec2I((704 - offset.x)/2, 960 - (960 - offset.y)/2);

        prevMatrix.set(batch.getTransformMatrix());

        // offsetStart is the nearest level and scrollPos the distance from it, in -250..249.
        // Example: selection 1300 gives 3 and -200, so indices 4, 3 and 2 get offsets -700, -200
        // and 300 and appear 700 px right, 200 px right and 300 px left of centre.
        int offsetStart = selection < 0 ? 0 : ((int)selection+250)/500;
        int scrollPos = (int)selection % 500;
        if (scrollPos >= 250)
            scrollPos -= 500;

        Color flash = new Color(1,1,1,1);
        for (int l=-1; l<2; l++)
        {
            int level = offsetStart - l;
            if (level < 0) continue;

            int xOffset = scrollPos+l*500;
            if (level < gameState.getNumOpenLevels())
            {
                this.translationMatrix.setToTranslationAndScaling(drawingPos.x - xOffset, drawingPos.y, 0, mapScale, mapScale, mapScale);
                batch.setTransformMatrix(translationMatrix);
                batch.setColor(flash);
                int mapMode = 0;
                // Every fifth level gets mode 1, else every third gets mode 2, so level 15 gets
                // mode 1.
                if ((level+1) % 5 == 0)
                    mapMode = 1;
                else if ((level+1) % 3 == 0)
                    mapMode = 2;
                renderHelper.renderBackLayer(maps.get(level), batch, renderHelper.assetTexture(), false, mapMode);
                batch.setColor(flash);
                renderHelper.renderFrontLayer(maps.get(level), batch, renderHelper.assetTexture(), false, null, flash, null, 0, mapMode);
                int destBlend = batch.getBlendDstFunc();
                int srcBlend = batch.getBlendSrcFunc();
                batch.setColor(1,1,1,1);
                batch.setBlendFunction(srcBlend, destBlend);
            }
        }

        Vec2I fontSize = mapSize.scale(1.5f);
        // At 1.5 scale the label is shifted left by half its extra width so it stays centred over
        // its map.
        Vec2I fontPos = new Vec2I(-(fontSize.x-mapSize.x)/2, 800);
        for (int l=-1; l<2; l++)
        {
            int level = offsetStart - l;
            if (level < 0) continue;

            // The translation is not scaled with the 1.5x labels, so they take the maps' offset.
            int xOffset = scrollPos+l*500;
            if (level < gameState.getNumOpenLevels())
            {
                this.translationMatrix.setToTranslationAndScaling(fontPos.x - xOffset, fontPos.y, 0, 1.5f, 1.5f, 1.5f);
                batch.setTransformMatrix(translationMatrix);
                String text = "level " + String.valueOf(level + 1);
                renderHelper.renderText(batch, text, 0, 0, null);
            }
        }

        // Restores the matrix saved before the previews so later drawing is not translated or
        // scaled.
        batch.setTransformMatrix(prevMatrix);

        renderHelper.applyFade(batch, (int)gameState.timeInState(), 500, 0, false);
    }

}
