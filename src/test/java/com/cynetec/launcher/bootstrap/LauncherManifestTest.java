/*
 * Checks three things: LauncherManifest parsing, the validation in its record constructors, and
 * how system properties map to a platform name. The asset helper fixes the name as "a" and the
 * last component as null. It varies only the path, kind, hash, size, URL and resource.
 */
package com.cynetec.launcher.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LauncherManifestTest {
  private static final String SHA = "a".repeat(64);
  private static final String URL = "https://libraries.minecraft.net/a.jar";

  @Test
  void readsManifestJson() throws IOException {
    // The digest is spliced into the text block through formatted, and the platform field shows
    // how a platform-specific asset parses.
    var json = """
      {"formatVersion": 1, "minecraftVersion": "1.21.4", "assetIndex": "19", "assets": [
        {"name": "lib", "path": "libraries/lib.jar", "kind": "library", "size": 3, "sha256": "%s",
         "resource": "META-INF/assets/lib.jar", "platform": "linux-x86_64"}]}
      """.formatted(SHA);
    var manifest = LauncherManifest.read(new ByteArrayInputStream(json.getBytes()));
    assertEquals("1.21.4", manifest.minecraftVersion());
    assertEquals("19", manifest.assetIndex());
    var asset = manifest.assets().getFirst();
    assertEquals("META-INF/assets/lib.jar", asset.resource());
    assertEquals(3, asset.size());
    assertTrue(asset.appliesTo("linux-x86_64"));
    assertFalse(asset.appliesTo("windows-arm64"));
    // An asset whose platform is null applies to every platform.
    assertTrue(asset("libraries/any.jar", "library", SHA, 0, URL, null).appliesTo("macos-arm64"));

    // A null stream is reported as an IOException.
    assertThrows(IOException.class, () -> LauncherManifest.read(null));
  }

  @Test
  void refusesBadManifestsAndAssets() {
    var good = asset("libraries/a.jar", "library", SHA, 1, URL, null);
    // Only format version 1 is accepted, and the list may not hold the same asset twice.
    refused(() -> new LauncherManifest(2, "1.21.4", "19", List.of(good)));
    refused(() -> new LauncherManifest(1, "1.21.4", "19", List.of(good, good)));
    // Paths must be relative and use forward slashes. They may have no . or .. segments and must
    // sit inside a folder, so a bare file name is refused.
    for (var path : List.of("/libraries/a.jar", "libraries\\a.jar", "libraries/./a.jar",
      "libraries/../a.jar", "../libraries/a.jar", "a.jar")) {
      refused(() -> asset(path, "library", SHA, 1, URL, null));
    }
    // A resource must lie under META-INF/assets and may not climb out with .. segments.
    refused(() -> asset("libraries/a.jar", "library", SHA, 1, null, "assets/a.jar"));
    refused(() -> asset("libraries/a.jar", "library", SHA, 1, null, "META-INF/assets/../a.jar"));
    // The kind, a lowercase hex digest and a non-negative size are all checked as well.
    refused(() -> asset("libraries/a.jar", "plugin", SHA, 1, URL, null));
    refused(() -> asset("libraries/a.jar", "library", SHA.toUpperCase(), 1, URL, null));
    refused(() -> asset("libraries/a.jar", "library", SHA, -1, URL, null));
    // An asset needs exactly one source, a URL or a packed resource: not both, and not neither.
    refused(() -> asset("libraries/a.jar", "library", SHA, 1, URL, "META-INF/assets/a.jar"));
    refused(() -> asset("libraries/a.jar", "library", SHA, 1, null, null));
  }

  @Test
  void namesSupportedPlatformsAndRefusesOthers() {
    // The host's real values are saved here and put back in finally, so later tests still see the
    // true platform.
    var os = System.getProperty("os.name");
    var arch = System.getProperty("os.arch");
    try {
      System.setProperty("os.name", "Mac OS X");
      System.setProperty("os.arch", "aarch64");
      assertEquals("macos-arm64", LauncherManifest.platform());
      System.setProperty("os.name", "Windows 11");
      System.setProperty("os.arch", "amd64");
      assertEquals("windows-x86_64", LauncherManifest.platform());
      // Either an unsupported architecture or an unsupported operating system raises
      // IllegalStateException.
      System.setProperty("os.arch", "riscv64");
      assertThrows(IllegalStateException.class, LauncherManifest::platform);
      System.setProperty("os.name", "FreeBSD");
      System.setProperty("os.arch", "amd64");
      assertThrows(IllegalStateException.class, LauncherManifest::platform);
    } finally {
      System.setProperty("os.name", os);
      System.setProperty("os.arch", arch);
    }
  }

  private static void refused(Executable construction) {
    assertThrows(IllegalArgumentException.class, construction);
  }

  private static LauncherManifest.Asset asset(
    String path, String kind, String sha256, long size, String url, String resource) {
    return new LauncherManifest.Asset("a", path, kind, size, sha256, url, resource, null);
  }
}
