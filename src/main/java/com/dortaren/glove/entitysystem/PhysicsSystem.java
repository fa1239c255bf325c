/*
 * Owns the Box2D world, steps it at a fixed 1/60 s, and builds a body for each Physics component
 * handed to add. processEntities runs up to three steps per frame and sets locked while it does,
 * so add calls made during that time are queued and their bodies are built after the steps.
 * removed takes an entity off that queue or destroys its body and kills its tweens. The canPlace
 * methods run an AABB query and then an exact shape test in VolumeQueryCallback, filtered by
 * category mask, sensor mask and the caller's own body. Pausing stops both stepping and the
 * draining of the queue.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.TweenManager;

import box2dLight.Light;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntitySystem;
import com.artemis.utils.Bag;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.dortaren.glove.Constants;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.component.Physics;

public class PhysicsSystem extends IntervalEntitySystem implements PausableSystem {
	@Mapper ComponentMapper<Physics> pm;
	
	final float STEP_TIME = 1f/60f;
	final float HALF_STEP_TIME = 0.5f/60f;
	final float INV_STEP_TIME = 60f;
	/**
	 * While paused, no steps run and queued entities keep waiting for their bodies.
	 */
	private boolean isPaused = false;
	private Bag<Entity> added = new Bag<Entity>();

	private World physWorld;
	private TweenManager tweenManager;
	/**
	 * True only while processEntities runs, which is what sends add into the queue.
	 */
	private boolean locked;
	public final ComponentType componentType;
	
	public PhysicsSystem(World box2Dworld) {
		super(Aspect.getAspectForAll(Physics.class), 1f/60f);
		physWorld = box2Dworld;
		tweenManager = null;
		locked = false;

		componentType = ComponentType.getTypeFor(Physics.class);
		
		//restrict which fixture categories the lights collide with
		Light.setGlobalContactFilter(Constants.CATEGORY_LIGHT, (short)0, Constants.MASK_LIGHT);
	}
	
	public void setTweenManager(TweenManager tw) {
		tweenManager = tw;
	}
	
	/**
	 * Bodies are built here only for entities already queued by add; the empty inserted means a
	 * body never appears until add or reallyAdd is called.
	 */
	@Override
	protected void processEntities(ImmutableBag<Entity> entities) {
		locked = true;
		
		if(!isPaused) {
			float frameTime = Gdx.app.getGraphics().getDeltaTime();
			
			// Frame time becomes a whole step count: 0.05 s gives floor(3.0) = 3, 0.1 s gives 6,
			// which is clamped to 3, and 0.01 s gives 0, which is raised to 1 below.
			int numSteps = (int)Math.floor(INV_STEP_TIME*frameTime);
			
			//clamp max lag tolerance to 3 steps
			if(numSteps > 3) {
				numSteps = 3;
			}
			
			//perform the required number of steps, at least one
			for(numSteps = Math.max(1, numSteps); numSteps > 0; numSteps--) {
				physWorld.step(STEP_TIME, 2, 2);
			}
			
			if(!added.isEmpty()) {
				// The queue is read by index and cleared only after the loop, so each queued
				// entity gets exactly one body.
				for(int i = 0; added.size() > i; i++) {
					Entity e = added.get(i);
					reallyAdd(e);
				}
				
				added.clear();
				
				//apply the new bodies (forces, joints, etc)
				physWorld.step(0f,0,0);
			}
		}

		locked = false;
	}

	/**
	 * Returning true means the interval passed to the constructor never gates processing; each
	 * pass steps the world, with the step count taken from the frame time.
	 */
	@Override
	protected boolean checkProcessing() {
		return true;
	}
	
	@Override
	protected void inserted(Entity e) {
	}
	
	public void add(Entity e) {
		if(locked)
			added.add(e);
		else
			reallyAdd(e);
	}
	
	/**
	 * The entity must have a Physics component. Each call builds one new body with a single
	 * fixture, so calling it twice for one entity leaves two bodies.
	 */
	public void reallyAdd(Entity e) {
		Physics physics = pm.get(e);
		
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = (physics.mobile ? BodyDef.BodyType.DynamicBody : BodyDef.BodyType.StaticBody);
		bodyDef.linearVelocity.set(physics.startVelX, physics.startVelY);
		// Rotation is fixed, so only setTransform or startAngle changes a body's angle.
		bodyDef.fixedRotation = true;
		bodyDef.position.set(physics.startX, physics.startY);
		bodyDef.angle = physics.startAngle;
		bodyDef.bullet = physics.isBullet;
		bodyDef.linearDamping = 0f;
		
        Body body = physWorld.createBody(bodyDef);  
        
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.filter.maskBits = physics.filter;
        fixtureDef.filter.categoryBits = physics.category;       
        fixtureDef.isSensor = physics.sensor;
        fixtureDef.density = physics.density;
        
        if(physics.isSphere) {
            CircleShape sphere = new CircleShape();        
            // A sphere uses collisionBoxW as its radius and ignores collisionBoxH.
            sphere.setRadius(physics.collisionBoxW);
        	
        	fixtureDef.shape = sphere;
        }
        else {
        	PolygonShape box = new PolygonShape();        
        	// setAsBox takes half extents, so the box is 2·collisionBoxW by 2·collisionBoxH.
        	box.setAsBox(physics.collisionBoxW, physics.collisionBoxH);
            
            fixtureDef.shape = box;
        }
               
        Fixture fixture = body.createFixture(fixtureDef);
        // Box2D copies the shape into the fixture, so the native shape can be freed right away.
        fixtureDef.shape.dispose();
        fixture.setUserData(physics.userData);
        
        //used for lookup
        body.setUserData(e);
        
        body.setAwake(true);
        physics.body = body;
	}

	@Override
	protected void removed(Entity e) {
        // An entity still queued has no body yet; it leaves the queue instead.
        if (added.remove(e)) {
        	return;
        }
        // The entity was not queued, so it must already have a body, and setTweenManager must have
        // been called before any removal.
        Physics physics = pm.get(e);

        physics.body.setUserData(null);
        tweenManager.killTarget(physics);
        physWorld.destroyBody(physics.body);
        
        physics.body = null;
	}
	
	public World getWorld() {
		return physWorld;
	}

	/**
	 * Both masks pick which categories block placement; sensors block only if their category is in
	 * objsWithWaterMask.
	 */
	public boolean canPlaceSphereAt(float radius, float px, float py, short worldMask, short objsWithWaterMask) {
		return canPlaceSphereAt(radius, px, py, worldMask, objsWithWaterMask, false);
	}
	
	public boolean canPlaceSphereAt(float radius, float px, float py, short worldMask, short objsWithWaterMask, boolean debug) {
		VolumeQueryCallback cb = new VolumeQueryCallback(px, py, radius);
		cb.mask = (short)(worldMask | objsWithWaterMask);
		cb.hitSensorMask = objsWithWaterMask;
		cb.debug = debug;
		
		float lowerX = px - radius;
		float lowerY = py - radius;
		float upperX = px + radius;
		float upperY = py + radius;
		
		// The AABB only collects candidates; the callback's exact test sets found.
		physWorld.QueryAABB(cb, lowerX, lowerY, upperX, upperY);
		
		return !cb.found;
	}
	
	/**
	 * w and h are half extents, and hitSensorMask stays 0, so every sensor is ignored.
	 */
	public boolean canPlaceVolumeAt(float w, float h, float px, float py, short mask) {
		VolumeQueryCallback cb = new VolumeQueryCallback(px, py, w, h);
		cb.mask = mask;
		
		float lowerX = px - w;
		float lowerY = py - h;
		float upperX = px + w;
		float upperY = py + h;

		physWorld.QueryAABB(cb, lowerX, lowerY, upperX, upperY);

		return !cb.found;
	}

	public boolean canPlaceEntityAt(Physics phys, float px, float py, short worldMask, short objsWithWaterMask) {
		float w = phys.collisionBoxW;
		float h = phys.collisionBoxH;
		VolumeQueryCallback cb;
		
		// For a sphere, h is set to w so the query box is a square around the circle.
		if(phys.isSphere) {
			cb = new VolumeQueryCallback(px, py, w);
			h = w;
		}
		else
			cb = new VolumeQueryCallback(px, py, w, h);
		
		cb.mask = (short)(worldMask | objsWithWaterMask);
		// The entity's own fixtures are skipped, so it never blocks its own new position.
		cb.ignoreBody = phys.body;
		cb.hitSensorMask = objsWithWaterMask;
		
		float lowerX = px - w;
		float lowerY = py - h;
		float upperX = px + w;
		float upperY = py + h;
		
		physWorld.QueryAABB(cb, lowerX, lowerY, upperX, upperY);

		return !cb.found;
	}
	
	/**
	 * Reports whether any fixture allowed by the masks overlaps a query circle or an axis-aligned
	 * box centred at (ox, oy). Only found carries the result back to the caller.
	 */
	private class VolumeQueryCallback implements QueryCallback {
		public boolean debug = false;
		public short mask = 0;
		public Body ignoreBody = null;
		public boolean found = false;
		Shape.Type testShape;
		Vector2 center;
		float radius;
		float radius2;
		public short hitSensorMask;
		Polygon box;
		/**
		 * Built on first use from the box's transformed vertices and reused for each later circle
		 * fixture, since the query box never moves.
		 */
		Array<Vector2> polyVerts = null;
		
		public VolumeQueryCallback(float ox, float oy, float r) {
			testShape = Shape.Type.Circle;
			center = new Vector2(ox, oy);
			radius = r;
			radius2 = r*r;
			hitSensorMask = 0;
		}
		
		public VolumeQueryCallback(float ox, float oy, float w, float h) {
			float[] verts = {-w,-h, -w,h, w,h, w,-h};
			center = new Vector2(ox, oy);
			testShape = Shape.Type.Polygon;
			box = new Polygon(verts);
			box.setPosition(ox, oy);
			hitSensorMask = 0;
		}

		private boolean boxToPoly(Polygon b, Fixture f, Vector2 pos) {
			PolygonShape shape = (PolygonShape)f.getShape();
			Vector2 vertex = new Vector2(0f,0f);
			float[] verts = new float[shape.getVertexCount()*2];
			for(int i = 0; i < shape.getVertexCount(); i++) {
				shape.getVertex(i, vertex);
				verts[i*2]   = vertex.x;
				verts[i*2+1] = vertex.y;
			}
			
			Polygon fixturePoly = new Polygon(verts);
			fixturePoly.setPosition(pos.x,pos.y);
			// Body angles are in radians, while Polygon rotation takes degrees.
			fixturePoly.setRotation((float)(f.getBody().getAngle() * (180f/Math.PI)));
			
			// Separating-axis overlap test; it works for convex polygons, which Box2D polygon
			// shapes are.
			found = Intersector.overlapConvexPolygons(b, fixturePoly);

			return found;
		}
		
		private boolean boxToCircle(float[] boxVerts, Vector2 center, float radius2) {
			Array<Vector2> boxVertList = new Array<Vector2>(boxVerts.length/2);
			for(int i = 0; i < boxVerts.length; i+=2) {
				boxVertList.add(new Vector2(boxVerts[i], boxVerts[i+1]));
			}
			
			return boxToCircle(boxVertList, center, radius2);
		}
		
		/**
		 * A hit means the centre is inside the polygon or closer than the radius to some edge.
		 * Squared values are compared, so no root is taken; a square of half size 1 at the origin
		 * and a centre at (1.5, 0) with radius 0.6 gives an edge distance of 0.5, and 0.25 < 0.36
		 * is a hit.
		 */
		private boolean boxToCircle(Array<Vector2> boxVerts, Vector2 center, float radius2) {
			found = Intersector.isPointInPolygon(boxVerts, center);
			
			if(!found) {
				for(int i = 0; i < boxVerts.size; i++) {
					Vector2 startVert = boxVerts.get(i);
					// The modulo wraps the last vertex back to the first, closing the polygon.
					Vector2 endVert   = boxVerts.get((i+1)%boxVerts.size);
					float dist = Intersector.distanceSegmentPoint(startVert, endVert, center);
					if(dist*dist < radius2) {
						found = true;
						break;
					}
				}
			}
			
			return found;
		}

		private boolean fineTestBox(Fixture f) {
			boolean hit = false;
			Vector2 pos = f.getBody().getPosition();
			
			switch(f.getShape().getType()) {
			case Circle:
				CircleShape fixtureCircle = (CircleShape)f.getShape();
				
				if(polyVerts == null) {
					float[] boxVerts = box.getTransformedVertices();
					polyVerts = new Array<Vector2>(boxVerts.length/2);
					for(int i = 0; i < boxVerts.length; i+=2) {
						polyVerts.add(new Vector2(boxVerts[i], boxVerts[i+1]));
					}
				}
				
				float fixtureRadius = fixtureCircle.getRadius();
				// The roles are swapped: the fixture's circle is tested against the query box.
				hit = boxToCircle(polyVerts, pos, fixtureRadius*fixtureRadius);
				
				break;
			// Edge and chain fixtures are logged and counted as no hit, so they never block
			// placement.
			case Edge:
				Gdx.app.error("MetalGlove", "Edge shapes not currently supported");
				break;
			case Polygon:
				hit = boxToPoly(box, f, pos);
				break;
			case Chain:
				Gdx.app.error("MetalGlove", "Chain shapes not currently supported");
				break;
			}
			return hit;
		}
		
		private boolean fineTestCircle(Fixture f) {
			boolean hit = false;
			Vector2 pos = f.getBody().getPosition();
			
			if(debug) {
				Gdx.app.log("MetalGlove", "Circle @ " + center.x + "," + center.y + " radius "+ radius + " possible collision with " + 
						f.getShape().getType().toString() + " (" + f.getUserData() + ") at " + pos.x + ", " + pos.y);
			}

			switch(f.getShape().getType()) {
			case Circle:
				float distSq = pos.dst2(center);
				CircleShape fixtureCircle = (CircleShape)f.getShape();
				float sumRadius = fixtureCircle.getRadius() + radius;
				// Touching counts as a hit: two radii of 0.5 with centres 1 apart give 1 ≥ 1.
				if(sumRadius*sumRadius >= distSq)	hit = true;
				else hit = false;
				if(debug)
					Gdx.app.log("MetalGlove", "Circle test vs " + pos.x + ", " + pos.y + " radius " + fixtureCircle.getRadius() + ": " + hit);
				break;
			case Edge:
				Gdx.app.error("MetalGlove", "Edge shapes not currently supported");
				break;
			case Polygon:
				PolygonShape shape = (PolygonShape)f.getShape();
				Vector2 vertex = new Vector2(0f,0f);
				float[] verts = new float[shape.getVertexCount()*2];
				for(int i = 0; i < shape.getVertexCount(); i++) {
					shape.getVertex(i, vertex);
					verts[i*2]   = vertex.x;
					verts[i*2+1] = vertex.y;
				}
				
				Polygon fixturePoly = new Polygon(verts);
				fixturePoly.setPosition(pos.x,pos.y);
				fixturePoly.setRotation((float)(f.getBody().getAngle() * (180f/Math.PI)));
				
				// The roles are swapped: the fixture polygon, placed and rotated like its body, is
				// tested against the query circle.
				hit = boxToCircle(fixturePoly.getTransformedVertices(), center, radius2);
				break;
			case Chain:
				Gdx.app.error("MetalGlove", "Chain shapes not currently supported");
				break;
			default:
				Gdx.app.error("MetalGlove", "Unknown shapes not currently supported");
				break;
			}
			return hit;
		}
		
		@Override
		public boolean reportFixture(Fixture f) {
			boolean stop = true;
			boolean hit = false;
			
			Filter filter = f.getFilterData();
			
			// Only fixtures whose category shares a bit with mask are tested; all others let the
			// query go on.
			if((filter.categoryBits & mask) != 0) {
				if(f.isSensor() && ((hitSensorMask & filter.categoryBits) == 0)) {
					if(debug) {
						Gdx.app.log("MetalGlove", "Ignoring sensor.");
					}
				}
				else {
					if(ignoreBody != null) {
						for(Fixture ignoreF : ignoreBody.getFixtureList()) {
							if(ignoreF.equals(f)) {
								if(debug) {
									Gdx.app.log("MetalGlove", "Ignoring self.");
								}
								// Returning true moves on to the next fixture without testing this
								// one.
								return true;
							}
						}
					}
					
					switch(testShape) {
					case Circle:
						hit = fineTestCircle(f);
						break;
					case Polygon:
						hit = fineTestBox(f);
						break;
					default:
						Gdx.app.error("MetalGlove", "Don't know how to test edge/chain shapes");
						found = false;
						break;
					}
					
					if(hit) {
						found = true;
						// Returning false ends the query at the first hit, so found is never reset
						// afterwards.
						stop = false;
					}
				}
			} else if(debug) {
				Gdx.app.log("MetalGlove", "Mask doesn't match");
			}
			
			return stop;
		}
	}

	/**
	 * Frees the native world, so no method that uses physWorld may be called after this.
	 */
	public void cleanup() {
		physWorld.dispose();
	}

	@Override
	public void pause() {
		isPaused = true;
	}

	@Override
	public void unpause() {
		isPaused = false;
	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}

}
