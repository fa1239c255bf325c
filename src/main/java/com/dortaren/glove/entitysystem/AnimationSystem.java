/*
 * Advances animations every frame for entities that have Animated, Sprite and Physics. Entities
 * without a Skelly use frame animations: the state's tag is looked up across the registered
 * AnimationLists, and the current key frame is passed to SpriteRenderSystem. Entities with a
 * Skelly drive track 0 of its state and keep the skeleton placed on the physics body. A requested
 * oneShot plays once as activeOneShot, then falls back to the looping state animation. Lists must
 * be added through addAnimations, and setSpriteRenderSystem must be called before frame animations
 * can be shown.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.Bag;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Transform;
import com.dortaren.glove.AnimationList;
import com.dortaren.glove.ViewUtils;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.Skelly;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;

import java.util.ArrayList;

public class AnimationSystem extends EntitySystem
{
	@Mapper ComponentMapper<Animated> am;
	@Mapper ComponentMapper<Sprite> sm;
	@Mapper ComponentMapper<Physics> pm;
	
	SpriteRenderSystem spriteRenderSystem;

	/**
	 * Read once per frame in processEntities and shared with each process call.
	 */
	float deltaTime = 0;
    
	public final ComponentType componentType;
	
	/**
	 * Searched in insertion order; the first list holding a tag wins.
	 */
	ArrayList<AnimationList> animationLists = new ArrayList<AnimationList>();
	
	/**
	 * Current frame animation per entity id; it is created in initialize, so it is usable only
	 * after the world initializes the system.
	 */
	private Bag<Animation> animsByEntity;

	private ViewUtils viewUtils;
	
	public AnimationSystem(ViewUtils viewUtils)
	{
		super(Aspect.getAspectForAll(Animated.class, Sprite.class, Physics.class));

		this.viewUtils = viewUtils;
		
		componentType = ComponentType.getTypeFor(Animated.class);
	}
	
	public void addAnimations(AnimationList animationList)
	{
		animationLists.add(animationList);
	}


	@Override
	protected void initialize() {
		animsByEntity = new Bag<Animation>();
	}

	@Override
	protected boolean checkProcessing()
	{
		return true;
	}

	@Override
	protected void processEntities(ImmutableBag<Entity> entities)
	{
		this.deltaTime = Gdx.app.getGraphics().getDeltaTime();
		int s = entities.size();
		for (int i = 0; s > i; i++) {
			process(entities.get(i));
		}
		
	}

	protected boolean process(Entity e)
	{
		Animated animated = am.get(e);
		// elapsedTime keeps growing until startAnimation finds a new animation and resets it to 0.
		animated.elapsedTime += deltaTime;
		Animation animation = animsByEntity.get(e.getId());

		Sprite sprite = sm.get(e);
		Skelly skelly = sprite.skelly;
		// An active one-shot ends when its frame animation is finished at elapsedTime, or when the
		// skeleton's track 0 entry completes; then the looping state animation resumes.
		if (animated.activeOneShot != EntityAnimState.NONE) {
			if (skelly == null) {
				if (animation != null && animation.isAnimationFinished(animated.elapsedTime)) {
					animated.activeOneShot = EntityAnimState.NONE;
					animation = startAnimation(e, animated, animated.state);			
				}
			} else {
				if (skelly.state.getCurrent(0).isComplete()) {
					animated.activeOneShot = EntityAnimState.NONE;
					skelly.state.setAnimation(0,  animated.state.getTag(), true);
				}
			}
			// Keeping lastState in step while a one-shot runs stops the state branch below from
			// interrupting it.
			animated.lastState = animated.state;
		}
		// A new request is consumed on the frame it appears, replaces any running one-shot, and
		// plays without looping.
		if (animated.oneShot != EntityAnimState.NONE) {
			if (skelly == null) {
				animation = startAnimation(e, animated, animated.oneShot);
			} else {
				skelly.state.setAnimation(0,  animated.oneShot.getTag(), false);
			}
			animated.activeOneShot = animated.oneShot;
			animated.oneShot = EntityAnimState.NONE;
		} else if (animated.activeOneShot == EntityAnimState.NONE && animated.lastState != animated.state) {
			if (skelly == null) {
				animation = startAnimation(e, animated, animated.state);
			} else {
				skelly.state.setAnimation(0,  animated.state.getTag(), true);
			}
			animated.lastState = animated.state;
		}
		if (skelly == null) {
			if (animation != null) {
				// Key frames must be AtlasRegions or the cast throws.
				spriteRenderSystem.setFrame(e, (TextureAtlas.AtlasRegion) animation.getKeyFrame(animated.elapsedTime));
			}
		} else {

			// The speed multiplier is indexed by the ordinal of whichever state is actually
			// playing.
			EntityAnimState playing = animated.activeOneShot != EntityAnimState.NONE ? animated.activeOneShot : animated.state;
			skelly.animSpeedMult = skelly.animSpeedMults.multipliers[playing.ordinal()];

			Physics physics = pm.get(e);
			Transform transform = physics.body.getTransform();
			Vector2 pos = transform.getPosition();
			// Off-screen skeletons are not advanced, with a one-tile margin around the collision
			// box, but they are still repositioned below.
			if (viewUtils.isOnScreen(pos, physics.collisionBoxW + 1, physics.collisionBoxH + 1)) {
				skelly.state.update(deltaTime * skelly.animSpeedMult);
				skelly.state.apply(skelly.skeleton);
				// Body rotation is in radians; the bone expects degrees.
				skelly.skeleton.getRootBone().setRotation((float)Math.toDegrees(transform.getRotation()));
				
			}
			// Tile units become pixels centred in the tile, e.g. with 32-pixel tiles, x=2 gives
			// 2*32+16=80.
			skelly.skeleton.setX(pos.x * viewUtils.tileSize.x + viewUtils.halfTileSize.x);
			skelly.skeleton.setY(pos.y * viewUtils.tileSize.y + viewUtils.halfTileSize.y);
			skelly.skeleton.updateWorldTransform();
		}
		
		return true;
	}

	/**
	 * Maps the state's name to a tag and then to the first registered animation with that tag,
	 * storing it for the entity. Returns null for NONE or when nothing matches.
	 */
	private Animation startAnimation(Entity e, Animated animated, EntityAnimState state) {
		Animation anim = null;
		if (state != EntityAnimState.NONE) {
			String tag = animated.animations.get(state.name());
			if (tag != null) {
				for (AnimationList animationList: animationLists) {
					
					anim = animationList.animations.get(tag);
					if (anim != null) {
						animsByEntity.set(e.getId(), anim); 
						animated.elapsedTime = 0f;
						break;
					}
				}
			} else {
				Gdx.app.error("MetalGlove", "Animation tag not found for state "+ state.name() + " for entity " + e.getId());
			}
		}
		return anim;
	}

	@Override
	protected void inserted(Entity e) {
		// Clears the slot so any animation left under a reused id is dropped.
		animsByEntity.set(e.getId(), null);
		
	}

	@Override
	protected void removed(Entity e)
	{
		animsByEntity.set(e.getId(), null);
	}
	
	public void cleanup() {
		animsByEntity.clear();
	}

	/**
	 * Returns the current frame-animation frame, or null if none has started for the entity.
	 */
	public TextureRegion getFrame(Entity e) {
		Animated animated = am.get(e);
		Animation anim = animsByEntity.get(e.getId());
		return anim == null ? null : (TextureRegion) anim.getKeyFrame(animated.elapsedTime);
	}

	public void setSpriteRenderSystem(SpriteRenderSystem spriteRenderSystem) {
		this.spriteRenderSystem = spriteRenderSystem;
	}

}
