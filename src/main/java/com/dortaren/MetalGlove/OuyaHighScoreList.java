/*
 * Keeps ten ranked high-score slots per world in OUYA game data, with slot 0 at the top. Each slot
 * is two string entries: "scores.<world>.<i>.n" holds the name and ".s" holds the score.
 * getTopScores fills empty slots with default names and scores that step down by 100 from 1000.
 * addWorldScore finds the slot the new score earns, shifts the entries below it down and writes
 * the new one. eraseHighScores resets occupied slots to the defaults, and migrateTopScores moves
 * unprefixed entries under "scores.".
 */
package com.dortaren.MetalGlove;

import com.dortaren.glove.HighScore;
import com.dortaren.glove.IHighScoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import tv.ouya.console.api.OuyaFacade;

/**
 * Implementation of IHighScoreList for OUYA
 */
public class OuyaHighScoreList implements IHighScoreList {
	
	/**
	 * Ten names. eraseHighScores indexes them by slot number, while getTopScores indexes them by
	 * how many empty slots it has met so far.
	 */
	private final String[] DEFAULT_SCORE_NAMES = {"PERSIA", "JASON", "TESS", "CLAUD", "IAN", "AARON", "ZANE", "CHELSEA", "OTHELLO", "HORATIO"};
	
	public OuyaHighScoreList() {
	}

	@Override
	public void init() {
	}

	@Override
	public boolean requiresNameInput() {
		return true;
	}

	@Override
	public void loadScores(String world) {
	}

	@Override
	public void eraseHighScores(String world) {
		// Only slots holding both entries are overwritten, for example slot 3 becomes CLAUD with
		// 700. Empty slots are left alone, and getTopScores fills them with defaults when reading.
		for(int i = 0; i < 10; i++) {
			String key = "scores." + world + "." + i;
			String scoreName = OuyaFacade.getInstance().getGameData(key + ".n");
			String scoreVal = OuyaFacade.getInstance().getGameData(key + ".s");
			if (scoreName != null && scoreVal != null) {
				OuyaFacade.getInstance().putGameData(key + ".n", DEFAULT_SCORE_NAMES[i]);
				OuyaFacade.getInstance().putGameData(key + ".s", Long.toString(1000 - i*100));
			}
		}
	}
	
	/**
	 * Each key ending in ".n" or ".s" without the prefix is copied under it, for example "w.2.n"
	 * becomes "scores.w.2.n", unless that new key already exists. The old key is then set to an
	 * empty string rather than deleted.
	 */
	public static void migrateTopScores() {
		Map<String,String> gameData = OuyaFacade.getInstance().getAllGameData();
		if(gameData == null) {
			return;
		}
		for(String key : gameData.keySet()) {
			if(!key.startsWith("scores.") && (key.endsWith(".n") || key.endsWith(".s"))) {
				String newKey = "scores." + key;
				if(!gameData.containsKey(newKey)) {
					String val = OuyaFacade.getInstance().getGameData(key);
					OuyaFacade.getInstance().putGameData(newKey, val);
					OuyaFacade.getInstance().putGameData(key, "");
				}
			}
		}
	}

	@Override
	public ArrayList<HighScore> getTopScores(String world) {
		ArrayList<HighScore> scores = new ArrayList<HighScore>(10);
		// Counts empty slots only, so defaults are handed out from the top of the list. If only
		// slot 2 is empty, it gets PERSIA with 1000.
		int defaultIdx = 0;
		for(int i = 0; i < 10; i++) {
			int defaultScore = 1000 - defaultIdx*100;
			String key = "scores." + world + "." + i;
			String scoreName = OuyaFacade.getInstance().getGameData(key + ".n");
			final HighScore score = new HighScore();
			String scoreVal = OuyaFacade.getInstance().getGameData(key + ".s");
			if (scoreName != null && scoreVal != null) {
				score.playerName = scoreName;
				try {
					// An unparseable stored score becomes 0 instead of failing the whole list.
					score.score = Long.parseLong(scoreVal);
				}
				catch(NumberFormatException e) {
					score.score = 0;
				}
				score.scoreidx = i+1;
			}
			else {
				score.playerName = DEFAULT_SCORE_NAMES[defaultIdx];
				defaultIdx++;
				score.score = defaultScore;
				score.scoreidx = i+1;
			}
			scores.add(score);
		}
		// Ordering comes from HighScore's own comparison, not from the slot index, so a default
		// can end up above stored scores.
		Collections.sort(scores);
		return scores;
	}

	@Override
	public int addWorldScore(String world, String playerName, long score) {
		// Ten means the score earned no slot, and that value is returned unchanged.
		int found = 10;
		// Walks upward from slot 9. A slot qualifies when the score reaches its threshold (1000 -
		// i*100) and beats any stored score there. The first stored score at least as high stops
		// the walk. Example: score 850 with only slot 1 holding 900; slots 9 to 2 pass, slots 1
		// and 0 have thresholds above 850, so found is 2.
		for(int i = 9; i >= 0; i--) {
			if(score >= 1000-i*100) {
				String key = "scores." + world + "." + i;
				final String scoreName = OuyaFacade.getInstance().getGameData(key + ".n");
				final String scoreVal = OuyaFacade.getInstance().getGameData(key + ".s");
				if (scoreName != null && scoreVal != null) {
					long curScore = Long.parseLong(scoreVal);
					if(curScore >= score) {
						break;
					}
				}
				found = i;
			}
		}
		if(found < 10) {
			// Scroll data down, as far as the first empty place, to make room for new top score
			int last = found;
			while(last < 9 && OuyaFacade.getInstance().getGameData("scores." + world + "." + last + ".n") != null) {
				last++;
			}
			for(int i = last - 1; i >= found; i--) {
				String key = "scores." + world + "." + i;
				final String scoreName = OuyaFacade.getInstance().getGameData(key + ".n");
				final String scoreVal = OuyaFacade.getInstance().getGameData(key + ".s");
				if (scoreName != null) {
					String newKey = "scores." + world + "." + (i+1);
					OuyaFacade.getInstance().putGameData(newKey + ".n", scoreName);
					OuyaFacade.getInstance().putGameData(newKey + ".s", scoreVal);
				}
			}
			// The freed slot takes the new entry, and its 0-based index is returned.
			String key = "scores." + world + "." + found;
			OuyaFacade.getInstance().putGameData(key + ".n", playerName);
			OuyaFacade.getInstance().putGameData(key + ".s", Long.toString(score));
			return found;
		}
		return found;
	}

	@Override
	public void unlockAchievement(String achievementId) {
	}

	@Override
	public void incrementAchievement(String achievementId, float percentage) {
	}

	
}
