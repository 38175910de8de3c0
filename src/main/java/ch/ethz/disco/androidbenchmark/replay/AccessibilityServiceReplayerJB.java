/*
 * Subclass that adds no members and behaves like AccessibilityServiceReplayer.
 */
package ch.ethz.disco.androidbenchmark.replay;

public class AccessibilityServiceReplayerJB extends AccessibilityServiceReplayer {
}
