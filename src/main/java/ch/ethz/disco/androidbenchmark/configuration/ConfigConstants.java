package ch.ethz.disco.androidbenchmark.configuration;

/*
 * This class holds any constants which are used in the entire app.
 */
public class ConfigConstants {

    /**
     * Base for all server endpoints. It must end with a slash because paths are appended directly.
     * The system property "benchmark.server" points it elsewhere, e.g. at a server on this machine.
     */
    public static String SERVER_ADDR = System.getProperty("benchmark.server", "http://benchmark-server.example/androidbenchmark/");

}
