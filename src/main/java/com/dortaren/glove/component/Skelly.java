/*
 * Artemis component holding an entity's Spine skeleton, animation state and speed settings; every
 * field except colorSlots is transient, so serializers that honour transient skip them.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Skeleton;
import com.dortaren.glove.animation.AnimSpeeds;

public class Skelly extends Component {
    public transient AnimSpeeds animSpeedMults = null;
   public transient Skeleton skeleton= null;
   public transient AnimationState state= null;
   /**
    * Starts at 1 rather than the float default of 0.
    */
   public transient    float animSpeedMult=1;
   public String[] colorSlots=null;
}
