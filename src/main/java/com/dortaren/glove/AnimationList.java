/*
 * Reads a JSON dictionary of named clips and turns each one into a libGDX Animation of numbered
 * atlas regions, stored in animations under the clip's key. Calling load again adds entries or
 * replaces those with the same key.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.dortaren.glove.animation.AnimationClip;

import java.util.HashMap;
import java.util.Map;

public class AnimationList
{
    public HashMap<String, Animation> animations; 

    public AnimationList()
    {
        animations = new HashMap<String, Animation>();
    }
    
    public void load(FileHandleResolver resolver, TextureAtlas atlas, String dictFile)
    {
        Json json = new Json();
        FileHandle animDict = resolver.resolve(dictFile);
        String text = animDict.readString();
        HashMap<String, AnimationClip> clips = json.fromJson(HashMap.class, text);
        
        //Iterate through the clips and build the animations
        for (Map.Entry<String, AnimationClip> entry : clips.entrySet()) 
        {
            AnimationClip clip = entry.getValue();
            // Frames run inclusive from frameStart to frameEnd, so 2 to 5 gives four regions, each
            // looked up by the clip name and that index.
            Array<TextureAtlas.AtlasRegion> keyFrames = new Array<TextureAtlas.AtlasRegion>(clip.frameEnd - clip.frameStart + 1);
            for (int f = clip.frameStart; f <= clip.frameEnd; f++)
            {
                keyFrames.add(atlas.findRegion(clip.name, f));
            }
            // Frame duration is 1/fps, so 10 fps gives 0.1 s per frame. The 0.000001 floor keeps a
            // zero fps from dividing by zero.
            Animation animation = new Animation(1.0f/Math.max(clip.fps, 0.000001f), keyFrames);
            // yoyo only counts when loop is set; a clip without loop plays once.
            animation.setPlayMode(clip.loop ? (clip.yoyo ? Animation.PlayMode.LOOP_PINGPONG : Animation.PlayMode.LOOP) : Animation.PlayMode.NORMAL);
            animations.put(entry.getKey(), animation);
        }
    }
    
}
