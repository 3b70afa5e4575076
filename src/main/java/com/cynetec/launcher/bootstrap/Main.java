/*
 * Passes the empty path, which resolves against the working directory, and RuntimeStandIn to the
 * bootstrap.
 */
package com.cynetec.launcher.bootstrap;

import java.nio.file.Path;

/** The launcher jar's entry point: the working directory is the base directory. */
public final class Main {
  private Main() {
  }

  public static void main(String[] args) {
    SoulFireBootstrap.run(Path.of(""), "RuntimeStandIn", args);
  }
}
