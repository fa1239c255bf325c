/*
 * A global clock in static fields. update adds each frame's seconds to double totals and derives
 * whole milliseconds from them, for the current level and for the whole game.
 */
package com.dortaren.glove;

public class GameTime
{ 
    public static long levelTime; 
    public static long gameTime;
    private static double levelTimeRaw;
    private static double gameTimeRaw;
    
    public static void reset()
    {
        levelTime = gameTime = 0;
        levelTimeRaw = gameTimeRaw = 0.0;
    }
    
    /**
     * Clears only the level clock; gameTime keeps counting.
     */
    public static void startLevel()
    {
        levelTime = 0;
        levelTimeRaw = 0.0;
    }
    
    public static long getLevelTime()
    {
        return levelTime;
    }
    public static long getGameTime()
    {
        return gameTime;
    }
    public static void update(float deltaSec)
    {
        if (deltaSec < 0f) //Don't update if we're going backwards in time. 
        {
            return;
        }
        // Summing in doubles and truncating only at the end keeps fractions. Two 0.0165 s steps
        // give 0.033, so 33 ms, where truncating each step would give 32.
        levelTimeRaw += deltaSec;
        gameTimeRaw += deltaSec;
        levelTime = (long)(levelTimeRaw * 1000.0);
        gameTime = (long)(gameTimeRaw * 1000.0);
    }
}
