package ch.ethz.disco.androidbenchmark.recrepinterface;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * The parts of an accessibility event that EventToActionMatcher compares, kept as strings ("" where
 * the event has none), so that the event itself can be recycled.
 */
public class CustomAccessibilityEvent {

    private String packageName;
    private String className;
    private String text;

    public CustomAccessibilityEvent(AccessibilityEvent event) {
        packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        className = event.getClassName() == null ? "" : event.getClassName().toString();
        text = TextUtils.join(" ", event.getText());
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getText() {
        return text;
    }
}
