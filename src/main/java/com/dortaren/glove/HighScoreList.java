package com.dortaren.glove;

import java.util.ArrayList;

/*
 * ScoreList implements the Strategy Pattern to wrap the actual score store.
 * This keeps the game code agnostic of the storage implementation.
 */
public class HighScoreList 
{
	/**
	 * Stays null until setImpl() is called, and every other method needs it set.
	 */
	private IHighScoreList impl = null;
	
	public void setImpl(IHighScoreList impl)
    {
		this.impl = impl;
	}
	
	public IHighScoreList getImpl()
    {
		return impl;
	}

	public void init()
    {
        impl.init();
    }
    
    //Whether the store needs the player's name entered
    public boolean requiresNameInput()
    {
        return impl.requiresNameInput();
    }

	//get a scoreList for the specified world (top N).
	public ArrayList<HighScore> getTopScores(String world)
    {
		return impl.getTopScores(world);
	}

    //Load scores if they need it
    public void loadScores(String world)
    {
        impl.loadScores(world);
    }
    
    //Clear all high scores
    public void resetHighScores(String world)
    {
        impl.eraseHighScores(world);
    }
	
    //Add a score for the player
	public int addWorldScore(String world, String playerName, long score)
    {
		return impl.addWorldScore(world, playerName, score);
	}
    
    //What position would this score appear on the list?
    public int scorePosition(String world, long score)
    {
        // Assumes the list is sorted highest first. It walks up from the bottom, so a tie lands
        // ahead of equal scores. With [500, 300, 100], a score of 300 gives 1 and 50 gives 3; an
        // empty list gives 0.
        ArrayList<HighScore> scores = impl.getTopScores(world);
        int found = scores.size();
        for (int pos = found-1; pos >= 0; pos--)
        {
            HighScore thisScore = scores.get(pos);
            if (score < thisScore.score)
            {
                break;
            }
            found = pos;
        }
        return found;
    }
	
	//Achievement Tracking
    public void unlockAchievement(String achievementId)
    {
        impl.unlockAchievement(achievementId);
    }
    
    public void incrementAchievement(String achievementId, float count)
    {
        impl.incrementAchievement(achievementId, count);
    }
}
