/*
 * Keeps entities that have Physics, Adjacent and Sprite linked to matching neighbours, and to
 * marked wall tiles or map edges, so their sprites and colliders tile together. Each link is
 * stored in the Adjacent component's parallel adjacents/adjacencies slots. The links are folded
 * into a bitmask, which picks a sprite-name suffix and a quarter-turn body rotation. Links are
 * built when an entity is inserted, or for every active entity in postLoad, and are unlinked from
 * neighbours when it is removed. checkProcessing returns false, so nothing runs per frame.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.dortaren.glove.component.Adjacent;
import com.dortaren.glove.component.Adjacent.AdjacencyType;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;

/**
 * Handles up all the components or effect that appear adjacent to tile,
 * e.g. colliders and visual effects that need to tile together
 * Does not handle gameplay mechanics related to Adjacent
 *
 */
public class AdjacencySystem extends EntitySystem
{
	@Mapper ComponentMapper<Adjacent> am;
	@Mapper ComponentMapper<Physics> pm;
	@Mapper ComponentMapper<Sprite> sm;
	
	boolean isPaused = false;
	/**
	 * Map size in tiles; only used to treat the outermost row and column as walls.
	 */
	int mapWidth;
	int mapHeight;
	TiledMapTileLayer baseLayer;
	
	/**
	 * One bit per direction, so a set of links is a 4-bit mask and sums of distinct flags equal
	 * their OR.
	 */
	public static final int AdjacentUp = 1;
	public static final int AdjacentDown = 2;
	public static final int AdjacentLeft = 4;
	public static final int AdjacentRight = 8;
    
	public AdjacencySystem(TiledMapTileLayer baseLayer, int mapWidth, int mapHeight) 
	{
    	super(Aspect.getAspectForAll(Physics.class, Adjacent.class, Sprite.class));
    	this.mapWidth = mapWidth;
    	this.mapHeight = mapHeight;
		this.baseLayer = baseLayer;
    }
    
    /**
     * Updates the sprite and rotation for an entity based on its adjacency
     * @param push whether to refresh the entity in the sprite render system
     */
	public void updateSprite(Entity entity, boolean push)
	{
		Physics phys = pm.get(entity);
		Adjacent adjacent = am.get(entity);
		
		// Name and rotation are both derived from the current links, so call this after the links
		// change.
		String spriteName = computeSpriteName(adjacent);
		
		Sprite sprite = sm.get(entity);
		sprite.name = spriteName;
		// Rotation is in radians and is always a multiple of π/2; the body keeps its position.
		float rotation = (float)computeRotation(adjacent);
		phys.body.setTransform(phys.body.getPosition(), rotation);
		// Pass false to leave the SpriteRenderSystem refresh to the caller.
		if(push)
		{
			SpriteRenderSystem spriteSystem = world.getSystem(SpriteRenderSystem.class);
			spriteSystem.refresh(entity);
		}
	}
    
    /**
     * Links this entity both ways with every other active entity that has the same spriteBase and
     * sits one tile away horizontally or vertically. Each neighbour's sprite is refreshed as it
     * gains the link. Diagonal neighbours are ignored.
     */
    public void computeAdjacency(Entity entity)
    {
		
		Physics phys = pm.get(entity);
		Adjacent adjacent = am.get(entity);

		
		// Tile coordinates come from the spawn position rounded to nearest, e.g. 2.5 gives
		// floor(3.0)=3 and 2.4 gives 2, not from the body's current position.
		int tileX = (int)Math.floor(phys.startX + 0.5);
		int tileY = (int)Math.floor(phys.startY + 0.5);

		

		ImmutableBag<Entity> adjacents = getActives();
		for (int i = 0; i < adjacents.size(); i++)
		{
			Entity otherEntity = adjacents.get(i);
			if (entity.getId() == otherEntity.getId()) {
				continue;
			}
			Physics otherPhys = pm.get(otherEntity);			
			Adjacent otherAdjacent = am.get(otherEntity);
			// Only entities with the same spriteBase connect; the other entity's spriteBase must
			// be non-null.
			if (!otherAdjacent.spriteBase.equals(adjacent.spriteBase)) {
				continue;
			}
			
			int otherX = (int)Math.floor(otherPhys.startX + 0.5);
			int otherY = (int)Math.floor(otherPhys.startY + 0.5);
			// Y grows upward: with this entity at (5,3), another at (4,3) gives deltaX=1, so this
			// entity gets Left and the other gets Right.
			int deltaX = tileX - otherX;
			int deltaY = tileY - otherY;
			
			// Stacked entities are only reported; neither branch below matches a zero offset, so
			// they stay unlinked.
			if (deltaX == 0 && deltaY == 0) {
				Gdx.app.error("MetalGlove", "Two 'adjacent' entities are stacked on top of each-other at "+tileX+","+tileY+"!");
			}
			
			if (Math.abs(deltaX) == 1 && deltaY == 0) {
				setAdjacent(adjacent, entity, otherEntity, deltaX == 1? AdjacencyType.Left : AdjacencyType.Right);
				setAdjacent(otherAdjacent, otherEntity, entity,deltaX == 1? AdjacencyType.Right : AdjacencyType.Left);
				
				updateSprite(otherEntity, true);
			} else if (Math.abs(deltaY) == 1 && deltaX == 0) {
				setAdjacent(adjacent, entity, otherEntity, deltaY == 1? AdjacencyType.Down : AdjacencyType.Up);
				setAdjacent(otherAdjacent, otherEntity, entity, deltaY == 1? AdjacencyType.Up : AdjacencyType.Down);
				updateSprite(otherEntity, true);
			}		
		}
		
		// A map edge counts as a wall. Wall links are stored with a null entity, so the duplicate
		// check in setAdjacent matches them by direction.
		if (adjacent.connectToWallTile) {
			// The edge test short-circuits, so the layer is never queried outside the map.
			if (tileX <= 0 || shouldConnectToTile(baseLayer, tileX - 1, tileY)) {
				setAdjacent(adjacent, entity, null, AdjacencyType.Left);
			}
			if (tileX >= mapWidth - 1 || shouldConnectToTile(baseLayer, tileX + 1, tileY)) {
				setAdjacent(adjacent, entity, null, AdjacencyType.Right);
			}
			if (tileY <= 0 || shouldConnectToTile(baseLayer, tileX, tileY - 1)) {
				setAdjacent(adjacent, entity, null, AdjacencyType.Down);
			}
			if (tileY >= mapHeight - 1 || shouldConnectToTile(baseLayer, tileX, tileY + 1)) {
				setAdjacent(adjacent, entity, null, AdjacencyType.Up);
			}			
		}

		// Own sprite is updated last, once all links including walls are in place.
		updateSprite(entity, true);
    }
    
    public void addAdjacent(Entity entity)
    {
    	computeAdjacency(entity);
    }
    
    /**
     * ORs the flag of each slot up to maxAdjacent, e.g. Left and Up give 4|1=5. Duplicate
     * directions collapse into one bit. Every slot must hold a value (None for empty), since a
     * null slot would throw in the switch.
     */
    public int getAdjacencyValue(Adjacent adj)
    {
    	int value = 0;

		for (int i = 0; i < adj.maxAdjacent; i++) {
			AdjacencyType adjacency = adj.adjacencies[i];
			switch(adjacency) {
			case None:
				value |= 0;
				break;
			case Up:
				value |= AdjacentUp;
				break;
			case Down:
				value |= AdjacentDown;
				break;
			case Left:
				value |= AdjacentLeft;
				break;
			case Right:
				value |= AdjacentRight;
				break;
			default:
				break;
			}
		}
		return value;
    }

	/**
	 * Counts distinct directions, from 0 to 4.
	 */
	private int getAdjacentCount(int adjacencyValue) {
		int adjacentCount = 0;
		if (adjacencyValue != 0) {
			if ((adjacencyValue & AdjacentUp) != 0) {
				adjacentCount++;
			}
			if ((adjacencyValue & AdjacentDown) != 0) {
				adjacentCount++;
			}
			if ((adjacencyValue & AdjacentLeft) != 0) {
				adjacentCount++;
			}
			if ((adjacencyValue & AdjacentRight) != 0) {
				adjacentCount++;
			}
		}		
		return adjacentCount;
	}
    
    /**
     * Maps the mask to quarter turns times π/2, e.g. Left alone (4) gives 1, i.e. π/2. Masks not
     * listed, such as Up, Up+Down, Up+Right or all four, give 0.
     */
    public double computeRotation(Adjacent adj) {
		final int adjacencyValue = getAdjacencyValue(adj);
		int rotation = 0;
		switch (adjacencyValue) {
		case AdjacentLeft:
		case AdjacentLeft + AdjacentUp:
		case AdjacentLeft + AdjacentUp + AdjacentDown:
			rotation = 1;
			break;
		case AdjacentDown:
		case AdjacentDown + AdjacentLeft:
		case AdjacentDown + AdjacentLeft + AdjacentRight:
			rotation = 2;
			break;
		case AdjacentRight:
		case AdjacentRight + AdjacentDown:
		case AdjacentRight + AdjacentDown + AdjacentUp:
		case AdjacentRight + AdjacentLeft:
			rotation = 3;
			break;
		default:
			rotation = 0;
			break;
		}
		return ((double)rotation / 2.0) * Math.PI;
    }
    
	/**
	 * Picks the suffix from the count and shape, e.g. Left|Right (12) is straight and gives "",
	 * while Left|Up (5) is a corner and gives "_l". A count outside [minAdjacent, maxAdjacent]
	 * gives "_broken".
	 */
	public String computeSpriteName(Adjacent adj)
	{
		int adjacencyValue = getAdjacencyValue(adj);
		int adjacentCount = getAdjacentCount(adjacencyValue);
		String extension = "_broken";
		if (adjacentCount < adj.minAdjacent || adjacentCount > adj.maxAdjacent) {
			extension = "_broken";
		} else if (adjacentCount == 0) {
			extension = "_o";
		} else if (adjacentCount == 1) {
			extension = "_end";
		} else if (adjacentCount == 2) {
			// this is tricky - we can either be on a right angle or on opposite sides
			if ((adjacencyValue == (AdjacentLeft | AdjacentRight)) ||
				(adjacencyValue == (AdjacentDown | AdjacentUp))) {
				extension = "";
			} else {
				extension = "_l";
			}
		} else if (adjacentCount == 3) { // tee
			extension = "_t";
		} else if (adjacentCount == 4) { // ex
			extension = "_x";
		}
		
		return adj.spriteBase + extension;
	}
	
	/**
	 * Fills the first None slot. If other is already linked, or a wall (null other) is already
	 * linked in that direction, nothing changes. With no free slot the link is dropped and an
	 * error is logged.
	 */
	public void setAdjacent(Adjacent adj, Entity entity, Entity other, AdjacencyType direction)
	{
		// check that we are not setting already set adjacency
		for (int j = 0; j < adj.adjacents.length; j++) {
			// The duplicate scan covers the whole array, but slots are only filled up to
			// maxAdjacent.
			Entity adjacent = adj.adjacents[j];
			if (other != null && adjacent != null && adjacent.getId() == other.getId()) {
				return;
			}
			if (other == null && adjacent == null && adj.adjacencies[j] == direction) {
				return;
			}
		}
		int i;
		// The first None slot is taken, so freed slots left by removeAdjacent are reused.
		for (i=0;i<adj.maxAdjacent;i++)
		{
			if (adj.adjacencies[i] == AdjacencyType.None) {
				adj.adjacents[i] = other;
				adj.adjacencies[i] = direction;
				break;
			}
		}
		
		// i reaches maxAdjacent only when the loop found no free slot.
		if (i == adj.maxAdjacent)
		{
			Physics adjPhys = pm.get(entity);
			Physics otherPhys = null;
			// Wall links have no entity, so only this entity's position can be reported.
			if (other != null) {
				otherPhys = pm.get(other);
			}
			if (otherPhys != null) {
				Gdx.app.error("MetalGlove", "Adjacent '"+adj.spriteBase+"' at "+adjPhys.startX+","+adjPhys.startY + 
						" cannot have adjacency at " +direction+ " in position " +otherPhys.startX + "," + otherPhys.startY + ": already has full adjacency");
			} else {
				Gdx.app.error("MetalGlove", "Adjacent '"+adj.spriteBase+"' at "+adjPhys.startX+","+adjPhys.startY + 
						" cannot have adjacency at " +direction+ ": already has full adjacency");
			}
		}		
	}
	
	/**
	 * Clears every back-link to e in its linked neighbours and redraws them. Wall links are
	 * skipped, and e's own slots are left unchanged.
	 */
	public void removeAdjacent(Entity e)
	{
		// We need to get adjacent entities from the removed entity
		// To know who else needs to remove
		Adjacent adjacent = am.getSafe(e);
		if (adjacent != null) {
			for (int i=0; i < adjacent.maxAdjacent; i++) {
				Entity otherEntity = adjacent.adjacents[i];
				if (otherEntity != null) {
					// update adjacency of others
					Adjacent otherAdjacent = am.get(otherEntity);
					for (int j=0; j < otherAdjacent.maxAdjacent; j++) {
						Entity backLink = otherAdjacent.adjacents[j];
						if (backLink != null && backLink.getId() == e.getId()) {
							otherAdjacent.adjacencies[j] = AdjacencyType.None;
							otherAdjacent.adjacents[j] = null;
						}
					}
					updateSprite(otherEntity, true);
				}
			}
		}
	}
	
	/**
	 * Rebuilds links for every active entity; setAdjacent's duplicate checks keep links already
	 * made on insert from being added twice.
	 */
	public void postLoad() {
		ImmutableBag<Entity> adjacents = getActives();
		for (int i = 0; i < adjacents.size(); i++)
		{
			Entity entity = adjacents.get(i);
			computeAdjacency(entity);
		}
	}

	@Override
	public void inserted(Entity e) {
		super.inserted(e);
		addAdjacent(e);
	}

	@Override
	protected void removed(Entity e) {
		// Neighbours are unlinked and redrawn before the base removal runs.
		removeAdjacent(e);
		super.removed(e);
	}

	/**
	 * Whether the tile at the given position is marked to connect to adjacents
	 */
	protected final boolean shouldConnectToTile(TiledMapTileLayer layer, int x, int y) {
		boolean result = false;
		// An empty cell or a cell without a tile never connects.
		TiledMapTileLayer.Cell cell = layer.getCell(x, y);
		TiledMapTile tile = null;
		if (cell != null) {
			tile = layer.getCell(x, y).getTile();
		}
		if (tile != null) {
			MapProperties props = tile.getProperties();
			// Only the exact string "true" in the tile's "adjacents" property connects; a missing
			// property reads as "false".
			result = "true".equals(props.get("adjacents", "false", String.class));
		}
		return result;
	}

    @Override
    protected void processEntities(ImmutableBag<Entity> entities) {
    }
    

    
	/**
	 * With false here, processEntities is never run; all work is driven by insert, remove and
	 * postLoad.
	 */
	@Override
	protected boolean checkProcessing() {
		return false;
	}
}
