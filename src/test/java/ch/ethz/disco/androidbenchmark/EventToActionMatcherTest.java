/*
 * Checks, under Robolectric with the device shadows from TestDevice, how EventToActionMatcher
 * turns window-state events into recorded open and close actions, and how
 * GetViewElementMicroAction finds a view by its text. The windowShows helper builds one
 * window-state event with a package, a class and a text, and feeds it to a matcher. The recorded
 * open action is then handed to a connected replayer to show that it starts the app. The node
 * search test sets the replayer's active window root itself, so the search sees only that tree.
 */
package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityEvent;
import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.androidbenchmark.replay.microactions.GetViewElementMicroAction;
import ch.ethz.disco.androidbenchmark.utilities.EventToActionMatcher;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowConnectedService.class, TestDevice.ShadowSearchableNode.class})
public class EventToActionMatcherTest {

    // Feeds one TYPE_WINDOW_STATE_CHANGED event to the matcher under its own event type, as the
    // recorder would; the event's text becomes the action's node name.
    private static void windowShows(EventToActionMatcher matcher, String packageName, String className, String text) {
        AccessibilityEvent event = TestDevice.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, packageName);
        event.setClassName(className);
        event.getText().add(text);
        matcher.addEvent(event.getEventType(), new CustomAccessibilityEvent(event));
    }

    @Test
    public void anAppsWindowThenHomeGiveOpenAndCloseActionsAndTheOpenActionReplaysAsALaunch() {
        EventToActionMatcher matcher = new EventToActionMatcher();
        windowShows(matcher, "com.example.alpha", "com.example.alpha.MainActivity", "Alpha");
        ArrayList<CustomAccessibilityAction> open = matcher.checkForOpenApplicationAction();
        assertEquals(1, open.size());
        assertFalse(open.get(0).isGlobal());
        assertEquals("com.example.alpha", open.get(0).getPackageName());
        assertEquals("Alpha", open.get(0).getNameOfNodeToActOn());
        assertEquals(Arrays.asList(3), open.get(0).getMicroActions());
        // A second check finds nothing, so one window event yields the open action only once.
        assertEquals(0, matcher.checkForOpenApplicationAction().size());

        // Clears the buffers so the close check sees only the launcher's window.
        matcher.clearAllEventBuffers();
        windowShows(matcher, "com.android.launcher3", "com.android.launcher3.Launcher", "Home screen");
        ArrayList<CustomAccessibilityAction> close = matcher.checkForCloseApplicationAction();
        assertEquals(1, close.size());
        assertTrue(close.get(0).isGlobal());
        // Action 2 is the platform's home global action, the same one ReplayTest expects when the
        // replay goes home.
        assertEquals(2, close.get(0).getAction());

        TestDevice.installApp("com.example.alpha", "Alpha");
        TestDevice.mountStorage();
        AccessibilityServiceReplayer replayer = TestDevice.connectReplayer();
        // Plays the open action for one run with an empty benchmark name; idling then lets the
        // launch happen.
        replayer.playBack(null, open, 1, "");
        TestDevice.idle(0);
        assertEquals("com.example.alpha", shadowOf(replayer).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void anAlertDialogsWindowOpensNoApp() {
        EventToActionMatcher matcher = new EventToActionMatcher();
        // A dialog class in the app's own package still gives no open action, so the matcher looks
        // at the window class and not only at the package.
        windowShows(matcher, "com.example.alpha", "android.app.AlertDialog", "Allow?");
        assertEquals(0, matcher.checkForOpenApplicationAction().size());
    }

    @Test
    public void viewElementIsFoundByItsTextInTheActiveWindowOnly() {
        AccessibilityServiceReplayer replayer = TestDevice.connectReplayer();
        GetViewElementMicroAction signIn = new GetViewElementMicroAction(replayer, "com.example.alpha", "android.widget.Button", "sign in");
        // No active window root is set yet, so the search fails.
        assertFalse(signIn.performMicroAction());

        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText("Sign in");
        shadowOf(window).addChild(button);
        shadowOf(replayer).setRootInActiveWindow(window);
        // The searched text "sign in" matches the button's "Sign in", so the match ignores case.
        assertTrue(signIn.performMicroAction());
        assertEquals("Sign in", signIn.getViewElement().getText().toString());
        // A text absent from the tree is not found, even with the same package and class.
        assertFalse(new GetViewElementMicroAction(replayer, "com.example.alpha", "android.widget.Button", "Register").performMicroAction());
    }
}
