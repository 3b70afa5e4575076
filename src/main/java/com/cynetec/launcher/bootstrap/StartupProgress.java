/*
 * Tracks and prints the progress of asset preparation, shared between worker threads and the
 * periodic reporter. Callers record cached files with cached(), or call start() for a Transfer,
 * advance it per chunk, mark it complete and close it. Only transfers closed after complete()
 * count as downloaded or unpacked. snapshot() gathers the counters and active transfers into a
 * Snapshot, which report() and finish() print through log().
 */
package com.cynetec.launcher.bootstrap;

import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

final class StartupProgress {
  private final int total;
  private final long started = System.nanoTime();
  /**
   * Finished-file counters per outcome; their sum is compared with total to decide when periodic
   * reports stop.
   */
  private final AtomicInteger cached = new AtomicInteger();
  private final AtomicInteger downloaded = new AtomicInteger();
  private final AtomicInteger unpacked = new AtomicInteger();
  /**
   * Byte totals grow with every chunk, so they also include bytes of transfers that never
   * complete.
   */
  private final LongAdder downloadedBytes = new LongAdder();
  private final LongAdder unpackedBytes = new LongAdder();
  /**
   * In-flight transfers keyed by asset path; a later start for the same path replaces the earlier
   * entry.
   */
  private final ConcurrentHashMap<String, Transfer> active = new ConcurrentHashMap<>();

  StartupProgress(int total) {
    this.total = total;
  }

  void cached() {
    cached.incrementAndGet();
  }

  Transfer start(LauncherManifest.Asset asset) {
    var transfer = new Transfer(asset);
    active.put(asset.path(), transfer);
    return transfer;
  }

  Snapshot snapshot() {
    var transfers = active.values().stream().toList();
    // Transfers without a resource are downloads, and the rest unpack packaged files.
    var downloads =
      (int) transfers.stream().filter(transfer -> transfer.asset.resource() == null).count();
    return new Snapshot(
      total,
      cached.get(),
      downloaded.get(),
      unpacked.get(),
      downloadedBytes.sum(),
      unpackedBytes.sum(),
      downloads,
      transfers.size() - downloads);
  }

  void report() {
    var status = snapshot();
    // Once every file is ready nothing is printed, and finish gives the summary instead.
    if (status.ready() == total) {
      return;
    }

    log(
      "Runtime files: "
        + status.ready()
        + "/"
        + total
        + " ready ("
        + status.cached()
        + " cached, "
        + status.downloaded()
        + " downloaded, "
        + status.unpacked()
        + " unpacked); active downloads: "
        + status.activeDownloads()
        + ", extractions: "
        + status.activeUnpacks());
    // Only the two largest active files by declared size are shown, which keeps each report short.
    active.values().stream()
      .sorted(Comparator.comparingLong((Transfer transfer) -> transfer.asset.size()).reversed())
      .limit(2)
      .forEach(
        transfer -> {
          var bytes = transfer.bytes.get();
          // For example, 512 KiB read of a 2 MiB asset gives 25. Zero-size assets show 100, which
          // avoids dividing by zero, and the cap holds overruns at 100.
          var percent =
            transfer.asset.size() == 0 ? 100 : Math.min(100, bytes * 100 / transfer.asset.size());
          log(
            (transfer.asset.resource() == null ? "Downloading " : "Unpacking ")
              + transfer.asset.name()
              + ": "
              + size(bytes)
              + " / "
              + size(transfer.asset.size())
              + " ("
              + percent
              + "%)");
        });
  }

  void finish() {
    var status = snapshot();
    // Elapsed time since construction; for example, 3,240,000,000 ns prints 3.2.
    var seconds =
      String.format(Locale.ROOT, "%.1f", (System.nanoTime() - started) / 1_000_000_000.0);
    log(
      "Runtime ready in "
        + seconds
        + " s: "
        + status.cached()
        + " cached, "
        + status.downloaded()
        + " downloaded ("
        + size(status.downloadedBytes())
        + "), "
        + status.unpacked()
        + " unpacked ("
        + size(status.unpackedBytes())
        + ")");
  }

  static void log(String message) {
    IO.println("[bootstrap] " + message);
  }

  static String size(long bytes) {
    // For example, 1023 gives 1023 B, 1536 gives 1.5 KiB and 3,145,728 gives 3.0 MiB.
    if (bytes < 1024) {
      return bytes + " B";
    }
    if (bytes < 1024 * 1024) {
      return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
    }
    return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0);
  }

  record Snapshot(
    int total,
    int cached,
    int downloaded,
    int unpacked,
    long downloadedBytes,
    long unpackedBytes,
    int activeDownloads,
    int activeUnpacks) {
    /**
     * In-flight transfers are excluded; a file counts only after its outcome is recorded.
     */
    int ready() {
      return cached + downloaded + unpacked;
    }
  }

  /**
   * As an inner class it updates the owning tracker's counters, and as an AutoCloseable it can be
   * closed in try-with-resources.
   */
  final class Transfer implements AutoCloseable {
    private final LauncherManifest.Asset asset;
    private final AtomicLong bytes = new AtomicLong();
    private boolean complete;

    private Transfer(LauncherManifest.Asset asset) {
      this.asset = asset;
    }

    void advance(int count) {
      // Each chunk counts toward this file's progress and toward the shared download or unpack
      // byte total.
      bytes.addAndGet(count);
      (asset.resource() == null ? downloadedBytes : unpackedBytes).add(count);
    }

    void complete() {
      complete = true;
    }

    @Override
    public void close() {
      // remove(path, this) drops the entry only if it still maps to this transfer. The outcome
      // counter rises only if complete() ran first, so a transfer closed after a failure adds no
      // file count.
      if (active.remove(asset.path(), this) && complete) {
        (asset.resource() == null ? downloaded : unpacked).incrementAndGet();
      }
    }
  }
}
