package ch.ethz.disco.androidbenchmark.recrepinterface;

import java.util.ArrayList;

/**
 * One action to replay: a global action ("global,<action>", e.g. "global,2" presses home) or an
 * action on an app ("local,<action>,<package>,<class>,<name>,<micro action>,..."; action 3
 * launches the app). A local line that names no micro actions, as ActivityStarterHelper writes a
 * launch, has its action as its one micro action.
 */
public class CustomAccessibilityAction {

    private boolean isGlobal;
    private int action;
    private String packageName = "";
    private String className = "";
    private String nameOfNodeToActOn = "";
    private ArrayList<Integer> microActions = new ArrayList<>();

    public CustomAccessibilityAction(String serialized) {
        String[] fields = serialized.split(",", -1);
        isGlobal = fields[0].compareTo("global") == 0;
        action = Integer.parseInt(fields[1]);
        if (!isGlobal) {
            packageName = fields[2];
            className = fields[3];
            nameOfNodeToActOn = fields[4];
            for (int i = 5; i < fields.length; i++) {
                if (fields[i].compareTo("") != 0) microActions.add(Integer.parseInt(fields[i]));
            }
            if (microActions.isEmpty()) microActions.add(action);
        }
    }

    public CustomAccessibilityAction(int action, boolean isGlobal, ArrayList<Integer> microActions) {
        this.action = action;
        this.isGlobal = isGlobal;
        if (microActions != null) this.microActions = microActions;
    }

    /**
     * The line that the string constructor reads back into this action.
     */
    public String serialize() {
        if (isGlobal) return "global," + action;
        StringBuilder sb = new StringBuilder("local," + action + "," + packageName + "," + className + "," + nameOfNodeToActOn);
        for (int mA : microActions) {
            sb.append(",").append(mA);
        }
        return sb.toString();
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public int getAction() {
        return action;
    }

    public ArrayList<Integer> getMicroActions() {
        return microActions;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getNameOfNodeToActOn() {
        return nameOfNodeToActOn;
    }

    public void setNameOfNodeToActOn(String nameOfNodeToActOn) {
        this.nameOfNodeToActOn = nameOfNodeToActOn;
    }
}
