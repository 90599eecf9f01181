/*
 * Runs MyGdxGame end to end on the headless backend. setUp installs a GL mock whose shader checks
 * pass, a 704 by 960 screen, an input mock that hands over each processor the game installs, and a
 * static mock of TimeUtils.millis that returns a field the tests move forward. The helpers then
 * tap menu items and press keys on the captured processor, render with chosen time steps and read
 * the state, the preferences and the loaded map. Preferences are real files under a temporary home
 * and are emptied before each test.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.TimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

/**
 * Drives MyGdxGame as a player would, on the headless backend with a mocked GL and a controlled
 * clock.
 */
public class GameJobsTest {
    /**
     * Built once for the class; each test wraps it in a fresh spy so exit can be stubbed while the
     * real preferences stay in use.
     */
    private static HeadlessApplication app;
    /**
     * Milliseconds the mocked clock reports; only render moves it, so any elapsed time the game
     * sees is the sum of the steps passed in.
     */
    private long now = 1_000_000;
    private MockedStatic<TimeUtils> clock;
    private InputProcessor processor;
    private final RateLinkLauncher launcher = mock(RateLinkLauncher.class);
    private MyGdxGame game;
    private Preferences prefs;

    @BeforeClass
    public static void startBackend() throws IOException {
        // Preferences go under user.home: a temporary one keeps the player's progress untouched.
        System.setProperty("user.home", Files.createTempDirectory("beampuzzle").toString());
        app = new HeadlessApplication(new ApplicationAdapter() {});
        app.setLogLevel(Application.LOG_NONE);
    }

    @Before
    public void setUp() {
        Gdx.app = spy(app);
        // Lets the Exit menu item be checked without stopping the shared backend.
        doNothing().when(Gdx.app).exit();
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // Writes 1 into the IntBuffer passed as argument 2, so the compile and link status queries
        // below report success.
        Answer<Void> passed = inv -> { inv.getArgument(2, IntBuffer.class).put(0, 1); return null; };
        doAnswer(passed).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(passed).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = mock(Graphics.class);
        // Matches the 704 by 960 camera size the tap positions below are worked out in.
        when(Gdx.graphics.getWidth()).thenReturn(704);
        when(Gdx.graphics.getHeight()).thenReturn(960);
        Gdx.input = mock(Input.class);
        // Keeps the processor the game installed last, so touchDown and keyDown reach the current
        // screen.
        doAnswer(inv -> processor = inv.getArgument(0)).when(Gdx.input).setInputProcessor(any());
        // CALLS_REAL_METHODS keeps the rest of TimeUtils real; only millis is pinned to now.
        clock = mockStatic(TimeUtils.class, CALLS_REAL_METHODS);
        clock.when(TimeUtils::millis).thenAnswer(inv -> now);
        prefs = Gdx.app.getPreferences(MyGdxGame.GAME_PREFS_NAME);
        // Clearing and flushing before create means each game reads empty preferences unless the
        // test writes some first.
        prefs.clear();
        prefs.flush();
    }

    @After
    public void tearDown() {
        // Mockito refuses a second mockStatic of TimeUtils on this thread while one is still open,
        // so each test closes its own.
        clock.close();
    }

    private void startGame() {
        game = new MyGdxGame(launcher);
        game.create();
    }

    private void render(long millis) {
        now += millis;
        game.render();
    }

    private void tapMenu(String text) {
        for (MainMenu.MenuItem m : MainMenu.menuItems) {
            if (m.text.equals(text)) {
                // Taps the horizontal centre, 352 of 704, and turns the item's y into a screen y
                // counted from the top, 960 - y - 40: an item at y 400 is tapped at 520.
                processor.touchDown(352, 960 - m.y - 40, 0, 0);
            }
        }
        // One frame 900 ms later lets changes that follow the tap run before the caller checks the
        // state.
        render(900);
    }

    private GameScreen screen() {
        // Valid only while a level is on screen; elsewhere the cast throws ClassCastException.
        return (GameScreen) processor;
    }

    /** Puts the stored solution in place, as the player would, and plays the level out. */
    private void solveCurrentLevel() {
        // Works cell by cell: a movable front piece is cleared before the solution's movable
        // piece, if any, is written, so fixed pieces stay and every movable ends where the
        // solution has it.
        MapGrid map = screen().level.map;
        for (int y = 0; y < map.getSize().y; y++) {
            for (int x = 0; x < map.getSize().x; x++) {
                if (map.front(x, y).isMovable()) {
                    map.setFront(x, y, Piece.TileEnum.EMPTY_PIECE);
                }
                if (map.solution(x, y).isMovable()) {
                    map.setFront(x, y, map.solution(x, y));
                }
            }
        }
        // The long frame lets the game find the level solved; the next two, 60,000 and 4,001 ms
        // on, carry it through that transition.
        render(100_000);
        assertEquals(GameState.State.Transition_Solved, game.state());
        render(60_000);
        render(4_001);
    }

    private static void assertSameLayers(MapGrid expected, MapGrid actual) {
        assertEquals(expected.getSize().toString(), actual.getSize().toString());
        for (int y = 0; y < expected.getSize().y; y++) {
            for (int x = 0; x < expected.getSize().x; x++) {
                assertEquals(expected.back(x, y), actual.back(x, y));
                assertEquals(expected.front(x, y), actual.front(x, y));
                assertEquals(expected.solution(x, y), actual.solution(x, y));
            }
        }
    }

    @Test
    public void startEntersTheMainMenuAndCountsTheVisit() {
        startGame();
        assertEquals(GameState.State.MainMenu, game.state());
        assertTrue(processor instanceof MainMenu);
        // A fresh start counts as the first visit.
        assertEquals(1, prefs.getInteger("timesIn"));
    }

    @Test
    public void playLoadsTheLevelRestoredFromThePreferences() {
        prefs.putInteger("level", 7);
        prefs.flush();
        startGame();
        tapMenu("Play");
        assertEquals(GameState.State.Playing, game.state());
        assertSameLayers(new MapGrid("level7.mp"), screen().level.map);
    }

    @Test
    public void aSolvedLevelMovesTheGameOnToTheNextAndSavesIt() {
        startGame();
        tapMenu("Play");
        // Waiting alone does not solve the level.
        render(100_000);
        assertEquals(GameState.State.Playing, game.state());
        solveCurrentLevel();
        assertEquals(GameState.State.Playing, game.state());
        // From cleared preferences, solving the starting level leads to level 2, which is also
        // stored.
        assertEquals(2, game.getCurrentLevel());
        assertEquals(2, prefs.getInteger("level"));
        assertSameLayers(new MapGrid("level2.mp"), screen().level.map);
    }

    @Test
    public void everyShippedLevelCanBeSolved() {
        // Levels 0 to 53 each load; a non-negative difficulty is read as solvable.
        for (int level = 0; level <= 53; level++) {
            assertTrue("level" + level, MapEvaluator.calculateDifficulty(new MapGrid("level" + level + ".mp")) >= 0);
        }
    }

    @Test
    public void solvingTheLastLevelCompletesTheGameAndATapReturnsToTheMenu() {
        // 53 is the last level, as onlyTheLevelCountIsTheLastLevel shows.
        prefs.putInteger("level", 53);
        prefs.flush();
        startGame();
        tapMenu("Play");
        solveCurrentLevel();
        assertEquals(GameState.State.GameComplete, game.state());
        // Any tap ends the completion screen; the 1,001 ms frame lets the return to the menu take
        // place.
        processor.touchDown(0, 0, 0, 0);
        render(1_001);
        assertEquals(GameState.State.MainMenu, game.state());
    }

    @Test
    public void theCarouselOpensTheSelectedLevelAndEscapeLeavesIt() {
        startGame();
        tapMenu("Replay Level");
        processor.keyDown(Input.Keys.ESCAPE);
        assertEquals(GameState.State.MainMenu, game.state());
        tapMenu("Replay Level");
        LevelMenu menu = (LevelMenu) processor;
        // A tap right of the last level opens nothing.
        menu.selection = 52 * 500;
        // Selection runs 500 per slot and 4 * 500 opens level 5 below, so 52 * 500 centres level
        // 53 and the right edge at x 703 falls on the empty slot after it.
        processor.touchDown(703, 480, 0, 0);
        processor.touchUp(703, 480, 0, 0);
        assertEquals(GameState.State.LevelSelect, game.state());
        menu.selection = 4 * 500;
        processor.touchDown(352, 480, 0, 0);
        processor.touchUp(352, 480, 0, 0);
        assertEquals(GameState.State.Playing, game.state());
        assertEquals(5, game.getCurrentLevel());
        assertSameLayers(new MapGrid("level5.mp"), screen().level.map);
    }

    @Test
    public void carouselLabelsStayCentredOverTheirMapsWhileScrolling() {
        startGame();
        tapMenu("Replay Level");
        ((LevelMenu) processor).selection = 4 * 500 + 100;
        // Selection 4 * 500 + 100 leaves the carousel a fifth of the way between two levels. The
        // spy records the x translation, M03, of each transform set while drawing.
        game.batch = spy(game.batch);
        List<Float> xs = new ArrayList<>();
        doAnswer(inv -> {
            xs.add(inv.getArgument(0, Matrix4.class).val[Matrix4.M03]);
            return inv.callRealMethod();
        }).when(game.batch).setTransformMatrix(any());
        render(10);
        // Three maps drawn at 0.67, then their labels at 1.5, each 704 wide before scaling.
        for (int i = 0; i < 3; i++) {
            // Map centre is its x plus 0.67 * 352 = 235.84, label centre its x plus 1.5 * 352 =
            // 528; the two must agree within one pixel.
            assertEquals(xs.get(i) + 0.67f * 352, xs.get(i + 3) + 1.5f * 352, 1);
        }
    }

    @Test
    public void escapeOrBackInALevelReturnsToTheMainMenu() {
        startGame();
        for (int key : new int[] {Input.Keys.ESCAPE, Input.Keys.BACK}) {
            tapMenu("Play");
            processor.keyDown(key);
            assertEquals(GameState.State.MainMenu, game.state());
        }
    }

    @Test
    public void f1PlaysANewSolvableElevenByFifteenLevel() {
        startGame();
        tapMenu("Play");
        Level before = screen().level;
        processor.keyDown(Input.Keys.F1);
        // F1 replaces the Level object rather than reloading into it.
        assertNotSame(before, screen().level);
        MapGrid generated = screen().level.map;
        // 11 by 15 is the generator's size, and the difficulty check is the same one applied to
        // the shipped levels.
        assertEquals("{11, 15}", generated.getSize().toString());
        assertTrue(MapEvaluator.calculateDifficulty(generated) >= 0);
    }

    @Test
    public void f12SavesTheLevelSoThatItLoadsBackTheSame() {
        startGame();
        tapMenu("Play");
        processor.keyDown(Input.Keys.F12);
        // The expected name comes from a Random seeded with the frozen clock, which after one
        // tapMenu reads 1,000,900; the finally block deletes the file even when the layers differ.
        File saved = new File("lvl" + new Random((int) now).nextLong() + ".mp");
        try {
            assertSameLayers(screen().level.map, new MapGrid(saved.getPath()));
        } finally {
            saved.delete();
        }
    }

    @Test
    public void rateGameShowsFromTheThirdVisitThenCallsTheLauncherAndReturnsToTheMenu() {
        // A stored count of 1 plus this start makes 2 visits, and the first Rate Game tap does
        // nothing; after the round trip through the carousel the same tap reaches the launcher.
        prefs.putInteger("timesIn", 1);
        prefs.flush();
        startGame();
        tapMenu("Rate Game");
        assertEquals(GameState.State.MainMenu, game.state());
        verify(launcher, never()).ShowRateLink();
        tapMenu("Replay Level");
        processor.keyDown(Input.Keys.ESCAPE);
        tapMenu("Rate Game");
        verify(launcher).ShowRateLink();
        assertEquals(GameState.State.MainMenu, game.state());
        assertTrue(processor instanceof MainMenu);
    }

    @Test
    public void exitClosesTheGame() {
        startGame();
        tapMenu("Exit");
        verify(Gdx.app).exit();
    }

    @Test
    public void onlyTheLevelCountIsTheLastLevel() {
        // No create call: the last-level check needs only setCurrentLevel.
        MyGdxGame g = new MyGdxGame(launcher);
        g.setCurrentLevel(52);
        assertFalse(g.onLastLevel());
        g.setCurrentLevel(53);
        assertTrue(g.onLastLevel());
    }
}
