/*
 * Checks AssetCache against an in-memory source that counts how often it is opened and always
 * returns the same bytes. One test takes a file from missing, to intact, to overwritten. The other
 * supplies a digest the bytes don't match and checks that nothing is left behind.
 */
package com.cynetec.launcher.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetCacheTest {
  private static final byte[] BYTES = "runtime library bytes".getBytes();

  @TempDir Path base;
  private final AtomicInteger opened = new AtomicInteger();
  private final StartupProgress progress = new StartupProgress(2);

  @Test
  void writesMissingFileThenCountsItAsCachedAndReplacesDamagedOne() throws Exception {
    var asset = asset(sha256(BYTES));
    var cache = new AssetCache(base, this::open, progress);

    var file = cache.materialize(asset);
    assertEquals(base.resolve("libraries/test.jar"), file);
    assertArrayEquals(BYTES, Files.readAllBytes(file));
    var status = progress.snapshot();
    assertEquals(1, status.downloaded());
    assertEquals(BYTES.length, status.downloadedBytes());

    cache.materialize(asset);
    // Still one open: the second call found size and hash matching and never touched the source.
    assertEquals(1, opened.get());
    assertEquals(1, progress.snapshot().cached());

    // "damaged" is 7 bytes against the 21 of BYTES, so the size check alone sends this call back
    // to the source.
    Files.write(file, "damaged".getBytes());
    cache.materialize(asset);
    assertEquals(2, opened.get());
    assertArrayEquals(BYTES, Files.readAllBytes(file));
    assertEquals(2, progress.snapshot().downloaded());
  }

  @Test
  void bytesThatDoNotMatchTheChecksumLeaveNoFile() throws Exception {
    // The size still matches, so the failure can only come from the digest comparison.
    var asset = asset("0".repeat(64));
    var cache = new AssetCache(base, this::open, progress);

    var failure = assertThrows(IOException.class, () -> cache.materialize(asset));
    assertTrue(failure.getMessage().contains("test-library"));
    // The temporary .part file would sit in this same folder, so an empty listing shows that
    // neither it nor the target remains.
    try (var left = Files.list(base.resolve("libraries"))) {
      assertEquals(0, left.count());
    }
    var status = progress.snapshot();
    // Nothing counts as ready and no download stays active, because the try-with-resources in
    // materialize closed the transfer without calling complete().
    assertEquals(0, status.ready());
    assertEquals(0, status.activeDownloads());
  }

  private ByteArrayInputStream open(LauncherManifest.Asset asset) {
    opened.incrementAndGet();
    return new ByteArrayInputStream(BYTES);
  }

  private static LauncherManifest.Asset asset(String sha256) {
    return new LauncherManifest.Asset(
      "test-library", "libraries/test.jar", "library", BYTES.length, sha256,
      "https://libraries.minecraft.net/test.jar", null, null);
  }

  static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }
}
