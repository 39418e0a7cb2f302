// Stand-in for ZombieBuddy's me.zed_0xff.zombie_buddy.Patch: the annotations that mark a class as a
// patch of a host method and its static methods as the hooks run on entry and exit. The loader
// itself is not here: the host example calls each hook as the patched method would.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The patched method: its class by full name and its method name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    String className();

    String methodName();

    /** Runs before the method body; with skipOn, a hook returning that value skips the body. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
        boolean skipOn() default false;
    }

    /** Runs after the method body. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
    }

    /** The patched method's argument at this index; readOnly false lets the hook replace it. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();

        boolean readOnly() default true;
    }

    /** The patched method's return value (exit hooks); readOnly false lets the hook replace it. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Return {
        boolean readOnly() default true;
    }

    /** The object the patched method runs on. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface This {
    }
}
