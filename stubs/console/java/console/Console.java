// Console stand-in: does the OUYA console's part for the game. It starts MainActivity under
// Robolectric, gives libGDX the GL surface that the device would, drives frames in real time, and
// turns a script of controller input into the Android key, motion and device events a controller
// sends, delivered through the activity as Android does. It prints each change of screen and the
// game's log. The README's start command runs a script through main(); the tests drive it directly.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.dortaren.MetalGlove.MainActivity;
import com.dortaren.glove.Glove;
import com.dortaren.glove.screen.AbstractScreen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Console {
    static final long FRAME_NANOS = 16_666_667L;
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    private static final Map<String, Integer> KEYS = new HashMap<String, Integer>();
    private static final Map<String, Integer> AXES = new HashMap<String, Integer>();
    static {
        KEYS.put("O", KeyEvent.KEYCODE_BUTTON_A);
        KEYS.put("A", KeyEvent.KEYCODE_BUTTON_B);
        KEYS.put("U", KeyEvent.KEYCODE_BUTTON_X);
        KEYS.put("Y", KeyEvent.KEYCODE_BUTTON_Y);
        KEYS.put("L1", KeyEvent.KEYCODE_BUTTON_L1);
        KEYS.put("R1", KeyEvent.KEYCODE_BUTTON_R1);
        KEYS.put("L2", KeyEvent.KEYCODE_BUTTON_L2);
        KEYS.put("R2", KeyEvent.KEYCODE_BUTTON_R2);
        KEYS.put("L3", KeyEvent.KEYCODE_BUTTON_THUMBL);
        KEYS.put("R3", KeyEvent.KEYCODE_BUTTON_THUMBR);
        KEYS.put("MENU", KeyEvent.KEYCODE_MENU);
        KEYS.put("UP", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        AXES.put("LX", MotionEvent.AXIS_X);
        AXES.put("LY", MotionEvent.AXIS_Y);
        AXES.put("RX", MotionEvent.AXIS_Z);
        AXES.put("RY", MotionEvent.AXIS_RZ);
        AXES.put("L2", MotionEvent.AXIS_LTRIGGER);
        AXES.put("R2", MotionEvent.AXIS_RTRIGGER);
    }

    private final PrintStream out;
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGetString")) {
                    return (Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "console";
                }
                return method.getReturnType() == int.class ? 0 : null;
            });
    private final Map<Integer, Map<Integer, Float>> sticks = new HashMap<Integer, Map<Integer, Float>>();
    private ActivityController<MainActivity> controller;
    private AndroidGraphics graphics;
    private Object shownScreen;

    public Console(PrintStream out) {
        this.out = out;
        ShadowLog.stream = out;
    }

    /** Starts the game as the console does when it is launched. */
    public void start() {
        // The console's audio device plays every music file as a clip of ten minutes. (Each time a
        // looping clip ends, ShadowMediaPlayer schedules its next playback event twice, so a short
        // looping clip doubles the main looper's queue every loop.)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        graphics = (AndroidGraphics) controller.get().getGraphics();
        // The surface view's own GL thread never gets a surface here; this runner is the GL thread,
        // so that one is ended before it can run a queued frame of its own.
        try {
            Object viewThread = getField(GLSurfaceView.class, graphics.getView(), "mGLThread");
            Method exit = viewThread.getClass().getDeclaredMethod("requestExitAndWait");
            exit.setAccessible(true);
            exit.invoke(viewThread);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
        frame();
    }

    /** Ends the activity and launches it again; the console's game data stays. */
    public void restart() {
        controller.get().finish();
        onGlThread(() -> controller.pause());
        controller.stop().destroy();
        shownScreen = null;
        start();
    }

    public void pause() {
        onGlThread(() -> controller.pause());
        controller.stop();
    }

    public void resume() {
        controller.restart().resume();
        frame();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public Glove glove() {
        return (Glove) controller.get().getApplicationListener();
    }

    /** One frame: the game renders, then the main thread handles what was posted to it. */
    public void frame() {
        long start = System.nanoTime();
        graphics.onDrawFrame(gl);
        Object screen = glove().getScreen();
        if (screen != shownScreen) {
            shownScreen = screen;
            out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
        long spare = FRAME_NANOS - (System.nanoTime() - start);
        if (spare > 0) {
            try {
                Thread.sleep(spare / 1_000_000L, (int) (spare % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start));
    }

    /** Frames for the given seconds of real time. */
    public void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            frame();
        } while (System.nanoTime() < end);
    }

    public void down(String key, int device) {
        key(KeyEvent.ACTION_DOWN, key, device);
    }

    public void up(String key, int device) {
        key(KeyEvent.ACTION_UP, key, device);
    }

    /** A press and release, a few frames apart, as a thumb makes it. */
    public void press(String key, int device) {
        down(key, device);
        waitSeconds(0.1);
        up(key, device);
        waitSeconds(0.1);
    }

    private void key(int action, String key, int device) {
        Integer code = KEYS.get(key.toUpperCase());
        if (code == null) {
            throw new IllegalArgumentException("No such button: " + key);
        }
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, device, 0, 0,
                InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD));
        frame();
    }

    /** Moves one joystick axis of a controller; the event carries all its axes, as a real one does. */
    public void stick(String axisName, float value, int device) {
        Integer axis = AXES.get(axisName.toUpperCase());
        if (axis == null) {
            throw new IllegalArgumentException("No such axis: " + axisName);
        }
        Map<Integer, Float> axes = sticks.computeIfAbsent(device, d -> new HashMap<Integer, Float>());
        axes.put(axis, value);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (Map.Entry<Integer, Float> entry : axes.entrySet()) {
            coords.setAxisValue(entry.getKey(), entry.getValue());
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
        controller.get().dispatchGenericMotionEvent(event);
        event.recycle();
        frame();
    }

    /** A controller pairs with the console: the input manager tells its device listeners. */
    public void connect(int device) {
        InputDevice inputDevice = ShadowInputDevice.makeInputDeviceNamed("OUYA Game Controller");
        setField(InputDevice.class, inputDevice, "mId", device);
        InputManager inputManager = controller.get().getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(inputDevice);
        tellDeviceListeners(1, device);
    }

    public void disconnect(int device) {
        InputManager inputManager = controller.get().getSystemService(InputManager.class);
        shadowOf(inputManager).removeInputDevice(device);
        tellDeviceListeners(2, device);
    }

    private void tellDeviceListeners(int message, int device) {
        try {
            Class<?> global = Class.forName("android.hardware.input.InputManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Method send = global.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", int.class, int.class);
            send.setAccessible(true);
            send.invoke(instance, message, device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        frame();
    }

    /** The texts the current screen shows: the visible labels and buttons of its stage. */
    public List<String> look() {
        List<String> texts = new ArrayList<String>();
        Object screen = glove().getScreen();
        if (screen instanceof AbstractScreen) {
            Stage stage = (Stage) getField(AbstractScreen.class, screen, "stage");
            collectTexts(stage.getRoot(), texts);
        }
        return texts;
    }

    private static void collectTexts(Actor actor, List<String> texts) {
        if (!actor.isVisible()) {
            return;
        }
        if (actor instanceof Label) {
            String text = ((Label) actor).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                collectTexts(child, texts);
            }
        }
    }

    public static Object getField(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a lifecycle call that waits for the GL thread (pause, destroy): the GL thread's part is
     * to draw the frame that delivers it, which this does once the backend asks for it. The backend
     * releases the call before that frame has run the game's pause or dispose, so the frame is
     * waited for, not interrupted.
     */
    private void onGlThread(Runnable lifecycleCall) {
        AtomicBoolean done = new AtomicBoolean();
        Thread glThread = new Thread(() -> {
            while (!done.get()) {
                if (Boolean.TRUE.equals(getField(AndroidGraphics.class, graphics, "pause"))
                        || Boolean.TRUE.equals(getField(AndroidGraphics.class, graphics, "destroy"))) {
                    graphics.onDrawFrame(gl);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "console-gl");
        glThread.start();
        try {
            lifecycleCall.run();
        } finally {
            done.set(true);
            try {
                glThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs one script command; see the README for the commands. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        int device = 1;
        switch (words[0]) {
        case "wait":
            waitSeconds(Double.parseDouble(words[1]));
            break;
        case "press":
        case "down":
        case "up":
            device = words.length > 2 ? Integer.parseInt(words[2]) : 1;
            if (words[0].equals("press")) {
                press(words[1], device);
            } else if (words[0].equals("down")) {
                down(words[1], device);
            } else {
                up(words[1], device);
            }
            break;
        case "stick":
            stick(words[1], Float.parseFloat(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            break;
        case "connect":
            connect(Integer.parseInt(words[1]));
            break;
        case "disconnect":
            disconnect(Integer.parseInt(words[1]));
            break;
        case "pause":
            pause();
            break;
        case "resume":
            resume();
            break;
        case "restart":
            restart();
            break;
        case "look":
            out.println("look: " + String.join(" | ", look()));
            break;
        default:
            throw new IllegalArgumentException("Unknown command: " + line);
        }
    }

    /** Starts the game and runs each line of the script; blank lines and # comments are skipped. */
    public void run(BufferedReader script) throws IOException {
        start();
        String line;
        while ((line = script.readLine()) != null) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.println("> " + line.trim());
                command(line);
            }
        }
    }

    /** The start: runs the script named by the first argument ("-" for standard input). */
    public static void main(String[] args) {
        System.setProperty("console.script", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Android host for one run of the console. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws IOException {
            String name = System.getProperty("console.script");
            try (BufferedReader script = new BufferedReader(name.equals("-")
                    ? new InputStreamReader(System.in) : new FileReader(name))) {
                new Console(System.out).run(script);
            }
        }
    }
}
