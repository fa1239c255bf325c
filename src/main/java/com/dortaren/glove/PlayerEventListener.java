/*
 * Callback that receives each PlayerEvent when a hero enters or exits a level.
 */
package com.dortaren.glove;

public interface PlayerEventListener {

    public void eventReceived(PlayerEvent event);

}
