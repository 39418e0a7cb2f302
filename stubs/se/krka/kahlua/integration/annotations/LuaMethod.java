// Stand-in for the Kahlua Lua VM's se.krka.kahlua.integration.annotations.LuaMethod: marks a Java
// method exposed to Lua under a name, as a global function when global is true.
package se.krka.kahlua.integration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaMethod {
    String name() default "";

    boolean global() default false;
}
