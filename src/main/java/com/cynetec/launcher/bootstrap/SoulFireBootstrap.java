/*
 * Prepares and starts the pinned runtime. run reads the bundled manifest, checks the Minecraft
 * version and sets native library directories. It then materialises every asset for this platform
 * through AssetCache, six at a time, while holding a cross-process file lock. Library files become
 * the class path of a new URLClassLoader, and the mod and Minecraft jars are passed on through
 * system properties. The runtime entry class is loaded from that loader and its runPostLib method
 * invoked reflectively. open supplies each asset's bytes, either from a packaged resource or from
 * an HTTPS download limited to a fixed host list.
 */
package com.cynetec.launcher.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class SoulFireBootstrap {
  /**
   * Exact host names an asset URL may use; Set.contains means subdomains of these are rejected
   * too.
   */
  private static final Set<String> DOWNLOAD_HOSTS =
    Set.of(
      "maven-central.storage-download.googleapis.com",
      "libraries.minecraft.net",
      "piston-data.mojang.com",
      "resources.download.minecraft.net",
      "launcher.mojang.com"
    );

  private SoulFireBootstrap() {
  }

  public static void run(Path basePath, String bootstrapClassName, String[] args) {
    try {
      // The absolute, normalised form keeps the base passed to the runtime and every derived path
      // independent of the working directory.
      var baseDirectory = basePath.toAbsolutePath().normalize();
      Files.createDirectories(baseDirectory);
      StartupProgress.log("Reading runtime manifest");

      var manifest =
        LauncherManifest.read(
          SoulFireBootstrap.class.getResourceAsStream("/META-INF/soulfire-assets.json")
        );
      // The property defaults to the manifest version, so this only fails when it is set to a
      // different one.
      var versionOverride =
        System.getProperty("sf.mcVersionOverride", manifest.minecraftVersion());
      if (!versionOverride.equals(manifest.minecraftVersion())) {
        throw new IllegalArgumentException(
          "This launcher contains fixed Minecraft " + manifest.minecraftVersion() + " assets"
        );
      }

      var platform = LauncherManifest.platform();
      // Set before the runtime loader exists, so the native-extraction properties are in place
      // before any runtime library can read them.
      configureNativeDirectories(baseDirectory, platform);

      var assets =
        manifest.assets().stream().filter(asset -> asset.appliesTo(platform)).toList();
      StartupProgress.log(
        "Checking "
          + assets.size()
          + " runtime files ("
          + StartupProgress.size(
            assets.stream().mapToLong(LauncherManifest.Asset::size).sum())
          + ") for "
          + platform
          + "; Minecraft "
          + manifest.minecraftVersion());
      var runtime = new ArrayList<Path>();
      var progress = new StartupProgress(assets.size());
      // Resources close in reverse order: the lock is released first, then its channel, then the
      // client. The lock file serialises cache access between processes sharing this base
      // directory, and acquireCacheLock blocks until the lock is free.
      try (var client =
             HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
           var lockChannel =
             FileChannel.open(
               baseDirectory.resolve(".asset-cache.lock"),
               StandardOpenOption.CREATE,
               StandardOpenOption.WRITE
             );
           var lock = acquireCacheLock(lockChannel)) {
        if (!lock.isValid()) {
          throw new IOException("Unable to lock the SoulFire asset cache");
        }

        // The cache takes open as its byte source, so each fetch passes the resource and host
        // checks there.
        var cache =
          new AssetCache(
            baseDirectory,
            asset -> open(client, asset),
            progress
          );
        // A daemon reporter thread cannot keep the JVM alive on its own.
        var reporterFactory =
          Thread.ofPlatform().name("SoulFire-startup-progress").daemon().factory();

        // Closing these executors at the end of the block waits for submitted tasks and stops the
        // reporter, which first fires after 2 s and then every 2 s.
        try (var executor = Executors.newFixedThreadPool(6);
             var reports = Executors.newSingleThreadScheduledExecutor(reporterFactory)) {
          reports.scheduleAtFixedRate(progress::report, 2, 2, TimeUnit.SECONDS);
          var downloads =
            assets.stream()
              .map(asset ->
                executor.submit(() -> new PreparedAsset(asset, cache.materialize(asset)))
              )
              .toList();
          try {
            // Futures are read in manifest order, so the class path keeps the manifest's library
            // order however downloads finish. Kind asset has no case, so its file is only
            // materialised. A later mod or minecraft entry overwrites the earlier property value.
            for (var download : downloads) {
              var prepared = download.get();
              var file = prepared.file();
              switch (prepared.asset().kind()) {
                case "library" -> runtime.add(file);
                case "mod" -> System.setProperty("sf.managedMod", file.toString());
                case "minecraft" -> System.setProperty("sf.minecraftJar", file.toString());
              }
            }
          } catch (ExecutionException | InterruptedException e) {
            // On the first failure every other task is cancelled with interruption, and an
            // ExecutionException is unwrapped to its real cause.
            downloads.forEach(pending -> pending.cancel(true));
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
            }
            throw new IOException(
              "Failed to prepare pinned runtime assets",
              e instanceof ExecutionException ? e.getCause() : e
            );
          }
        }
        // Runs after both executors have closed, so every task has ended and the totals are final.
        progress.finish();
      }
      StartupProgress.log("Starting runtime with " + runtime.size() + " libraries");

      System.setProperty("sf.assetIndex", manifest.assetIndex());
      System.setProperty(
        "sf.soundIndex",
        baseDirectory
          .resolve("assets/indexes/soulfire-sounds-" + manifest.minecraftVersion() + ".json")
          .toString()
      );
      // Mirrors the loader's URLs for code that reads java.class.path, joined with the platform
      // separator (: or ;).
      System.setProperty(
        "java.class.path",
        runtime.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator))
      );

      var urls = new ArrayList<URL>();
      for (var file : runtime) {
        urls.add(file.toUri().toURL());
      }
      // The parent is the platform loader, not the application loader, so the bootstrap's own
      // class path stays hidden and runtime classes resolve from these jars.
      var runtimeLoader =
        new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
      // The loader must stay open while the runtime runs, so it is closed only at JVM shutdown.
      Runtime.getRuntime()
        .addShutdownHook(
          new Thread(
            () -> {
              try {
                runtimeLoader.close();
              } catch (IOException closeFailure) {
                closeFailure.printStackTrace(System.err);
              }
            },
            "SoulFire-runtime-loader-close"
          )
        );
      // Libraries that load classes through the context loader then resolve them from the runtime
      // jars.
      Thread.currentThread().setContextClassLoader(runtimeLoader);
      var entrypoint =
        Class.forName(
          "com.cynetec.launcher.SoulFirePostLibLauncher", true, runtimeLoader);
      var launch =
        entrypoint.getMethod(
          "runPostLib", Path.class, String.class, String[].class);
      // runPostLib is static, hence the null receiver; it gets the normalised base directory.
      launch.invoke(null, baseDirectory, bootstrapClassName, args);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("SoulFire runtime failed", e.getCause());
    } catch (IOException | ReflectiveOperationException e) {
      throw new IllegalStateException("Failed to prepare SoulFire runtime", e);
    }
  }

  /**
   * Keeps each manifest entry with its materialised file, so results can be sorted by kind in
   * manifest order.
   */
  private record PreparedAsset(LauncherManifest.Asset asset, Path file) {}

  /**
   * Each property not already set gets a per-platform folder; for example, on linux-x86_64
   * jna.tmpdir becomes natives/jna/linux-x86_64 under the base directory. Values given on the
   * command line are kept.
   */
  private static void configureNativeDirectories(Path baseDirectory, String platform)
    throws IOException {
    var properties =
      Map.of(
        "org.lwjgl.system.SharedLibraryExtractPath", "lwjgl",
        "jna.tmpdir", "jna",
        "io.netty.native.workdir", "netty"
      );
    for (var entry : properties.entrySet()) {
      if (System.getProperty(entry.getKey()) != null) {
        continue;
      }

      var directory = baseDirectory.resolve("natives").resolve(entry.getValue()).resolve(platform);
      Files.createDirectories(directory);
      System.setProperty(entry.getKey(), directory.toString());
    }
  }

  private static FileLock acquireCacheLock(FileChannel channel) throws IOException {
    // tryLock returns null instead of waiting when another process holds the lock; the blocking
    // lock() runs only after logging why startup pauses.
    var lock = channel.tryLock();
    if (lock != null) {
      return lock;
    }

    StartupProgress.log("Waiting for another SoulFire process to release the runtime cache");
    return channel.lock();
  }

  /**
   * Returns a stream the caller must close. The manifest guarantees that exactly one of resource
   * or url is set.
   */
  static InputStream open(HttpClient client, LauncherManifest.Asset asset)
    throws IOException {
    if (asset.resource() != null) {
      var input = SoulFireBootstrap.class.getResourceAsStream("/" + asset.resource());
      if (input == null) {
        throw new IOException("Missing packaged asset: " + asset.resource());
      }
      return input;
    }

    var uri = URI.create(asset.url());
    // Only HTTPS URLs whose host exactly matches DOWNLOAD_HOSTS are fetched.
    if (!"https".equals(uri.getScheme()) || !DOWNLOAD_HOSTS.contains(uri.getHost())) {
      throw new IOException("Unsupported asset download URL: " + asset.url());
    }

    try {
      // The body is handed to the caller as a stream rather than buffered in memory.
      var response =
        client.send(
          HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(3)).build(),
          HttpResponse.BodyHandlers.ofInputStream()
        );
      if (response.statusCode() != 200) {
        // The body is closed before failing so the connection is released; the default client
        // follows no redirects, so a 3xx also fails here.
        response.body().close();
        throw new IOException("HTTP " + response.statusCode() + " downloading " + asset.name());
      }
      return response.body();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting to IOException, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Asset download interrupted: " + asset.name(), e);
    }
  }
}
