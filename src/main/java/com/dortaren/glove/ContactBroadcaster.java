/*
 * Each of the four Box2D callbacks is forwarded with the same arguments to every registered
 * listener, in the order the listeners were added.
 */
package com.dortaren.glove;

import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;

/*
 * Box2D's World accepts only one ContactListener.
 * This class extends that to many listeners by redirecting the listen requests to 
 * a list.
 */
public class ContactBroadcaster implements ContactListener
{
    ArrayList<ContactListener> listeners;
    
    /**
     * Constructing one replaces whatever contact listener the world already had, so a world feeds
     * events to the broadcaster created last.
     */
    public ContactBroadcaster(World world)
    {
        world.setContactListener(this);
        listeners = new ArrayList<ContactListener>();
    }
    
    /**
     * A listener added twice is called twice per event, and removeListener drops only its first
     * occurrence.
     */
    public void addListener(ContactListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeListener(ContactListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void beginContact(Contact contact)
    {
        // Adding or removing a listener from inside a callback changes the list during this
        // for-each loop and throws ConcurrentModificationException.
        for (ContactListener l : listeners) 
        {
            l.beginContact(contact);
        }
    }

    @Override
    public void endContact(Contact contact)
    {
        for (ContactListener l : listeners) 
        {
            l.endContact(contact);
        }
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold)
    {
        for (ContactListener l : listeners) 
        {
            l.preSolve(contact, oldManifold);
        }
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse)
    {
        for (ContactListener l : listeners) 
        {
            l.postSolve(contact, impulse);
        }
    }

}
