/*
 * Tracks trap walls by group name and, on each unpaused pass, deletes from the world every wall
 * whose triggered flag is set. One trigger overload marks a whole group and forgets it; the other
 * marks only walls near a point. Inserted and removed keep the group lists in step with the world,
 * dropping any list that becomes empty.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.ITriggerable;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.TrapWall;

import java.util.ArrayList;
import java.util.HashMap;

public class TrapWallSystem extends EntityProcessingSystem implements ITriggerable, PausableSystem {
	@Mapper ComponentMapper<TrapWall> twm;
	@Mapper ComponentMapper<Physics> pm;
	/**
	 * Group name to its live walls; a group is absent once all its walls are removed, or after
	 * trigger(group).
	 */
	private HashMap<String, ArrayList<Entity>> wallGroups;
	private boolean isPaused;
	
	public TrapWallSystem() {
		super(Aspect.getAspectForAll(Physics.class, TrapWall.class));
		wallGroups = new HashMap<String, ArrayList<Entity>>();
		isPaused = false;
	}

	@Override
	protected void process(Entity e) {
		if (!isPaused) {
			TrapWall wall = twm.get(e);
			if (wall.triggered) {
				world.deleteEntity(e);
			}
		}
	}
	
	@Override
	protected void inserted(Entity e) {
		TrapWall wall = twm.get(e);
		if (!wallGroups.containsKey(wall.group)) {
			wallGroups.put(wall.group, new ArrayList<Entity>());
		}
		ArrayList<Entity> wallList = wallGroups.get(wall.group);
		wallList.add(e);
	}
	@Override
	protected void removed(Entity e) {
		TrapWall wall = twm.get(e);
		ArrayList<Entity> wallList = wallGroups.get(wall.group);
		if (wallList != null) {
			wallList.remove(e);
			if (wallList.isEmpty()) {
				wallGroups.remove(wall.group);
			}
		}
	}

	@Override
	public void pause() {
		isPaused = true;
	}

	@Override
	public void unpause() {
		isPaused = false;
	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}

	@Override
	public void trigger(String group) {
		ArrayList<Entity> wallList = wallGroups.get(group);
		if (wallList != null) {
			for (Entity e : wallList) {
				TrapWall wall = twm.getSafe(e);
				if (wall != null && !wall.triggered) {
					wall.triggered = true;
				}
			}
			// Dropping the group here means removed finds no list for these walls when they are
			// deleted.
			wallGroups.remove(group);
		}
	}

	@Override
	public void trigger(String group, Vector2 pos, float range) {
		ArrayList<Entity> wallList = wallGroups.get(group);
		if (wallList != null) {
			for (Entity e : wallList) {
				Vector2 wallPos = pm.get(e).body.getPosition();
				// Distances are truncated to whole units and tested per axis, which gives a square
				// around pos: e.g. range 2 catches a wall 2.9 away on x and 1 on y. The group
				// stays registered, so later calls can still reach its other walls.
				int distX = (int) Math.abs(pos.x - wallPos.x);
				int distY = (int) Math.abs(pos.y - wallPos.y);
				if (range >= distX && range >= distY) {
					TrapWall wall = twm.getSafe(e);
					if (wall != null && !wall.triggered) {
						wall.triggered = true;
					}
				}
			}
		}
	}
}
