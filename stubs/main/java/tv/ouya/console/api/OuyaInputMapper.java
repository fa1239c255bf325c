// Stand-in for the OUYA SDK's input mapper, which turns other makers' controllers into the OUYA
// layout. The console stand-in only has OUYA controllers, so no event needs mapping and all go to
// the activity's own dispatch.
package tv.ouya.console.api;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class OuyaInputMapper {
    public static void init(Activity activity) {
    }

    public static void shutdown(Activity activity) {
    }

    public static boolean shouldHandleInputEvent(KeyEvent event) {
        return false;
    }

    public static boolean shouldHandleInputEvent(MotionEvent event) {
        return false;
    }

    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        return event.dispatch(activity, null, activity);
    }

    public static boolean dispatchGenericMotionEvent(Activity activity, MotionEvent event) {
        return activity.onGenericMotionEvent(event);
    }
}
