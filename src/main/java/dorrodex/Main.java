package dorrodex;

/**
 * Entry point: logs the version and initialises the mod.
 */
public class Main {
    public static final String VERSION = "1.9.1";

    public static void main(String[] args) {
        Log.info("Project Viewpoint ADS " + VERSION + " loading");
        // Everything else is set up from VP.init().
        VP.init();
    }
}
