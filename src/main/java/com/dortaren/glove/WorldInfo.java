/*
 * Describes one world with JSON-filled fields and defaults, ordered by ascending sortOrder.
 */
package com.dortaren.glove;

public class WorldInfo implements Comparable<WorldInfo> {
	public String worldDir;
	public String displayName;
	public String description;
	public String productId;
	public String startingLevel;
	public int minSuggestedPlayers = 1;
	public int maxSuggestedPlayers = 4;
	public int levelCount = 0;
	public String template;
	public boolean development = false;
	public boolean tutorials = false;
	public boolean hasHighScores = true;
	public int sortOrder = 0;

	@Override
	public int compareTo(WorldInfo other) {
		// Equal sortOrder values compare as 0, so those worlds keep their file order under a
		// stable sort.
		return sortOrder - other.sortOrder;
	}
}
