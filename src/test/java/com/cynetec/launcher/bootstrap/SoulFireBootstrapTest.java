package com.cynetec.launcher.bootstrap;

import static com.cynetec.launcher.bootstrap.StartupProgressTest.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the download-host stand-in, to which the build's surefire settings point. */
class SoulFireBootstrapTest {
  private static Process downloadHosts;

  @TempDir Path base;
  /**
   * Each test instance takes its own clone, and restore puts it back whole, dropping any property
   * the bootstrap set.
   */
  private final Properties properties = (Properties) System.getProperties().clone();
  private final ClassLoader loader = Thread.currentThread().getContextClassLoader();

  @BeforeAll
  static void startDownloadHosts() throws IOException {
    // The server runs as a single-file source program on the same JVM binary as the tests. It
    // receives the folder, and the tests' trust store path and password serve as its keystore and
    // password.
    downloadHosts =
      new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/DownloadHosts.java",
        "target/stubs/www",
        System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"))
        .redirectErrorStream(true)
        .start();
    // It prints its first line once it listens.
    var line = new BufferedReader(new InputStreamReader(downloadHosts.getInputStream())).readLine();
    assertTrue(line != null && line.startsWith("Serving"), line);
  }

  @AfterAll
  static void stopDownloadHosts() {
    downloadHosts.destroy();
  }

  @AfterEach
  void restore() {
    System.setProperties(properties);
    Thread.currentThread().setContextClassLoader(loader);
  }

  @Test
  void startsRuntimeFromPreparedFilesThenFindsThemCached() throws Throwable {
    // The run starts with jna.tmpdir unset, and the check below expects the natives under
    // natives/jna/<platform> in the base directory.
    System.clearProperty("jna.tmpdir");
    var first = printed(() -> SoulFireBootstrap.run(base, "RuntimeStandIn", new String[] {"--x", "y"}));
    // Two files come from the hosts and one is unpacked from the launcher, three in all; the
    // second run finds all three cached.
    assertTrue(first.contains("0 cached, 2 downloaded"), first);
    assertTrue(first.contains("1 unpacked"), first);
    assertTrue(first.contains("[runtime stand-in] arguments: --x y"), first);
    var client = base.resolve("versions/1.21.4/client.jar");
    assertTrue(Files.isRegularFile(client));
    assertTrue(first.contains("sf.minecraftJar=" + client), first);
    var postLib = base.resolve("libraries/launcher/post-lib-launcher.jar");
    assertTrue(Files.isRegularFile(postLib));
    // The runtime sees only the post-lib launcher jar on its class path, as RuntimeStandIn prints
    // it.
    assertTrue(first.contains("java.class.path=" + postLib), first);
    assertTrue(Files.isDirectory(base.resolve("natives/jna").resolve(LauncherManifest.platform())));

    var second = printed(() -> SoulFireBootstrap.run(base, "RuntimeStandIn", new String[0]));
    assertTrue(second.contains("3 cached, 0 downloaded"), second);
  }

  @Test
  void refusesAnotherMinecraftVersion() {
    // Any Minecraft version other than 1.21.4 is refused with IllegalArgumentException.
    System.setProperty("sf.mcVersionOverride", "1.20.1");
    assertThrows(
      IllegalArgumentException.class,
      () -> SoulFireBootstrap.run(base, "RuntimeStandIn", new String[0]));
  }

  @Test
  void downloadsOnlyOverHttpsFromListedHostsWithStatus200() {
    try (var client = HttpClient.newHttpClient()) {
      for (var url : new String[] {
        "http://libraries.minecraft.net/stand-in/runtime-stand-in.jar",
        "https://example.com/stand-in/runtime-stand-in.jar"}) {
        // Plain HTTP and an unlisted host are both refused, with the same message prefix.
        var refused = assertThrows(IOException.class, () -> SoulFireBootstrap.open(client, asset(url)));
        assertTrue(refused.getMessage().startsWith("Unsupported asset download URL"));
      }
      var missing =
        assertThrows(
          IOException.class,
          () -> SoulFireBootstrap.open(client, asset("https://libraries.minecraft.net/missing.jar")));
      // A listed host that answers 404 gives an IOException naming the status and the asset's
      // name.
      assertEquals("HTTP 404 downloading runtime", missing.getMessage());
    }
  }

  private static LauncherManifest.Asset asset(String url) {
    return new LauncherManifest.Asset(
      "runtime", "libraries/runtime.jar", "library", 1, "a".repeat(64), url, null, null);
  }
}
