/*
 * An Artemis world that also owns a zero-gravity Box2D world and a PhysicsSystem built on it, and
 * registers that system on construction. Entities go to the physics system when they are added and
 * again when a disabled entity is enabled. Changed, deleted and disabled entities get only the
 * base behavior.
 */
package com.dortaren.glove;

import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.entitysystem.PhysicsSystem;

/*
 * Extend Artemis World to keep the physics system informed of added and re-enabled entities
 */
public class GloveWorld extends World
{    
    public com.badlogic.gdx.physics.box2d.World physicsWorld;
    public PhysicsSystem physicsSystem;
    
    public GloveWorld()
    {   
        // The true argument lets resting bodies sleep.
        physicsWorld = new com.badlogic.gdx.physics.box2d.World(new Vector2(0, 0), true);
        physicsSystem = new PhysicsSystem(physicsWorld);
        setSystem(physicsSystem);
    }
    
    @Override
    public void addEntity(Entity e)
    {
        super.addEntity(e);
        physicsSystem.add(e);
    }
    
    @Override
    public void changedEntity(Entity e)
    {
        super.changedEntity(e);
    }
    
    @Override
    public void deleteEntity(Entity e)
    {
        super.deleteEntity(e);
    }
    
    @Override
    public void enable(Entity e)
    {
        // The check has to come before super.enable. After that call the entity counts as enabled
        // and the add would be skipped.
        if (!e.isEnabled())
        {
            physicsSystem.add(e);
        }
        super.enable(e);
    }

    @Override
    public void disable(Entity e)
    {
        super.disable(e);
    }
}
