/*
 * Runs one puzzle level. Touches pick a grid cell, drag the selected piece and release it, but
 * only while the state is Playing. Each render() call first advances the beam through
 * MapEvaluator.updateRay, then draws the level and the overlay text. Solving moves the game to
 * Transition_Solved; four seconds after the full solution shows, the screen moves to the next
 * level or to GameComplete. startLevel() must run before any input or rendering, because level
 * starts as null.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnotra.beampuzzle.levelgenerator.LevelGenerator;

import java.util.Random;

public class GameScreen extends InputAdapter {
    private final RenderHelper renderHelper;
    private final GameState gameState;
    private final SoundEffects soundEffects;

    public GameScreen(RenderHelper renderHelper,
                      GameState gameState,
                      SoundEffects soundEffects) {
        this.renderHelper = renderHelper;
        this.gameState = gameState;
        this.soundEffects = soundEffects;
    }

    /**
     * Clears the completion timer and solution flag left by a previous level, then loads the file
     * for the current level number; for example, level 7 loads level7.mp.
     */
    void startLevel() {
        completeSolutionDisplayTime = 0;
        showSolution = false;

        int level = gameState.getCurrentLevel();
        this.level = Level.fromFile("level"+String.valueOf(level)+".mp", gameState);

    }

    private boolean isInteractive() {
        return gameState.state() == GameState.State.Playing;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Input outside Playing is still reported as handled, but it moves no pieces.
        if (!isInteractive()) { return true; }
        Vec2I pos = new Vec2I(screenX, screenY);
        selectPiece(pos);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!isInteractive()) { return true; }
        Vec2I pos = new Vec2I(screenX, screenY);
        moveSelectedPiece(pos);
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!isInteractive()) { return true; }
        unselectPiece();
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Releasing F2 hides the solution that holding F2 shows in keyDown.
        if (keycode == Input.Keys.F2) {
            showSolution = false;
            return true;
        }
        return false;

    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.DEL || keycode == Input.Keys.ESCAPE) {
            gameState.enterState(GameState.State.MainMenu);
            return true;
        }
        else if (keycode == Input.Keys.F1) {
            // F1 swaps in a freshly generated 11 by 15 level without changing the current level
            // number.
            LevelGenerator g = new LevelGenerator(11,15);
            this.level = new Level(
                    new MapGrid(11,15,g.generateLevel(), true),
                    gameState);
            return true;

        }
        else if (keycode == Input.Keys.F2) {
            showSolution = true;
            return true;
        }
        else if (keycode == Input.Keys.F12) {
            // The save name comes from a Random seeded with the current millisecond count,
            // truncated to int.
            int time = (int) TimeUtils.millis();
            Random r = new Random(time);

            String filename = "lvl"+String.valueOf(r.nextLong())+".mp";
            level.save(filename);
            return true;
        }
        return false;
    }

    void selectPiece(Vec2I position) {
        Vector3 wpos = Transforms.touchToWorldCoordinates(position.x, position.y);
        Vec2I wpos2 = new Vec2I((int)wpos.x, (int)wpos.y);
        // Integer division by the 64-unit cell size maps world to grid, so world (130, 700) gives
        // cell (2, 10). contain gets the 0..10 by 0..14 bounds of the 11 by 15 grid.
        Vec2I mpos = new Vec2I(
                (int)(wpos.x/64.0f),
                (int)(wpos.y/64.0f))
                .contain(0,0,10,14);
        if (level.canSelect(mpos)) {
            level.select(mpos, wpos2);
            pieceSelected = true;
        }
        else {
            // A touch on a cell that cannot be selected also drops any earlier selection.
            unselectPiece();
        }
    }

    void unselectPiece() {
        level.unselect();
        pieceSelected = false;
    }

    void moveSelectedPiece(Vec2I position) {
        Vector3 wpos = Transforms.touchToWorldCoordinates(position.x, position.y);
        Vec2I wpos2 = new Vec2I((int)wpos.x, (int)wpos.y);
        // Drags with nothing selected are ignored.
        if (level.isPieceSelected()) {
            level.setSelectionDrag(wpos2, soundEffects);
        }
    }

    Vec2I offset = new Vec2I(0,960);
    Matrix4 translationMatrix = new Matrix4();
    Matrix4 prevMatrix = new Matrix4();

    boolean pieceSelected = false;
    Level level = null;

    /**
     * State time in ms at which the full solution first showed, with 0 meaning not yet recorded.
     * The scroll, the text and the level switch in render() all key off it.
     */
    int completeSolutionDisplayTime = 0;
    boolean showSolution = false;
    /**
     * Static, so the beam counters are shared by all instances and carried between frames;
     * handleRay compares them before and after each update.
     */
    static MapEvaluator.PathStats pathStats = new MapEvaluator.PathStats();



    private void handleRay() {
        int rayStart = 0;
        int rayEnd = 0;
        int rayAnimTime = 1000;
        // In Playing the beam starts 4000 ms into the state and gains one step per 50 ms; at 6000
        // ms, rayEnd = (6000 - 3000 - 1000) / 50 = 40. In Transition_Solved, rayEnd jumps to the
        // limit and rayStart advances one step per 50 ms after 200 ms.
        if (gameState.state() == GameState.State.Playing &&
                gameState.timeInState() > rayAnimTime + 3000) {
            rayEnd = ((int) (gameState.timeInState()) - 3000 - rayAnimTime) / 50;
        } else if (gameState.state() == GameState.State.Transition_Solved) {
            if (gameState.timeInState() > 200) {
                rayStart = ((int) gameState.timeInState() - 200) / 50;
            }
            rayEnd = rayAnimTime;
        }
        // rayAnimTime doubles as the upper bound on ray steps.
        rayEnd = Math.min(rayEnd, rayAnimTime);
        int prevGems = pathStats.gemsCrossed;

        int prevTransports = pathStats.transports;
        boolean solved = MapEvaluator.updateRay(level.map, level.mapInfo, rayEnd, rayStart, pathStats);

        if (pathStats.gemsCrossed > prevGems) {
            soundEffects.playSound(SoundEffects.SoundID.GemCrossed);
        }

        if (pathStats.transports > prevTransports) {
            soundEffects.playSound(SoundEffects.SoundID.TransporterZap);
        }

        // A solution counts only once the player lets go of the piece and only from Playing, so
        // the transition starts once.
        if (solved && !pieceSelected && gameState.state() == GameState.State.Playing) {
            gameState.enterState(GameState.State.Transition_Solved);
        }

        if (completeSolutionDisplayTime == 0 && gameState.state() == GameState.State.Transition_Solved && level.isShowingFullSolution()) {
            completeSolutionDisplayTime = (int) gameState.timeInState();
        }
    }

    void render(SpriteBatch spriteBatch) {
        handleRay();

        boolean zenMode = false;

        prevMatrix.set(spriteBatch.getTransformMatrix());
        Vec2I offset = new Vec2I(this.offset);
        // Three seconds after the full solution shows, the y offset falls by two units per ms; at
        // cTime 3500, y = 960 - 1000 = -40.
        if (gameState.state() == GameState.State.Transition_Solved && completeSolutionDisplayTime > 0) {
            int cTime = (int) gameState.timeInState() - completeSolutionDisplayTime;
            if (cTime > 3000) {
                Vec2I dif = new Vec2I(0, -(cTime-3000)*2);
                offset = offset.add(dif);
            }
        }
        translationMatrix.setTranslation(offset.x, offset.y, 0);
        spriteBatch.setTransformMatrix(translationMatrix);

        float levelOpacity = 0;
        // The opacity value is 1 for the first second of Playing. It falls from 1 to 0 along an
        // exp10 curve between 1000 and 3000 ms, and it is 0 after that and in every other state.
        if (gameState.state() == GameState.State.Playing) {
            if (gameState.timeInState() > 1000 && gameState.timeInState() < 3000) {
                levelOpacity = Interpolation.exp10.apply((3000f-gameState.timeInState())/2000f);
            } else if (gameState.timeInState() <= 1000) {
                levelOpacity = 1;
            }
        }
        int bg = 0;
        // Every fifth level uses background 1, other multiples of three use 2, and the rest use 0;
        // level 15 gives 1 and level 9 gives 2.
        if (gameState.getCurrentLevel() % 5 == 0) { bg = 1; }
        else if (gameState.getCurrentLevel() % 3 == 0) { bg = 2; }
        level.draw(
                spriteBatch,
                this.renderHelper.assetTexture(),
                showSolution,
                zenMode,
                renderHelper,
                levelOpacity, bg, true);

        spriteBatch.setTransformMatrix(prevMatrix);

        if (gameState.state() == GameState.State.Playing) {
            this.renderHelper.applyFade(spriteBatch, (int) gameState.timeInState(), 500, 0, false);
        }
        if (gameState.state() == GameState.State.Transition_Solved && completeSolutionDisplayTime > 0) {
            this.renderHelper.renderMovingText(spriteBatch, (int)gameState.timeInState(), 800 + completeSolutionDisplayTime,
                    completeSolutionDisplayTime + 3000, "Level Complete!", 595);
        }
        if (gameState.state() == GameState.State.Playing && gameState.timeInState() < 5000) {
            this.renderHelper.renderMovingText(spriteBatch, (int)gameState.timeInState(), 200,
                    2800, "Level " + String.valueOf(gameState.getCurrentLevel()), 595);
        }

        if (gameState.state() == GameState.State.Transition_Solved) {
            // Make sure nothing is selected
            unselectPiece();
            // Four seconds after the full solution appeared, the game moves on: to GameComplete
            // after the last level, otherwise to the next level and back to Playing.
            if (completeSolutionDisplayTime > 0 && gameState.timeInState() - completeSolutionDisplayTime > 4000) {
                if (gameState.onLastLevel()) {
                    gameState.enterState(GameState.State.GameComplete);
                }
                else {
                    gameState.advanceLevel();
                    gameState.enterState(GameState.State.Playing);
                }
            }
        }
    }

    private static Color timeColorBack = new Color(0,0,0,0.4f);
    private static Color timeColor = new Color(1,1,1,0.7f);
}
