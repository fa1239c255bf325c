/*
 * Artemis component with four neighbour entity slots and four direction slots (all None at start),
 * count limits, a wall-tile flag and a sprite base name.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.artemis.Entity;

public class Adjacent extends Component {
	public enum AdjacencyType {
		None,
		Up,
		Down,
		Left,
		Right
		
	}
	
	public int minAdjacent = 0;
	public int maxAdjacent = 4;
	public boolean connectToWallTile = false;
	public String spriteBase = "destructible";
	
	public Entity[] adjacents = new Entity[4];
	public AdjacencyType[] adjacencies = { AdjacencyType.None, AdjacencyType.None, AdjacencyType.None, AdjacencyType.None };

}
