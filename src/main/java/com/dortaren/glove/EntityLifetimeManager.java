/*
 * Queues entities and deletes them from the Artemis world only when removeEntities runs.
 */
package com.dortaren.glove;

import com.artemis.Entity;
import com.artemis.World;

import java.util.ArrayList;

/*
 * Keep track of entities and defer their removal until removeEntities is called.
 */
public class EntityLifetimeManager
{
    private ArrayList<Entity> entitiesToRemove;
    private World entityWorld;
    
    public EntityLifetimeManager(World entityWorld)
    {
        this.entitiesToRemove = new ArrayList<Entity>();
        this.entityWorld = entityWorld;
    }
    
    public void addForRemoval(Entity e)
    {
        entitiesToRemove.add(e);
    }

    /**
     * An entity queued twice is passed to deleteEntity twice. The queue is cleared after the loop,
     * so each call deletes only what was queued since the previous call.
     */
    public void removeEntities()
    {
        for (Entity e : entitiesToRemove) 
        {
          entityWorld.deleteEntity(e);  
        }
        entitiesToRemove.clear();
    }
    
}
