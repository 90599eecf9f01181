/*
 * Draws the title menu over a slowly scrolling back layer of level0.mp and switches game state
 * when an item is chosen. A touch picks the item whose band contains its y; render then highlights
 * that item, fading its background in over 600 ms, and after 800 ms calls enterState with the
 * item's state. enterState clears the choice so touches are accepted again, and the Rate Game item
 * is drawn and hit-tested only when the game state allows the rate link.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

public class MainMenu extends InputAdapter {
    /**
     * One button: a band from y to y+height in screen coordinates and the state it leads to.
     */
    static class MenuItem
    {
        public int y;
        public int height;
        public String text;
        public GameState.State state;
        public MenuItem(int _y, int _height, String _text, GameState.State _state)
        {
            y = _y;
            height = _height;
            text = _text;
            state = _state;
        }
    }

    /**
     * Static and filled by the static block, so every MainMenu shares the same four items.
     */
    static ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private float offset = 0;
    /**
     * Integer.MAX_VALUE while nothing is chosen; otherwise the time in state when the touch
     * landed.
     */
    private int selectTime = Integer.MAX_VALUE;
    private final RenderHelper renderHelper;
    private final GameState gameState;
    private final Level level;
    Matrix4 translationMatrix = new Matrix4();
    Matrix4 prevMatrix = new Matrix4();
    
    static
    {
        menuItems.add(new MenuItem(700, 80, "Play", GameState.State.Playing));
        menuItems.add(new MenuItem(500, 80, "Replay Level", GameState.State.LevelSelect));
        menuItems.add(new MenuItem(300, 80, "Exit", GameState.State.Exit));
        menuItems.add(new MenuItem(100, 80, "Rate Game", GameState.State.RateGame));
    }

    MenuItem selection = null;

    public MainMenu(RenderHelper _renderHelper, GameState _gameState)
    {
        renderHelper = _renderHelper;
        gameState = _gameState;
        level = Level.fromFile("level0.mp", _gameState);
    }

    public void enterState()
    {
        selection = null;
        selectTime = Integer.MAX_VALUE;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button)
    {
        Vector3 v = Transforms.touchToScreenCoordinates(x, y);

        // Select the menu item under the touch
        if (selection == null)
        {
            // Skipped once an item is chosen, so a second touch cannot change it before the
            // switch. The bands 700-780, 500-580, 300-380 and 100-180 do not overlap and exclude
            // their edges, so at most one item matches.
            for (MenuItem m : menuItems)
            {
                if (m.state != GameState.State.RateGame || gameState.showRateLink())
                {
                    if (v.y > m.y && v.y < m.y + m.height)
                    {
                        selection = m;
                        selectTime = (int)gameState.timeInState();
                    }
                }
            }
        }
        return true;
    }

    void rate()
    {
        gameState.showRateLink();
    }

    void render(SpriteBatch batch )
    {
        batch.setColor(0.5f, 0.6f, 0.85f, 1);

        renderHelper.renderRect(batch, 0, 0, 704, 960);

        Vec2I offset = new Vec2I(0, 960);
        prevMatrix.set(batch.getTransformMatrix());
        // The background rises 0.4 px per frame; dropping by 960 once past 1280 keeps it looping
        // between 320 and 1280 after the first wrap.
        translationMatrix.setTranslation(offset.x, offset.y + this.offset, 0);
        this.offset += 0.4;
        if (this.offset>1280)
            this.offset -= 960;
        batch.setTransformMatrix(translationMatrix);
        // Only the back layer is drawn, so this level's selection, rays and transporters never
        // appear here.
        level.draw(batch, renderHelper.assetTexture(), false, true, renderHelper, 0, 0, false);
        batch.setTransformMatrix(prevMatrix);

        for (MenuItem m : menuItems)
        {
            if (m.state != GameState.State.RateGame || gameState.showRateLink())
            {
                if (selection == null)
                {
                    renderHelper.renderMovingText(batch, (int) gameState.timeInState(), 800, -1, m.text, m.y);
                } else {
                    if (m == selection)
                    {
                        // The chosen item's background eases from black toward 0.8 grey over 600
                        // ms; at 300 ms pow2Out turns 0.5 into 0.75, giving shade 0.6.
                        float fadeInB = Math.min(1, (gameState.timeInState() - selectTime) / 600.0f);
                        float shade = Interpolation.pow2Out.apply(fadeInB);
                        shade *= 0.8f;

                        Color backColor = new Color();
                        backColor.r = shade;
                        backColor.g = shade;
                        backColor.b = shade;
                        backColor.a = 0.8f;

                        Color textColor = new Color();
                        textColor.r = 1;
                        textColor.g = 1;
                        textColor.b = 1;
                        textColor.a = 0.8f;

                        renderHelper.renderMovingText(batch, (int) gameState.timeInState(), 800, -1, m.text, m.y, backColor, 1.0f, textColor);
                        // The switch happens from render 800 ms after the touch, leaving time for
                        // the highlight to play.
                        if (gameState.timeInState() - selectTime > 800) {
                            gameState.enterState(m.state);
                        }
                    } else {
                        renderHelper.renderMovingText(batch, (int) gameState.timeInState(), 800, selectTime, m.text, m.y);
                    }
                }
            }
        }


        renderHelper.applyFade(batch, (int)gameState.timeInState(), 500, selectTime);
    }
}
