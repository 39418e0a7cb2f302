// Stand-in for the game's zombie.Lua.LuaManager: only the Lua cache folder, <cache>/Lua.
package zombie.Lua;

import java.io.File;

import zombie.ZomboidFileSystem;

public final class LuaManager {
    private LuaManager() {}

    public static String getLuaCacheDir() {
        return ZomboidFileSystem.instance.getCacheDir() + File.separator + "Lua";
    }
}
