// Console stand-in: the EGL entry point. The real one reaches the device's native EGL, which the
// JVM host has not got; this one answers an EGL10 with one 8-8-8-8 config, 16-bit depth and 8-bit
// stencil, so that libGDX's Android backend can set up its surface view.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };
    private static final EGLContext CONTEXT = new EGLContext() {
        @Override
        public GL getGL() {
            return null;
        }
    };
    private static final Map<Integer, Integer> ATTRIBUTES = new HashMap<Integer, Integer>();
    static {
        ATTRIBUTES.put(EGL10.EGL_RED_SIZE, 8);
        ATTRIBUTES.put(EGL10.EGL_GREEN_SIZE, 8);
        ATTRIBUTES.put(EGL10.EGL_BLUE_SIZE, 8);
        ATTRIBUTES.put(EGL10.EGL_ALPHA_SIZE, 8);
        ATTRIBUTES.put(EGL10.EGL_DEPTH_SIZE, 16);
        ATTRIBUTES.put(EGL10.EGL_STENCIL_SIZE, 8);
        ATTRIBUTES.put(EGL10.EGL_RENDERABLE_TYPE, 4);
    }

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                case "eglGetDisplay":
                    return DISPLAY;
                case "eglGetCurrentContext":
                    return CONTEXT;
                // The requested attributes are ignored and the one config always matches, unlike
                // real EGL, which returns only the configs that meet them.
                case "eglChooseConfig":
                    EGLConfig[] configs = (EGLConfig[]) args[2];
                    if (configs != null && configs.length > 0) {
                        configs[0] = CONFIG;
                    }
                    ((int[]) args[4])[0] = 1;
                    return true;
                case "eglGetConfigAttrib":
                    Integer value = ATTRIBUTES.get((Integer) args[2]);
                    if (args[1] != CONFIG || value == null) {
                        return false;
                    }
                    ((int[]) args[3])[0] = value;
                    return true;
                case "eglGetError":
                    return EGL10.EGL_SUCCESS;
                // Other calls do nothing and give true, 0 or null, where Android's EGL creates and
                // binds real surfaces and contexts.
                default:
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
