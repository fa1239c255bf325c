/*
 * Sorting with compareTo puts higher scores first, and equal scores fall back to the smaller
 * scoreidx first.
 */
package com.dortaren.glove;

public class HighScore 
implements Comparable<HighScore>
{
    public long score;
    public int scoreidx;
    public String playerName;
	
	@Override
	public int compareTo(HighScore other) 
	{
		int result = (int)(other.score - score);
		if (result == 0)
		{
			result = scoreidx - other.scoreidx;
		}
		return result;
	}   
}
