/*
 * One replay step; performMicroAction runs it and reports success.
 */
package ch.ethz.disco.androidbenchmark.replay.microactions;

public interface IMicroAction {
	
	public boolean performMicroAction();
}
