package ch.ethz.disco.androidbenchmark.configuration;

/*
 * This class holds any constants which are used in the entire app.
 */
public class ConfigConstants {

    /**
     * Base for all server endpoints. It must end with a slash because paths are appended directly.
     */
    public static String SERVER_ADDR = "http://benchmark-server.example/androidbenchmark/";

}
