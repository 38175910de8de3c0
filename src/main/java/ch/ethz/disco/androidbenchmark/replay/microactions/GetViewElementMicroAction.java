/*
 * Finds a view node in the active window through the accessibility service and keeps the first
 * match for a later getViewElement call. performMicroAction fetches the window root and passes it
 * to findViewElement. That method searches node text for viewElementName, then packageName, then
 * className, and stops at the first search with any hit. The short constructor leaves both
 * fallback fields as empty strings.
 */
package ch.ethz.disco.androidbenchmark.replay.microactions;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public class GetViewElementMicroAction extends AbstractMicroAction{
	
	private static final String TAG = "getViewElementMicrAct";
	
	private String packageName = "";
	private String className = "";
	private String viewElementName = "";
	/**
	 * Set only when a search finds a match; a later failed search keeps the earlier node, so check
	 * the returned boolean first.
	 */
	private AccessibilityNodeInfo viewElement;

	public GetViewElementMicroAction(AccessibilityService parentService, String viewElementName) {
		this.parentService = parentService;
		this.viewElementName = viewElementName;
	}
	
	public GetViewElementMicroAction(AccessibilityService parentService, String packageName, String className, String viewElementName) {
		this.parentService = parentService;
		this.packageName = packageName;
		this.className = className;
		this.viewElementName = viewElementName;
	}

	@Override
	public boolean performMicroAction() {
		
		// Null when no window is active, which is reported as failure without touching
		// viewElement.
		AccessibilityNodeInfo root = parentService.getRootInActiveWindow();
		if(root == null)
			return false;
		
		return findViewElement(root);
	}
	
	private boolean findViewElement(AccessibilityNodeInfo root){
		
		boolean ret = false;
		if(root != null){
			// Text search matches nodes whose text contains the string; only the first hit is
			// kept.
			List<AccessibilityNodeInfo> elements = root.findAccessibilityNodeInfosByText(viewElementName);
			Log.v(TAG, "ELEMENTS SIZE: "+elements.size());
			if(elements.size() > 0){
				viewElement = elements.get(0);
				ret = true;
			}
			else{
				elements = root.findAccessibilityNodeInfosByText(packageName);
				Log.v(TAG, "ELEMENTS SIZE: "+elements.size());
				if(elements.size() > 0){
					viewElement = elements.get(0);
					ret = true;
				}
				else{
					elements = root.findAccessibilityNodeInfosByText(className);
					Log.v(TAG, "ELEMENTS SIZE: "+elements.size());
					if(elements.size() > 0){
						viewElement = elements.get(0);
						ret = true;
					}
				}
			}
		}
		
		return ret;
		
	}

	public AccessibilityNodeInfo getViewElement() {
		return viewElement;
	}

}
