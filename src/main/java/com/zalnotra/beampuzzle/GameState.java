/*
 * Contract through which the screens switch and read the current state, its elapsed time, and the
 * current and unlocked level numbers.
 */
package com.zalnotra.beampuzzle;

interface GameState {

    void enterState(State state);
    State state();
    long timeInState();
    int getNumLevels();
    int getCurrentLevel();
    void setCurrentLevel(int v);
    int getNumOpenLevels();
    void advanceLevel();
    boolean onLastLevel();
    boolean showRateLink();
    enum State {
        MainMenu,
        LevelSelect,
        Playing,
        Transition_Solved,
        GameComplete,
        Exit,
        RateGame,
    }
}
