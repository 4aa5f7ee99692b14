/*
 * Stand-in for Tauri's Android plug-in annotation: marks a class that Invoke.parseArgs(Class) fills from a
 * command's JSON arguments through its setters (the host that loads Tauri plug-ins is not served).
 */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InvokeArg {}
