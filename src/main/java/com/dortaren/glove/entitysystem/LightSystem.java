/*
 * Manages box2dLight lights for entities that have both Lights and Physics components. initialize
 * builds a RayHandler on the physics system's Box2D world and a separate light matrix; process
 * attaches each entity's lights to its body once one exists and starts their timelines; render
 * moves that matrix with the camera and draws; removed detaches the lights and kills their tweens.
 * The ambient color's brightest channel sets isDark, and a change of isDark switches every active
 * entity's lights on or off. The create* helpers pass the current RayHandler, so they need
 * initialize to have run first.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.TweenManager;

import box2dLight.ChainLight;
import box2dLight.ConeLight;
import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.PositionalLight;
import box2dLight.RayHandler;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.dortaren.glove.Glove;
import com.dortaren.glove.component.Lights;
import com.dortaren.glove.component.Physics;

public class LightSystem extends EntityProcessingSystem {


    @Mapper
    ComponentMapper<Lights> lightmap;

    @Mapper
    ComponentMapper<Physics> physicsmap;


    private TweenManager tweenManager;
    private Camera camera;
    private RayHandler lighting;
    private Matrix4 lightMatrix;
    private Vector3 lightTranslate;

    private Color ambientLightColor = new Color(Color.WHITE);


    private boolean isDark = true;


    public LightSystem(Camera camera, TweenManager tweenManager) {
        super(Aspect.getAspectForAll(Lights.class, Physics.class));
        this.tweenManager = tweenManager;
        this.camera = camera;
    }

    public RayHandler getLighting() {return lighting;}

    public void setAmbientLightColor(Color color) {
        ambientLightColor.set(color);
        // Brightness is the largest channel: (0.5, 0.6, 0.2) gives 0.6, below 0.67, so dark; (0.7,
        // 0.1, 0.1) gives 0.7, so not dark.
        float brightness = Math.max (Math.max(color.r,color.g), color.b);
        // Before initialize or after dispose the color is only stored; initialize applies it to
        // the new RayHandler.
        if (lighting != null) lighting.setAmbientLight(ambientLightColor);
        if (brightness < 0.67f) {
            setIsDark(true);
        } else {
            setIsDark(false);
        }
    }

    public PositionalLight createConeLight(int rays, Color color, float distance, float x, float y, float directionDegree, float coneDegree) {
        PositionalLight light = new ConeLight(lighting, rays, color, distance, x, y, directionDegree, coneDegree);
        return light;
    }

    public PositionalLight createPointLight(int rays, Color color, float distance, float x, float y) {
        PositionalLight light = new PointLight(lighting, rays, color, distance, x, y);
        return light;
    }

    public Light createChainLight(int rays, Color color, float distance, float[] vertices) {
        Light light = new ChainLight(lighting, rays, color, distance, rays, vertices);
        return light;
    }

    public boolean isLightingEnabled() {
        return lighting != null;
    }

    public void setIsDark(boolean isDark) {
        boolean wasDark = this.isDark;
        this.isDark = isDark;

        // enableLights runs only on a change, so repeated calls with the same value do not touch
        // the lights.
        if (wasDark != isDark) {
            enableLights(isDark);
        }
    }

    private void enableLights(boolean on) {

        // The actives are the entities with both Lights and Physics; lights stay on while dark and
        // go off otherwise.
        ImmutableBag<Entity> actives = getActives();
        int count = actives.size();
        for (int i = 0; i < count; ++i) {
            Entity e = actives.get(i);

            Lights l = e.getComponent(Lights.class);
            for (Lights.LightSpec lightspec : l.lights) {
                lightspec.light.setActive(on);
            }
        }

    }


    public void render(Vector2 tileSize) {
        if (Glove.supportsLighting) {
            // Converts the camera position to tile units and scales it by the matrix's x scale.
            // With camera x = 320, tile width 32 and val[0] = 0.1, x is (0.5 - 10) * 0.1 = -0.95.
            lightTranslate.x = (.5f-camera.position.x / tileSize.x) * lightMatrix.val[0];
            lightTranslate.y = (.5f-camera.position.y / tileSize.y) * lightMatrix.val[5];
            lightMatrix.setTranslation(lightTranslate);
            lighting.setCombinedMatrix(lightMatrix);
            lighting.updateAndRender();
        }

    }
    public void restart(Lights lights) {
        // Lights not yet attached start their timelines in process instead.
        if (!lights.attached) return;
        for (Lights.LightSpec lightspec : lights.lights) {
            if (lightspec.timeline != null) lightspec.timeline.start(tweenManager);
        }

    }


    @Override
    protected void initialize() {

        // Separate orthographic camera for the light matrix, sized to the game camera's viewport.
        OrthographicCamera lightCam = new OrthographicCamera(camera.viewportWidth, camera.viewportHeight);

        // This holds the light camera's own combined matrix rather than a copy, so render's
        // setTranslation changes that matrix in place.
        lightMatrix = lightCam.combined;
        lightTranslate = new Vector3(0,0,-1);

        // PhysicsSystem must be registered and have created its world before this system
        // initializes.
        lighting = new RayHandler(world.getSystem(PhysicsSystem.class).getWorld());
        lighting.setCombinedMatrix(lightMatrix);
        lighting.setAmbientLight(ambientLightColor);
        // The same dark threshold as setAmbientLightColor.
        if (Math.max (Math.max(ambientLightColor.r,ambientLightColor.g), ambientLightColor.b) < 0.67f) {
            // isDark starts true, so a dark ambient leaves the lights unchanged, while a bright
            // one calls enableLights(false).
            setIsDark(true);
        } else {
            setIsDark(false);
        }

    }

    @Override
    protected void dispose() {
        if (lighting != null) {
            lighting.dispose();
            lighting = null;
        }
    }

    @Override
    protected void process(Entity e) {
        // Without a RayHandler no lights are attached, so entities wait until lighting exists.
        if (lighting == null) return;
        if (e == null) return;

        // Attach lights.
        Lights lights = lightmap.get(e);

        if (!lights.attached) { // Lights stay detached until the entity has a physics body.
            Physics phys = physicsmap.get(e);
            if (phys.body != null) {
                // Marking attached before the loop makes each entity's lights attach once.
                lights.attached = true;
                for (Lights.LightSpec lightspec : lights.lights) {
                    lightspec.light.attachToBody(phys.body, lightspec.offsetX, lightspec.offsetY);
                    // In a bright level the new lights start off, which matches what
                    // enableLights(false) does.
                    if (!isDark) lightspec.light.setActive(false);
                    if (lightspec.timeline != null) lightspec.timeline.start(tweenManager);

                }

            }

        }

    }

    @Override
    protected void removed(Entity e) {
        Lights lights = lightmap.get(e);

        if (lights.attached) {
            for (Lights.LightSpec lightspec : lights.lights) {
                // Kills the tweens that target the light before removing it from the RayHandler.
                if (lightspec.timeline != null) tweenManager.killTarget(lightspec.light);
                lightspec.light.remove();
            }
            // Clearing attached makes restart ignore the entity, and the lights attach again if it
            // is processed later.
            lights.attached = false;
        }
    }


}
