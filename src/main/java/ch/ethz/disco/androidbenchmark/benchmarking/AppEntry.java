/*
 * Declares an empty public class with no fields or methods.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

public class AppEntry {
}
