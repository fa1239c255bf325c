package com.dortaren.glove;

import java.util.ArrayList;

/**
 * High score table kept per world name, plus achievement hooks.
 */
public interface IHighScoreList 
{
	/** @return true if highscore names need to be input by the player after each game */
	boolean requiresNameInput();

	void init();
	
	void loadScores(String world);
	
	void eraseHighScores(String world);

	ArrayList<HighScore> getTopScores(String world);
	
	/** @return index of new high score (zero based) */
	int addWorldScore(String world, String playerName, long score);

    /**
     * Implementations may ignore these; HighScoreListNull does.
     */
    void unlockAchievement(String achievementId);
    void incrementAchievement(String achievementId, float count);
}
