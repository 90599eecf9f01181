/*
 * Shows the end-of-game screen: the level from level0.mp scrolls upward behind a fade and several
 * moving text lines, all timed from gameState.timeInState(). enterState() resets the scroll and
 * the exit time on entry. A touch pulls the exit time forward, and render() returns to the main
 * menu once the state time passes outTime plus one second.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

public class CompletionScreen extends InputAdapter {
    private final RenderHelper renderHelper;
    private final GameState gameState;
    private final Level level;

    CompletionScreen(RenderHelper renderHelper, GameState gameState) {
        this.renderHelper = renderHelper;
        this.gameState = gameState;
        level = Level.fromFile("level0.mp", gameState);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // A tap before the scheduled exit moves the exit to now. For example, a tap at 4200 ms
        // sets outTime to 4200, so the menu appears after 5200 ms; a tap after the exit time
        // changes nothing.
        if (gameState.timeInState() < outTime) {
            outTime = (int)gameState.timeInState();
        }
        return true;
    }

    Matrix4 translationMatrix = new Matrix4();
    Matrix4 subTextMatrix = new Matrix4();
    Matrix4 prevMatrix = new Matrix4();
    float offset = 0;
    /**
     * Default exit time in ms of state time; without a tap the screen leaves after 61000 ms.
     */
    int outTime = 60000;

    public void enterState() {
        offset = 0;
        outTime = 60000;
    }

    void render(SpriteBatch spriteBatch) {
        spriteBatch.setColor(0.5f,0.6f,0.85f, 1);
        renderHelper.renderRect(spriteBatch, 0,0,704,960);
        Vec2I offset = new Vec2I(0, 960);
        prevMatrix.set(spriteBatch.getTransformMatrix());
        translationMatrix.setTranslation(offset.x,offset.y+this.offset,0);
        // The scroll grows by 0.4 units per rendered frame, so its speed follows the frame rate.
        this.offset += 0.4;
        if (this.offset < 0) { this.offset += 1280; }
        spriteBatch.setTransformMatrix(translationMatrix);
        level.draw(spriteBatch, renderHelper.assetTexture(), false, false, renderHelper, 0, 0, false);
        spriteBatch.setTransformMatrix(prevMatrix);
        renderHelper.applyFade(spriteBatch, (int) gameState.timeInState(), 500, outTime);

        renderHelper.renderMovingText(spriteBatch, (int) gameState.timeInState(), 500,
                outTime, "Game Complete", 700, RenderHelper.defaultBackColor, 1.0f, null);
        // subTextMatrix is never changed after construction, so it keeps the identity transform
        // and the subtitle lines draw untranslated.
        spriteBatch.setTransformMatrix(subTextMatrix);
        renderHelper.renderMovingText(spriteBatch, (int) gameState.timeInState(), 500,
                outTime, "Leave a 5 star review", 500, RenderHelper.defaultBackColor, 0.8f, null);

        renderHelper.renderMovingText(spriteBatch, (int) gameState.timeInState(), 500,
                outTime, "and let me know you", 400, RenderHelper.defaultBackColor, 0.8f, null);
        renderHelper.renderMovingText(spriteBatch, (int) gameState.timeInState(), 500,
                outTime, "have enjoyed the game", 300, RenderHelper.defaultBackColor, 0.8f, null);
        renderHelper.renderMovingText(spriteBatch, (int) gameState.timeInState(), 500,
                outTime, "and I will create more levels", 200, RenderHelper.defaultBackColor, 0.8f, null);

        spriteBatch.setTransformMatrix(prevMatrix);

        if (gameState.timeInState() > outTime + 1000) {
            gameState.enterState(GameState.State.MainMenu);
        }
    }
}
