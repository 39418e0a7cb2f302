// Stand-in for the game's zombie.ZomboidFileSystem: only the cache folder (the user's Zomboid
// folder, where Lua/ holds mod files such as ModOptions.ini and the optic calibrations).
package zombie;

import java.io.File;

public final class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();

    // The system property lets a run or a test point the cache somewhere else from the start.
    private volatile String cacheDir = System.getProperty("zomboid.cacheDir",
            System.getProperty("user.home") + File.separator + "Zomboid");

    private ZomboidFileSystem() {}

    public String getCacheDir() {
        return cacheDir;
    }

    /** Points the cache folder elsewhere (a test's temporary folder). */
    public void setCacheDir(String dir) {
        cacheDir = dir;
    }
}
