/*
 * Describes the pinned runtime as a manifest, read from UTF-8 JSON with Gson, holding a format
 * version, a Minecraft version, an asset index name and a list of assets. The manifest constructor
 * copies the asset list and rejects duplicate paths, while each Asset checks its own fields and
 * path shape when built. platform() names the running OS and CPU, so callers can keep only the
 * assets whose appliesTo accepts that name.
 */
package com.cynetec.launcher.bootstrap;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

record LauncherManifest(int formatVersion, String minecraftVersion, String assetIndex, List<Asset> assets) {
  LauncherManifest(
    int formatVersion,
    String minecraftVersion,
    String assetIndex,
    List<Asset> assets
  ) {
    // Only format version 1 is accepted, and a null top-level field fails here rather than later
    // when the bootstrap reads it.
    if (formatVersion != 1 || minecraftVersion == null || assetIndex == null || assets == null) {
      throw new IllegalArgumentException("Invalid SoulFire asset manifest");
    }
    // The copy is unmodifiable and is what both the duplicate check and the stored field use; a
    // null element makes List.copyOf throw.
    assets = List.copyOf(assets);
    var paths = new HashSet<String>();
    for (var asset : assets) {
      // Paths must be unique; StartupProgress also keys its active transfers by asset path, so two
      // entries at libraries/a.jar are rejected here.
      if (!paths.add(asset.path())) {
        throw new IllegalArgumentException("Duplicate asset path: " + asset.path());
      }
    }
    this.formatVersion = formatVersion;
    this.minecraftVersion = minecraftVersion;
    this.assetIndex = assetIndex;
    this.assets = assets;
  }

  static LauncherManifest read(InputStream input) throws IOException {
    if (input == null) {
      throw new IOException(
        "Missing /META-INF/soulfire-assets.json; build the launcher assets first"
      );
    }
    try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
      return new Gson().fromJson(reader, LauncherManifest.class);
    }
  }

  static String platform() {
    // For example "Windows 11" maps to windows and "Mac OS X" to macos; any other OS name gives
    // null and fails below.
    var osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    var os =
      osName.contains("win")
        ? "windows"
        : osName.contains("mac")
          ? "macos"
          : osName.contains("linux") ? "linux" : null;
    var rawArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    // Both spellings of each architecture collapse to one name, so amd64 and x86_64 both yield
    // x86_64; any other architecture gives null.
    var arch =
      switch (rawArch) {
        case "amd64", "x86_64" -> "x86_64";
        case "aarch64", "arm64" -> "arm64";
        default -> null;
      };
    if (os == null || arch == null) {
      throw new IllegalStateException(
        "Unsupported SoulFire platform: " + osName + " / " + System.getProperty("os.arch")
      );
    }
    // For example Linux on amd64 yields linux-x86_64, the form that Asset.appliesTo compares
    // against.
    return os + "-" + arch;
  }

  record Asset(
    String name,
    String path,
    String kind,
    long size,
    String sha256,
    String url,
    String resource,
    String platform
  ) {
    private static final Set<String> KINDS = Set.of("library", "mod", "minecraft", "asset");

    Asset {
      // Exactly one source is required: the last test fails when url and resource are both null or
      // both set. The hash must be 64 lowercase hex characters.
      if (name == null
        || path == null
        || kind == null
        || !KINDS.contains(kind)
        || size < 0
        || sha256 == null
        || !sha256.matches("[0-9a-f]{64}")
        || (url == null) == (resource == null)) {
        throw new IllegalArgumentException("Invalid asset: " + name);
      }
      // The path must be relative, use forward slashes, have at least two segments and already be
      // normalised: libraries/a.jar passes, while a.jar or libs/./a.jar fail. normalize() keeps a
      // leading .., so ../x/a.jar needs the separate startsWith check.
      var relative = Path.of(path);
      if (relative.isAbsolute()
        || path.contains("\\")
        || !relative.normalize().equals(relative)
        || path.startsWith("../")
        || relative.getNameCount() < 2) {
        throw new IllegalArgumentException("Invalid asset path: " + path);
      }
      // Packaged resources must sit under META-INF/assets/ and contain no .. anywhere in the name.
      if (resource != null && (!resource.startsWith("META-INF/assets/") || resource.contains(".."))) {
        throw new IllegalArgumentException("Invalid asset resource: " + resource);
      }
    }

    boolean appliesTo(String currentPlatform) {
      // A null platform marks an asset shared by every platform; otherwise it must equal the
      // platform() string exactly.
      return platform == null || platform.equals(currentPlatform);
    }
  }
}
