package com.zalnotra.beampuzzle.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.zalnotra.beampuzzle.MyGdxGame;
import com.zalnotra.beampuzzle.RateLinkLauncher;

/**
 * Starts the game on the desktop in a window of half the 704x960 camera size.
 */
public class DesktopLauncher implements RateLinkLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Beam Puzzle");
        config.setWindowedMode(352, 480);
        new Lwjgl3Application(new MyGdxGame(new DesktopLauncher()), config);
    }

    /**
     * Stand-in for the app store's rating page, which cannot be had on the desktop: it only logs
     * the request.
     */
    @Override
    public void ShowRateLink() {
        Gdx.app.log("RateLinkLauncher", "rate link requested");
    }
}
