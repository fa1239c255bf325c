/*
 * Keeps score, keys and achievement counters in one singleton, created lazily under
 * synchronization. The instance initializer calls reset, so a new instance starts at zero with
 * worldName "test", and reset returns it to that same state.
 */
package com.dortaren.glove;

public class GameStats
{
  static GameStats instance = null;
  public static synchronized GameStats getInstance()
  {
    if(instance == null)
    {
      instance = new GameStats();
    }
    return instance;
  }
  private GameStats() { }
  public void reset()
  {
    score = 0;
    keys = 0;
    levelScore = 0;
    heroDeaths = 0;
    totalKills = 0;
    monstersLeftBehind = 0;
    totalTime = 0;
    lastLevelTime = 0;
    worldName = "test";
  }
  
  //Score
  public int score; 
  
  //Keys
  public int keys;
  
  //Level Score
  public int levelScore;
  
  //Achievement Tracking
  public int heroDeaths;
  public int totalKills;
  public int monstersLeftBehind;
  public long totalTime;
  public long lastLevelTime;
  public String worldName;
  
  //Instance Initializer
  {
    reset();
  }
}
