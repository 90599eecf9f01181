/*
 * Runs the game as a libGDX application built around a small state machine. create restores saved
 * progress from preferences, builds the shared renderer, the sound effects and the four screens,
 * and enters the main menu. enterState hands input to the screen for the new state, and render
 * draws that screen each frame through one sprite batch. Level progress and the count of main-menu
 * visits are written to preferences as they change.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.TimeUtils;

public class MyGdxGame extends ApplicationAdapter implements GameState {



    /**
     * Called through launchRateLink when the RateGame state is entered.
     */
    RateLinkLauncher rateLinkLauncher;
    static final String GAME_PREFS_NAME = "com.orcagames.prefs.iq2";

	SpriteBatch batch;
    RenderHelper renderHelper;
    SoundEffects soundEffects;
    private MainMenu mainMenu;
    private LevelMenu levelMenu;
    private GameScreen gameScreen;
    private CompletionScreen completionScreen;

    private State state;
    /**
     * enteredState is the clock time at which the current state began. timeInState is recomputed
     * from it only in tick, once per frame, so it reads 0 right after a change.
     */
    private long enteredState;
    private long timeInState = 0;
    int currentLevel;
    /**
     * Highest level reached, saved as "open"; advanceLevel never lowers it.
     */
    int openLevel;
    /**
     * Number of main-menu entries, saved as "timesIn"; a value above 2 turns on the rate link.
     */
    int timesInMainMenu;

    public MyGdxGame(RateLinkLauncher rateLinkLauncher){
        this.rateLinkLauncher = rateLinkLauncher;
    }
	
	@Override
	public void create () {
        Gdx.input.setCatchBackKey(true);
        Gdx.graphics.setContinuousRendering(true);
        Preferences prefs = Gdx.app.getPreferences(GAME_PREFS_NAME);
        // Missing keys fall back to level 1, open level 1 and zero menu visits.
        currentLevel = prefs.getInteger("level", 1);
        openLevel = prefs.getInteger("open", 1);
        timesInMainMenu = prefs.getInteger("timesIn", 0);
        prefs.flush();

        Transforms.updateTransforms();
		batch = new SpriteBatch();
        renderHelper = new RenderHelper();
        soundEffects = new SoundEffects();
        mainMenu = new MainMenu(renderHelper, this);
        levelMenu = new LevelMenu(renderHelper, this);
        gameScreen = new GameScreen(renderHelper, this, soundEffects);
        completionScreen = new CompletionScreen(renderHelper, this);

        // state is still null here, so this entry counts as a menu visit, and a first launch
        // stores timesIn as 1.
        enterState(State.MainMenu);
	}

    @Override
    public int getCurrentLevel() {
        return currentLevel;
    }

    @Override
    public int getNumLevels() {
        return 53;
    }

    @Override
    public void setCurrentLevel(int level) {
        currentLevel = level;
    }

    /**
     * Saves both the current level and the highest open level, so progress survives a restart.
     */
    @Override
    public void advanceLevel() {
        currentLevel++;
        openLevel = Math.max(currentLevel, openLevel);
        Preferences prefs = Gdx.app.getPreferences(GAME_PREFS_NAME);
        prefs.putInteger("level", currentLevel);
        prefs.putInteger("open", openLevel);
        prefs.flush();
    }

    @Override
    public int getNumOpenLevels() {
        return 53;
    }

    @Override
    public boolean onLastLevel() {
        return getNumLevels() == currentLevel;
    }

    @Override
    public boolean showRateLink() {
        return timesInMainMenu > 2;
    }

    void launchRateLink() {
        rateLinkLauncher.ShowRateLink();
    }

    @Override
    public State state() {
        return state;
    }

    @Override
    public long timeInState() {
        return timeInState;
    }

    /**
     * Re-entering the current state does nothing, so a screen's enterState or startLevel is not
     * run again. Each branch points input at the screen that will draw next.
     */
    @Override
    public void enterState(State newState) {
        if (state == newState)
            return;
        state = newState;
        enteredState = TimeUtils.millis();
        timeInState = 0;
        if (state == State.Playing) {
            Gdx.input.setInputProcessor(gameScreen);
            gameScreen.startLevel();
        } else if (state == State.MainMenu) {
            timesInMainMenu++;
            Preferences prefs = Gdx.app.getPreferences(GAME_PREFS_NAME);
            prefs.putInteger("timesIn", timesInMainMenu);
            prefs.flush();
            Gdx.input.setInputProcessor(mainMenu);
            mainMenu.enterState();
        } else if (state == State.LevelSelect) {
            Gdx.input.setInputProcessor(levelMenu);
            levelMenu.enterState();
        } else if (state == State.GameComplete) {
            Gdx.input.setInputProcessor(completionScreen);
            completionScreen.enterState();
        } else if (state == State.RateGame) {
            launchRateLink();
            Gdx.input.setInputProcessor(mainMenu);
            mainMenu.enterState();
            state = State.MainMenu;
        } else if (state == State.Exit) {
            Gdx.app.exit();
        }
    }

    void tick() {
        timeInState = TimeUtils.millis() - enteredState;
    }

    static int framesRendered = 0;
	@Override
	public void render () {

        tick();
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Static counter; the frame delta is logged from the second frame onward.
        framesRendered++;
        if (framesRendered >= 2)
        {
            float deltaTime = Gdx.graphics.getDeltaTime();
            Gdx.app.error("Stuff", " delta tiem = " + deltaTime);
        }
        batch.setProjectionMatrix(Transforms.projectionMatrix());
        batch.begin();
        // Transition_Solved keeps drawing the game screen; a state with no branch here shows only
        // the cleared background.
        if (state() == State.Transition_Solved || state() == State.Playing) {
            gameScreen.render(batch);
        } else if (state() == State.MainMenu) {
            mainMenu.render(batch);
        } else if (state() == State.LevelSelect) {
            levelMenu.render(batch);
        } else if (state() == State.GameComplete) {
            completionScreen.render(batch);
        }
        batch.end();

	}
	
	@Override
	public void dispose () {
        batch.dispose();
        renderHelper.dispose();
	}

    @Override
    public void resize(int width, int height) {

    }
}
