/*
 * Keeps each world's ten high scores in memory only, in a map from world name to list. A list is
 * seeded with ten default names scored 1000 down to 100 the first time getTopScores or
 * addWorldScore meets the world, and loadScores reseeds it. Erase and achievement calls do
 * nothing.
 */
package com.dortaren.glove;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HighScoreListNull implements IHighScoreList
{
	private final String DEFAULT_SCORE_NAMES[] = {"PERSIA", "JASON", "TESS", "CLAUD", "IAN", "AARON", "ZANE", "CHELSEA", "OTHELLO", "HORATIO"};
	private Map<String,ArrayList<HighScore>> worldScores = new HashMap<String,ArrayList<HighScore>>();
	
	@Override
	public void init()
	{
		// do nothing
	}
	private ArrayList<HighScore> initScores()
	{
		ArrayList<HighScore> result = new ArrayList<HighScore>(10);
		
		int defaultIdx = 0;
		for (int i=0; i<10; i++)
		{
			HighScore score = new HighScore();
			score.playerName = DEFAULT_SCORE_NAMES[defaultIdx];
			defaultIdx++;
			// Scores fall by 100 and scoreidx runs from 1 to 10, so i=0 gives 1000 at index 1 and
			// i=9 gives 100 at index 10.
			score.score = 1000 - i*100;
			score.scoreidx = i+1;
			result.add(score);
		}
		
		return result;
	}
	
	@Override
	public boolean requiresNameInput()
	{
		return true;
	}

	@Override
	public void loadScores(String world) {
		// Replaces any existing list, so scores added earlier for this world are lost.
		ArrayList<HighScore> scores = initScores();
		worldScores.put(world, scores);
	}
	
	@Override
	public void eraseHighScores(String world) {
		// do nothing
	}
	
	@Override
	public ArrayList<HighScore> getTopScores(String world) {
		ArrayList<HighScore> scores = worldScores.get(world);
		if (scores == null) {
			scores = initScores();
			worldScores.put(world, scores);
		}
		Collections.sort(scores);
		return scores;
	}
	
	/** @return index of new high score (an index of 10 or more means no high score) */
	@Override
	public int addWorldScore(String world, String playerName, long score) {
		ArrayList<HighScore> scores = worldScores.get(world);
		if (scores == null) {
			scores = initScores();
			worldScores.put(world, scores);
		}
		
		// The scan runs up from the bottom and assumes the list goes from highest to lowest. With
		// the defaults, 550 passes index 9 through index 5 (500) and stops at 600, so found is 5.
		// A tied score also stops the scan, so the new entry goes below it.
		int found = scores.size();
		for ( int pos = scores.size() - 1; pos >= 0; pos-- )
		{
			 HighScore thisScore = scores.get(pos);
			 if (score > thisScore.score)
				 found = pos;
			 else
				 break;
		}
		if (found < 10) {
			HighScore newScore = new HighScore();
			newScore.playerName = playerName;
			newScore.score = score;
			// Above every tied entry's index, so sorting keeps it after them, at found
			newScore.scoreidx = found + 1;
			scores.add(found, newScore);
			// Drops the entry pushed to index 10, so the list stays at ten.
			if (scores.size() > 10) {
				scores.remove(10);
			}
		}
		
		return found;
	}

	@Override
	public void unlockAchievement(String achievementId) {
		// do nothing
	}
	@Override
	public void incrementAchievement(String achievementId, float count) {
		// do nothing
	}

}
