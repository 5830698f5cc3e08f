/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (the *ScriptWrapper classes). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.integration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose objects scripts use; LuaJavaClassExposer.exposeClass makes its @LuaMethod
 * methods callable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LuaClass
{
}
