/*
 * Declared in ascending order, so ordinal runs from 0 for EASY to 4 for BRUTAL.
 */
package com.dortaren.glove;

/*
 * Game Difficulty Rankings
 */
public enum GameDifficulty
{
        EASY,
        NORMAL,
        HARD,
        DEADLY,
        BRUTAL
}
