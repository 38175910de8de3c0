/*
 * Holds the fixed English texts for the welcome, help and benchmark dialogs as public static
 * strings. Variants ending in "_L" add a request to enable the 'App usage access' setting; the
 * others leave it out. Nothing here is localized or computed, so any wording change must be made
 * in these literals.
 */
package ch.ethz.disco.androidbenchmark.configuration;

public class MessageStrings {

    /*
     * Welcome Dialog message
     */
    public static String WELCOME_MESSAGE_L = "Measure your phones real-world performance with DiscoMark! " +
            "\n\nYou can help us collect more useful data by enabling the 'App usage access' setting " +
            "for DiscoMark. Thanks a lot!";

    /*
     * Help dialog messages
     */
    public static String HELP_MESSAGE_HOME_L = "Discomark allows you to choose which apps are used to benchmark " +
            "your device.\n\n" + "Depending on the number of apps you select for benchmarking, the process " +
            "may take several minutes.\n\n" + "Go to the settings for more detailed control over your benchmark." +
            "\n\n" + "We suggest to select 10-15 apps when you first try out DiscoMark \n\n" + "You can help us " +
            "collect more useful data by enabling the 'App usage access' setting for DiscoMark. Thanks a lot!";

    /**
     * Short welcome without the usage-access request that WELCOME_MESSAGE_L carries.
     */
    public static String WELCOME_MESSAGE = "Measure your phones real-world performance with DiscoMark!";

    /*
     * Help dialog messages
     */
    public static String HELP_MESSAGE_HOME =  "Discomark allows you to choose which apps are used to benchmark " +
            "your device.\n\n" +"Depending on the number of apps you select for benchmarking, the process " +
            "may take several minutes.\n\n"+"Go to the settings for more detailed control over your benchmark." +
            "\n\n" + "We suggest to select 10-15 apps when you first try out DiscoMark";

    /**
     * The default of 5 runs is literal prose, not read from any setting, so it must be edited by
     * hand if that default changes.
     */
    public static String BENCHMARK_MESSAGE = "Choose your most used apps and press start \n\n" +
            "The benchmark process can take several minutes, depending on the number of apps you selected \n\n" +
            "Go to 'Settings' if you want to change the number of 'runs' (default is 5)\n\n" +
            "For starters we suggest you select 10-15 Apps";

    /**
     * Names a 'CSV' button only as text; the label must match the screen it describes.
     */
    public static String BENCHMARK_RESULTS_MESSAGE = "For all tested Apps the average launch time is displayed" +
            "\n\n" + "Click on the individual App results to compare your result to the data on our server " +
            "\n\n" + "Click on 'CSV' to export the detailed results as .csv file";

    /**
     * Tells the user the analysis covers only the most recent benchmark, compared against other
     * users' data.
     */
    public static String BENCHMARK_ANALYSIS_MESSAGE = "Based on the LAST benchmark you executed, we perform " +
            "an analysis of your phone's performance by comparing it to data from other users\n\n" +
            "The analysis will become better as we collect more data\n\n" +
            "We encourage you to perform multiple benchmarks under different circumstances and compare " +
            "the results. By doing that, you can figure out what it is exactly you can do to make your " +
            "phone faster";

    /**
     * The folder name is plain text; nothing in this class ties it to an actual path.
     */
    public static String BENCHMARK_RESULTS_CSV_EXPORT_MESSAGE = "Please enter a name for the CSV file " +
            "\nThe file will be saved to the folder /DiscoMarkExports";

    /**
     * Explains comparing one app's local launch time with other users' results.
     */
    public static String BENCHMARK_SINGLE_APP_RESULTS_MESSAGE = "For the tested App the average launch " +
            "time for this benchmark run is displayed\n\n" + "You can compare your local result "+
            "to that of other users";

}
