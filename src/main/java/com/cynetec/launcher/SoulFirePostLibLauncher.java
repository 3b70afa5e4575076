/*
 * Starts a class's static main(String[]) by reflection, resolving the class in the thread's
 * context loader, which the caller must set before calling.
 */
package com.cynetec.launcher;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

/**
 * Runs inside the runtime class loader, which the bootstrap builds from the cached library files and
 * sets as the thread's context loader. It starts the runtime's main class with the user's arguments.
 */
public final class SoulFirePostLibLauncher {
  private SoulFirePostLibLauncher() {
  }

  public static void runPostLib(Path baseDirectory, String bootstrapClassName, String[] args)
    throws Throwable {
    var loader = Thread.currentThread().getContextClassLoader();
    var main = Class.forName(bootstrapClassName, true, loader).getMethod("main", String[].class);
    try {
      // Casting to Object makes the array the single argument instead of the varargs list, and the
      // receiver is null because main is static.
      main.invoke(null, (Object) args);
    } catch (InvocationTargetException e) {
      // The runtime's own exception is rethrown as is, so the bootstrap unwraps it only once.
      throw e.getCause();
    }
  }
}
