// Stand-in for ZombieBuddy's me.zed_0xff.zombie_buddy.Exposer: the annotation that exposes a class
// to Lua under a name (its @LuaMethod members become callable from Lua).
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Exposer {
    private Exposer() {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LuaClass {
        String name();
    }
}
