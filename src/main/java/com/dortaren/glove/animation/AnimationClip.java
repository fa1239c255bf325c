/*
 * Plain data for one animation clip: a frame range, a playback rate and loop and yoyo flags; the
 * no-argument form gives a one-frame range at 0 fps.
 */
package com.dortaren.glove.animation;

public class AnimationClip  {
    
    public String name = "";
    public int frameStart = 1;
    public int frameEnd = 1;
	public float fps = 0.0f;
	public boolean loop = false;
	public boolean yoyo = false;
    
    public AnimationClip() {}
    public AnimationClip(int start, int end, float fps) {
        this.frameStart = start;
        this.frameEnd = end;
        this.fps = fps;
    }

}
