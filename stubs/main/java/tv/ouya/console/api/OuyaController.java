// Stand-in for the OUYA SDK's controller API (the console's controllers are a device, not
// rebuilt). Each new device gets the lowest free player number 0..3 and keeps it; the console has
// no button images here, so getButtonData answers null.
package tv.ouya.console.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class OuyaController {
    public static final int BUTTON_O = KeyEvent.KEYCODE_BUTTON_A;
    public static final int BUTTON_U = KeyEvent.KEYCODE_BUTTON_X;
    public static final int BUTTON_Y = KeyEvent.KEYCODE_BUTTON_Y;
    public static final int BUTTON_A = KeyEvent.KEYCODE_BUTTON_B;
    public static final int BUTTON_L1 = KeyEvent.KEYCODE_BUTTON_L1;
    public static final int BUTTON_L2 = KeyEvent.KEYCODE_BUTTON_L2;
    public static final int BUTTON_L3 = KeyEvent.KEYCODE_BUTTON_THUMBL;
    public static final int BUTTON_R1 = KeyEvent.KEYCODE_BUTTON_R1;
    public static final int BUTTON_R2 = KeyEvent.KEYCODE_BUTTON_R2;
    public static final int BUTTON_R3 = KeyEvent.KEYCODE_BUTTON_THUMBR;
    public static final int BUTTON_MENU = KeyEvent.KEYCODE_MENU;
    public static final int MAX_CONTROLLERS = 4;

    private static final Map<Integer, Integer> playerByDevice = new HashMap<Integer, Integer>();

    public static class ButtonData {
        public Drawable buttonDrawable;
    }

    public static void init(Context context) {
    }

    public static void showCursor(boolean visible) {
    }

    /** -1 once all four player numbers are given. */
    public static synchronized int getPlayerNumByDeviceId(int deviceId) {
        Integer player = playerByDevice.get(deviceId);
        if (player == null) {
            for (int free = 0; free < MAX_CONTROLLERS && player == null; free++) {
                if (!playerByDevice.containsValue(free)) {
                    player = free;
                }
            }
            if (player == null) {
                return -1;
            }
            playerByDevice.put(deviceId, player);
        }
        return player;
    }

    public static ButtonData getButtonData(int button) {
        return null;
    }
}
