/*
 * Draws a list of sprite and Spine skeleton animations through one SpriteBatch and camera, and
 * advances their time each frame. Atlases are registered first, then initialize flattens them into
 * a lookup keyed by "category/regionName" and creates the batch and renderer. Only after that can
 * addAnimation resolve regions and update draw. addAnimation resolves a sprite's static region,
 * keeps the list sorted by category and starts the named clip. update then advances and draws
 * every entry in that order, so later categories are drawn over earlier ones.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.dortaren.glove.AnimationList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

// System for managing and drawing sprite and skeleton animations on a screen
public class ScreenAnimationSystem {
	private final float TILE_SIZE = 64f;
	private ArrayList<AnimationList> animationLists;
	private ArrayList<ScreenAnimation> animations;
	private HashMap<String, TextureAtlas> atlases;
	private HashMap<String, TextureAtlas.AtlasRegion> regions;
	private OrthographicCamera camera;
	/**
	 * Created only by initialize, so begin, update and the draw path need initialize to have run.
	 */
	private SpriteBatch batch;
	private SkeletonRenderer skeletonRenderer;

	public ScreenAnimationSystem(OrthographicCamera camera) {
		animationLists = new ArrayList<AnimationList>();
		animations = new ArrayList<ScreenAnimation>();
		atlases = new HashMap<String, TextureAtlas>();
		this.camera = camera;
	}

	public void addTextureAtlas(String category, TextureAtlas atlas) {
		atlases.put(category, atlas);
	}

	/**
	 * Rebuilds the region lookup from scratch. Atlases added after this call are not searchable
	 * until it runs again. If two regions produce the same "category/name" key, the later one
	 * replaces the earlier.
	 */
	public void initialize() {
		regions = new HashMap<String, TextureAtlas.AtlasRegion>();
		for (Map.Entry<String, TextureAtlas> entry : atlases.entrySet()) {
			TextureAtlas atlas = entry.getValue();
			String category = entry.getKey();
			for (TextureAtlas.AtlasRegion region : atlas.getRegions()) {
				regions.put(category + "/" + region.name, region);
			}
		}
		batch = new SpriteBatch();
		skeletonRenderer = new SkeletonRenderer();
		// The camera's zoom is set to TILE_SIZE (64) and the camera is centred on the origin.
		camera.zoom = TILE_SIZE;
		camera.position.set(0, 0, 1);
		camera.update();
	}

	public void reset() {
		// Only the active animations are dropped. The registered atlases and animation lists are
		// kept.
		animations = new ArrayList<ScreenAnimation>();
	}

	public void addAnimations(AnimationList al) {
		animationLists.add(al);

	}

	public void begin() {
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
	}

	public void end() {
		batch.end();
	}

	public void update(float dt) {

		// All entries are drawn between a single begin/end pair, in list order.
		begin();
		for (ScreenAnimation anim : animations) {
			updateAnim(anim, dt);
		}
		end();
	}

	private void setAnimFrame(ScreenAnimation screenAnim, TextureAtlas.AtlasRegion region) {
		screenAnim.region = region;

	}

	protected void updateAnim(ScreenAnimation screenAnim, float dt) {

		// Time accumulates for both sprite and skeleton entries, although only the sprite path
		// reads it.
		screenAnim.elapsedTime += dt;
		if (screenAnim.skeleton == null) {
			// With a clip, the current keyframe replaces the region each frame. Without one, the
			// static region set by refresh is drawn.
			if (screenAnim.spriteAnimation != null) {
				setAnimFrame(screenAnim, (TextureAtlas.AtlasRegion) screenAnim.spriteAnimation.getKeyFrame(screenAnim.elapsedTime));
			}

			if (screenAnim.spriteColor == null) {
				batch.setColor(Color.WHITE);
			} else {

				batch.setColor(screenAnim.spriteColor);
			}
			TextureAtlas.AtlasRegion spriteRegion = screenAnim.region;
			if (spriteRegion != null) {

				// Places the centre of the untrimmed frame at the animation's position and uses it
				// as the pivot. For example, originalWidth 100 with offsetX 10 gives offX = -40,
				// so drawing starts 40 left of x and rotation and scale act around x.
				float offX = spriteRegion.offsetX - (spriteRegion.originalWidth * .5f);
				float offY = spriteRegion.offsetY - (spriteRegion.originalHeight * .5f);
				float x1 = screenAnim.x + screenAnim.offsetX + offX;
				float y1 = screenAnim.y + screenAnim.offsetY + offY;
				float originX = -offX;
				float originY = -offY;
				float width = spriteRegion.getRegionWidth();
				float height = spriteRegion.getRegionHeight();
				float scaleX = screenAnim.scaleX;
				float scaleY = screenAnim.scaleY;
				// rotation is in radians and is converted to degrees; rotOffset is added after the
				// conversion.
				float rotation = screenAnim.rotOffset + screenAnim.rotation * MathUtils.radiansToDegrees;

				batch.draw(spriteRegion, x1, y1, originX, originY, width, height, scaleX, scaleY, rotation);

			}
		} else {
			// Skeleton time is scaled by animSpeedMult. The pose is applied and placed before
			// updateWorldTransform, so the renderer sees this frame's bones.
			screenAnim.skeletonState.update(screenAnim.animSpeedMult * dt);
			screenAnim.skeletonState.apply(screenAnim.skeleton);
			screenAnim.skeleton.setX(screenAnim.x + screenAnim.offsetX);
			screenAnim.skeleton.setY(screenAnim.y + screenAnim.offsetY);
			screenAnim.skeleton.getRootBone().setRotation(screenAnim.rotation * MathUtils.radiansToDegrees);
			screenAnim.skeleton.updateWorldTransform();
			skeletonRenderer.draw(batch, screenAnim.skeleton);
		}

	}

	protected void startAnimation(ScreenAnimation screenAnim) {
		if (screenAnim.skeleton == null) {
			// The clip is cleared first, so a tag found in no list leaves the sprite on its static
			// region.
			screenAnim.spriteAnimation = null;
			if (screenAnim.animTag != null) {

				// The first registered AnimationList that holds the tag wins. elapsedTime is reset
				// only when a clip is found.
				for (AnimationList al : animationLists) {
					Animation anim = al.animations.get(screenAnim.animTag);
					if (anim != null) {
						screenAnim.spriteAnimation = anim;
						screenAnim.elapsedTime = 0f;
						break;
					}
				}
			}
		} else {
			// Skeletons play the tag on track 0, looping.
			screenAnim.skeletonState.setAnimation(0, screenAnim.animTag, true);
		}
	}

	/**
	 * Returns the frame the sprite clip shows at the current elapsed time, or null for entries
	 * with no sprite clip, including skeletons.
	 */
	public TextureRegion getFrame(ScreenAnimation screenAnim) {
		if (screenAnim.spriteAnimation == null) {
			return null;
		} else {
			return (TextureRegion) screenAnim.spriteAnimation.getKeyFrame(screenAnim.elapsedTime);
		}

	}

	protected void refresh(ScreenAnimation screenAnim) {
		String key = screenAnim.category + "/" + screenAnim.spriteName;
		TextureAtlas.AtlasRegion region = regions.get(key);
		if (region != null) {
			screenAnim.region = region;
		} else {
			// A missing region is logged and cleared, so the sprite draws nothing unless a clip
			// supplies frames.
			Gdx.app.error("MetalGlove", "Unable to find atlas region " + key);
			screenAnim.region = null;
		}

	}

	public void addAnimation(ScreenAnimation a) {
		if (a.skeleton == null) {
			refresh(a);
		}
		animations.add(a);
		// The list is re-sorted on each add. Collections.sort is stable, so entries with equal
		// category keep their insertion order, which is also their draw order.
		Collections.sort(animations, new Comparator<ScreenAnimation>() {

			@Override
			public int compare(ScreenAnimation o1, ScreenAnimation o2) {
				return o1.category.compareTo(o2.category);
			}

		});
		// The clip starts after the static region is resolved, so an animation tag overrides the
		// static sprite on the next update.
		startAnimation(a);
	}

	public void removeAnimation(ScreenAnimation a) {
		// References are cleared only when the entry was actually in the list.
		if (animations.remove(a)) {

			a.region = null;
			a.spriteAnimation = null;
		}
	}
}
