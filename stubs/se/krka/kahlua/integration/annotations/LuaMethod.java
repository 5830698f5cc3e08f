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
 * Marks a Java method scripts may call. By default it is a method of the object
 * (obj:name(args)) named as in Java; global = true makes it a global function instead, exposed by
 * LuaJavaClassExposer.exposeGlobalFunctions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaMethod
{
	/** The name in Lua; empty for the Java name. */
	String name() default "";

	/** True for a global function rather than a method of the object. */
	boolean global() default false;
}
