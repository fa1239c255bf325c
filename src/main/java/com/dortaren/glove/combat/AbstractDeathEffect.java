/*
 * Base type for death effects: subclasses implement activate for an entity and position, share the
 * Combatant component type, and must live in this package.
 */
package com.dortaren.glove.combat;

import com.artemis.ComponentType;
import com.artemis.Entity;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.component.Combatant;

public abstract class AbstractDeathEffect {

    protected final ComponentType combatantComponentType = ComponentType.getTypeFor(Combatant.class);

    AbstractDeathEffect() {
    }

    public abstract void activate(Entity e, Vector2 pos);
}
