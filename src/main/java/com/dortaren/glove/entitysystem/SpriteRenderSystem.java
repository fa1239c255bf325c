/*
 * Draws each entity that has both a Sprite and a Physics component with a libGDX SpriteBatch. Each
 * sprite sits at its Box2D body position, scaled by the tile size and rotated by the body angle.
 * Atlases must be added before initialize, which indexes their regions under "category/name".
 * Inserting an entity looks up its region by entity id, and setFrame can swap that region later.
 * The Artemis interval pass draws nothing, so callers run draw() themselves, which walks the
 * entity list sorted by layer then category, skips off-screen bodies and sends skeleton sprites to
 * the Spine renderer.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntitySystem;
import com.artemis.utils.Bag;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Transform;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.dortaren.glove.ViewUtils;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map.Entry;

public class SpriteRenderSystem extends IntervalEntitySystem {
	@Mapper ComponentMapper<Sprite> sm;
	@Mapper ComponentMapper<Physics> pm;
	private SpriteBatch batch;
	private ArrayList<Entity> entities = new ArrayList<Entity>();
	private OrthographicCamera camera;
	private ViewUtils viewUtils;
	/**
	 * Filled only by addTextureAtlas and read once in initialize, so atlases added after
	 * initialize are never indexed.
	 */
	private HashMap<String, TextureAtlas> atlases;
	private HashMap<String, AtlasRegion> regions;
	/**
	 * Current region per entity, indexed by entity id; null when the name lookup failed or the
	 * entity was removed.
	 */
	private Bag<AtlasRegion> regionsByEntity;
	private Vector2 tileSize = new Vector2();
	SkeletonRenderer skeletonRenderer;
	
	public SpriteRenderSystem(OrthographicCamera camera, ViewUtils viewUtils, Vector2 tileSize) {
		super(Aspect.getAspectForAll(Sprite.class, Physics.class), 1f/60f);
		this.camera = camera;
		this.viewUtils = viewUtils;
		this.atlases = new HashMap<String, TextureAtlas>();
		this.tileSize = tileSize;
	}
	
	public void addTextureAtlas(String category, TextureAtlas atlas) {
		atlases.put(category, atlas);
	}

	@Override
	protected void initialize() {
		regions = new HashMap<String, AtlasRegion>();
		for (Entry<String, TextureAtlas> e : atlases.entrySet()) {
			TextureAtlas atlas = e.getValue();
			String category = e.getKey();
			for (AtlasRegion r : atlas.getRegions()) {
				// Keys join category and region name with a slash, the same form refresh builds
				// from a Sprite, e.g. category "hero" and region "idle" give "hero/idle".
				regions.put(category + '/' + r.name, r);
			}
		}
		regionsByEntity = new Bag<AtlasRegion>();
		batch = new SpriteBatch();
		skeletonRenderer = new SkeletonRenderer();
	}

	@Override
	protected void begin() {
		// The interval pass opens and closes the batch around an empty processEntities, so nothing
		// is drawn between begin and end.
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
	}
	
	@Override
	protected void end() {
		batch.end();
	}
	public void beginDraw() {
		batch.setProjectionMatrix(camera.combined);
		batch.begin();	
	}
	
	private void drawSprite(Entity e, Sprite sprite, Physics phys) {
		Transform transform = phys.body.getTransform();
		Vector2 pos = transform.getPosition();
		
		if (sprite.color == null) {
			batch.setColor(Color.WHITE);
		} else {
			batch.setColor(sprite.color);
		}
			
		TextureRegion textureRegion = sprite.textureRegion;
		float x0, y0, px, py, rot;
		float offsetX = 0, offsetY = 0;
		px = x0 = pos.x;
		py = y0 = pos.y;
		rot = 0f;
		
		// If we don't have a locally set texture region, get one from the texture map
		if (textureRegion == null) {
			AtlasRegion spriteRegion = regionsByEntity.get(e.getId()); 
			// With no region, as after a failed lookup, textureRegion stays null and rot stays 0,
			// so nothing is drawn for this entity.
			if (spriteRegion != null) {
				// Atlas offsets are relative to the untrimmed image, so subtracting half the
				// original size puts the origin at the untrimmed center. E.g. originalWidth 32 and
				// offsetX 0 give -16; with tile width 32 and body x 2 the left edge lands at (2 +
				// 0.5) * 32 - 16 = 64, with origin 16.
				offsetX = spriteRegion.offsetX - (spriteRegion.originalWidth * 0.5f);
				offsetY = spriteRegion.offsetY - (spriteRegion.originalHeight * 0.5f);
				textureRegion = spriteRegion;
				px = (x0 + 0.5f) * tileSize.x + sprite.offsetX + offsetX;
				py = (y0 + 0.5f) * tileSize.y + sprite.offsetY + offsetY;
				// The body rotation is in radians, while SpriteBatch.draw takes degrees.
				rot = transform.getRotation() * MathUtils.radiansToDegrees + sprite.rotOffset;
			} 
		} else {
			// Position uses offsetX and offsetY while they are still 0. The negated half sizes set
			// just below feed only the origin passed to draw, which negates them back to the
			// region's center.
			px = x0 * tileSize.x + sprite.offsetX + offsetX;
			py = y0 * tileSize.y + sprite.offsetY + offsetY;
			rot = transform.getRotation() * MathUtils.radiansToDegrees + sprite.rotOffset;
			offsetX = -textureRegion.getRegionWidth() * 0.5f;
			offsetY = -textureRegion.getRegionHeight() * 0.5f;
		}
		if (textureRegion != null) {
			float width = textureRegion.getRegionWidth();
			float height = textureRegion.getRegionHeight();
			// The origin is the negated offset, so scaling and rotation pivot on the computed
			// center rather than the corner.
			batch.draw(textureRegion, px, py, -offsetX, -offsetY, width, height, sprite.scaleX, sprite.scaleY, rot);
		}
	}
	
	public void draw() {
		// The camera position is converted to tile units for the on-screen test, which receives
		// the body position unscaled.
		float cameraTileX = camera.position.x / tileSize.x;
		float cameraTileY = camera.position.y / tileSize.y;
		beginDraw();
		for (int i = 0, size = entities.size(); size > i; i++) { 
			Entity e = entities.get(i);
			Physics physics = pm.get(e);
			if (viewUtils.isOnScreen(physics.body.getPosition(), cameraTileX, cameraTileY)) {
				Sprite sprite = sm.get(e);
				// Skeleton sprites are drawn from the skeleton's own state, so the body transform
				// and sprite offsets are not applied here.
				if (sprite.skelly != null) {
					skeletonRenderer.draw(batch, sprite.skelly.skeleton);
				} else {
					drawSprite(e, sprite, physics);
				}
			}
		}
		endDraw();
	}
	
	public void endDraw() {
		batch.end();
	}
	
	@Override
	protected void processEntities(ImmutableBag<Entity> entityBag) {
	}
	
	protected void refresh(Entity e) {
		Sprite sprite = sm.get(e);
		// A missing name is logged and stores null, so drawSprite draws nothing for that entity
		// until setFrame supplies a region.
		String regionName = sprite.category + '/' + sprite.name;
		AtlasRegion region = regions.get(regionName);
		if (region != null) {
			regionsByEntity.set(e.getId(), region);
		} else {
			Gdx.app.error("MetalGlove", "Unable to find atlas region " + regionName + " for " + e.getId());
			regionsByEntity.set(e.getId(), null);
		}
	}

	@Override
	protected void inserted(Entity e) {
		Sprite sprite = sm.get(e);
		// Skeleton sprites get no region entry.
		if (sprite.skelly == null) {
			refresh(e);
		}
		entities.add(e);	
		// The whole list is re-sorted on each insert to keep draw order by layer, then category.
		// Collections.sort is stable, so entities with equal keys keep their insertion order.
		Collections.sort(entities, new Comparator<Entity>() {
			@Override
			public int compare(Entity e1, Entity e2) {
				Sprite s1 = sm.get(e1);
				Sprite s2 = sm.get(e2);
				int result = s1.layer.compareTo(s2.layer);
				if (result == 0) {
					result = s1.category.compareTo(s2.category);
				}
				return result;
			}
		});
	}
	
	@Override
	protected void removed(Entity e) {
		regionsByEntity.set(e.getId(), null);
		entities.remove(e);
	}

	@Override
	protected boolean checkProcessing() {
		return true;
	}
	
	/**
	 * Replaces the region drawSprite uses for an entity whose Sprite has no textureRegion of its
	 * own, e.g. one animation frame. A null region is logged but still stored, which stops the
	 * entity from being drawn.
	 */
	public void setFrame(Entity e, AtlasRegion region) {
		if (region == null) {
			Gdx.app.error("MetalGlove", "Animation frame is null");
		}
		regionsByEntity.set(e.getId(), region);
	}

	/**
	 * Disposes the batch, so neither draw nor the interval pass can use it afterwards.
	 */
	public void cleanup() {
		regionsByEntity.clear();
		entities.clear();
		atlases.clear();
		batch.dispose();
	}
}
