/*
 * Checks what StartupProgress prints while files are pending and once they are done, and how it
 * formats sizes in binary units. printed captures standard output, for these tests and for
 * SoulFireBootstrapTest.
 */
package com.cynetec.launcher.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StartupProgressTest {
  @Test
  void reportsPendingFilesWithTheTwoLargestTransfersThenNothingOnceReady() throws Throwable {
    // Four files in all: one cached, plus three transfers. Two have a URL and count as downloads,
    // and one has a resource and counts as an extraction.
    var progress = new StartupProgress(4);
    progress.cached();
    var small = progress.start(asset("small", 100, "https://libraries.minecraft.net/s.jar", null));
    var large = progress.start(asset("large", 4096, "https://libraries.minecraft.net/l.jar", null));
    var packed = progress.start(asset("packed", 1000, null, "META-INF/assets/p.jar"));
    large.advance(1024);
    packed.advance(300);

    // Only the two largest transfers get a line, so small (100 B) is left out. 1024 of 4096 gives
    // 25%, and 300 of 1000 gives 30%.
    var lines = printed(progress::report).lines().toList();
    assertEquals(
      "[bootstrap] Runtime files: 1/4 ready (1 cached, 0 downloaded, 0 unpacked);"
        + " active downloads: 2, extractions: 1",
      lines.get(0));
    assertEquals("[bootstrap] Downloading large: 1.0 KiB / 4.0 KiB (25%)", lines.get(1));
    assertEquals("[bootstrap] Unpacking packed: 300 B / 1000 B (30%)", lines.get(2));
    assertEquals(3, lines.size());

    for (var transfer : new StartupProgress.Transfer[] {small, large, packed}) {
      transfer.complete();
      transfer.close();
    }
    // Once every file is ready, report prints nothing.
    assertEquals("", printed(progress::report));
    // Downloaded bytes sum what was advanced, not the asset sizes: 1024 for large plus 0 for small
    // gives 1.0 KiB.
    var summary = printed(progress::finish);
    assertTrue(
      summary.matches(
        "\\[bootstrap] Runtime ready in \\d+\\.\\d s: 1 cached, 2 downloaded \\(1\\.0 KiB\\),"
          + " 1 unpacked \\(300 B\\)\\R"),
      summary);
  }

  @Test
  void sizesInBinaryUnits() {
    assertEquals("1023 B", StartupProgress.size(1023));
    // 1536 / 1024 = 1.5, shown to one decimal; sizes below 1024 stay plain bytes.
    assertEquals("1.5 KiB", StartupProgress.size(1536));
    assertEquals("3.0 MiB", StartupProgress.size(3 * 1024 * 1024));
  }

  /** What the action prints to standard output. */
  static String printed(Executable action) throws Throwable {
    var original = System.out;
    var buffer = new ByteArrayOutputStream();
    // The capture uses an autoflushing UTF-8 stream, and the original stream is put back even if
    // the action throws.
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      action.execute();
    } finally {
      System.setOut(original);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }

  private static LauncherManifest.Asset asset(String name, long size, String url, String resource) {
    return new LauncherManifest.Asset(
      name, "libraries/" + name + ".jar", "library", size, "a".repeat(64), url, resource, null);
  }
}
