/*
 * Shared base for micro actions that holds the accessibility service; subclass constructors assign
 * it.
 */
package ch.ethz.disco.androidbenchmark.replay.microactions;

import android.accessibilityservice.AccessibilityService;

public abstract class AbstractMicroAction implements IMicroAction{

	public static final int GET_VIEW_ELEMENT_MICRO_ACTION_ID = 1234;
	
	AccessibilityService parentService;
	private int microActionType;
	
}
