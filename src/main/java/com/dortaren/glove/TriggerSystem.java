/*
 * Broadcasts named trigger groups to every registered target; the most recently constructed
 * instance is the one activeSystem returns. Group-only triggers raised before activate are queued
 * and replayed in arrival order, while positioned triggers are never queued and reach targets
 * immediately.
 */
package com.dortaren.glove;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public class TriggerSystem {
	private static TriggerSystem _activeSystem;
	private ArrayList<ITriggerable> targets;
	private boolean active;
	private ArrayList<String> pendingTriggers;

	public TriggerSystem() {
		targets = new ArrayList<ITriggerable>();
		active = false;
		pendingTriggers = new ArrayList<String>();

		_activeSystem = this;
	}

	public static TriggerSystem activeSystem() {
		return _activeSystem;
	}

	public void activate() {
		if (!active) {
			// Set before the replay so each replayed trigger fires instead of being appended again
			// to the list being iterated.
			active = true;

			// Fire any pending triggers
			for (String group : pendingTriggers) {
				trigger(group);
			}

			pendingTriggers.clear();
		}
	}

	public void addTarget(ITriggerable target) {
		targets.add(target);
	}

	public void trigger(String group) {
		if (!active) {
			// Store until activation
			pendingTriggers.add(group);
		} else {
			// Go ahead and fire
			for (ITriggerable target : targets) {
				target.trigger(group);
			}
		}
	}

	public void trigger(String group, Vector2 pos, float range) {
		for (ITriggerable target : targets) {
			target.trigger(group, pos, range);
		}
	}
}
