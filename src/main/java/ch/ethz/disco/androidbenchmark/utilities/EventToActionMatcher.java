package ch.ethz.disco.androidbenchmark.utilities;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityEvent;

import java.util.ArrayList;

/**
 * Derives open-app and close-app actions from buffered accessibility events. appState,
 * currentClass and currentPackage keep the same transition from being reported twice.
 */
public class EventToActionMatcher {

    public final static String TAG = "EventToActionM";

    private static final int WAIT_FOR_STABILIZATION_MS = 1000;

    public static final int APP_STATE_UNDEF = -1;
    public static final int APP_STATE_CLOSED = 0;
    public static final int APP_STATE_OPEN = 1;

    private int appState = APP_STATE_UNDEF;
    private int alertDialogState = 0;

    private String currentPackage = "";
    private String currentClass = "";

    private ArrayList<CustomAccessibilityEvent> eventBuffer;
    private ArrayList<CustomAccessibilityEvent> windowStateChangedEventBuffer;
    private ArrayList<CustomAccessibilityEvent> windowContentChangedEventBuffer;
    private ArrayList<CustomAccessibilityEvent> viewClickedEventBuffer;

    public EventToActionMatcher() {
        clearAllEventBuffers();
    }

    /**
     * Returns at most one open action, and only when a window-state event is buffered and the app
     * is not already marked open.
     */
    public ArrayList<CustomAccessibilityAction> checkForOpenApplicationAction() {
        ArrayList<CustomAccessibilityAction> generatedActions = new ArrayList<>();

        //first, check whether there is at least a window state changed event. If not, return
        int windowStateChangSize = windowStateChangedEventBuffer.size();
        int viewClickedSize = viewClickedEventBuffer.size();
        int contentChangedSize = windowContentChangedEventBuffer.size();
        int normalEventSize = eventBuffer.size();

        if(windowStateChangSize != 0 && (appState != APP_STATE_OPEN)) { //so, here there is a potential analysis
            //get the latest window state changed event (i.e. the start of the application)
            CustomAccessibilityEvent lastWindowStateEv = windowStateChangedEventBuffer.get(windowStateChangSize - 1);
            //check if the last registered 'normal' event was done by a different app than the current one
            CustomAccessibilityEvent lastEvent = eventBuffer.get(normalEventSize - 1);

            // Fires only if the latest event comes from a class or package other than the one
            // recorded at the last open or close.
            if(lastEvent.getClassName().compareTo(currentClass) != 0
                    || lastEvent.getPackageName().compareTo(currentPackage) != 0) {
                if(lastWindowStateEv.getClassName().toLowerCase().contains("alertdialog")) { //this is a patch for the autocomplete dialogs
                    //do nothing, it's ok
                } else {
                    //set the action microactions to goto home
                    ArrayList<Integer> microActions = new ArrayList<>();
                    microActions.add(3);
                    CustomAccessibilityAction openAppAction = new CustomAccessibilityAction(
                            16, false, microActions);
                    //set the package and class names of the app, this is also important to check when closing the app
                    openAppAction.setPackageName(lastWindowStateEv.getPackageName());
                    openAppAction.setClassName(lastWindowStateEv.getClassName());
                    openAppAction.setNameOfNodeToActOn(lastWindowStateEv.getText());
                    generatedActions.add(openAppAction);

                    //update internal states
                    appState = APP_STATE_OPEN;
                    // Records the latest event's class and package, not those of the window-state
                    // event. Both check methods compare against these.
                    currentClass = lastEvent.getClassName();
                    currentPackage = lastEvent.getPackageName();

                    Log.v(TAG, "OPEN APPLICATION ACTION DETECTED");

                }
            }
        }
        return generatedActions;
    }

    public ArrayList<CustomAccessibilityAction> checkForCloseApplicationAction() {
        ArrayList<CustomAccessibilityAction> generatedActions = new ArrayList<>();

        //first, check whether there is at least a window state changed event. If not, return
        int windowStateChangSize = windowStateChangedEventBuffer.size();
        int normalEventSize = eventBuffer.size();

        if(windowStateChangSize != 0) { //so, here there is a potential analysis
            //get the latest window state changed event
            CustomAccessibilityEvent lastWindowStateEv = windowStateChangedEventBuffer.get(windowStateChangSize - 1);
            CustomAccessibilityEvent lastEvent = eventBuffer.get(normalEventSize - 1);
            boolean closeApp = false;

            // A close needs a launcher window whose text contains "home" while the app is marked
            // open.
            if(lastWindowStateEv.getClassName().toLowerCase().contains("launcher")
                    && lastWindowStateEv.getText().toLowerCase().contains("home") && appState == APP_STATE_OPEN) {
                closeApp = true;
            }
            //check whether the last event relates to a different app
            if(lastEvent.getClassName().compareTo(currentClass) == 0 || lastEvent.getPackageName().compareTo(currentPackage) == 0) {
                closeApp = false;
            }

            if(closeApp) {
                //create a close app action. close app actions do not have any microactions
                CustomAccessibilityAction closeAppAction = new CustomAccessibilityAction(AccessibilityService.GLOBAL_ACTION_HOME, true, null);
                generatedActions.add(closeAppAction);

                //update internal state
                appState = APP_STATE_CLOSED;
                currentClass = lastEvent.getClassName();
                currentPackage = lastEvent.getPackageName();

                Log.v(TAG, "CLOSE APPLICATION ACTION DETECTED");
            }
        }

        return generatedActions;
    }

    /**
     * Every event goes to eventBuffer. Window-state, content-changed and click events also go to
     * their own buffer.
     */
    public void addEvent(int eventType, CustomAccessibilityEvent ev) {
        switch(eventType) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                windowStateChangedEventBuffer.add(ev);
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                windowContentChangedEventBuffer.add(ev);
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                viewClickedEventBuffer.add(ev);
                break;
            default:
                break;
        }
        eventBuffer.add(ev);
    }

    public void setAppState(int appState) {
        this.appState = appState;
    }

    /**
     * Also creates the buffers from the constructor. appState and the recorded class and package
     * are left unchanged.
     */
    public void clearAllEventBuffers() {
        eventBuffer = new ArrayList<>();
        windowStateChangedEventBuffer = new ArrayList<>();
        windowContentChangedEventBuffer = new ArrayList<>();
        viewClickedEventBuffer = new ArrayList<>();
    }

}
