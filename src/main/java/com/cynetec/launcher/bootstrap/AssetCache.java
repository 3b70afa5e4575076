/*
 * Makes sure an asset's file exists under the base directory with exactly the size and SHA-256 the
 * manifest lists. materialize first checks any file already at the target and reports it as
 * cached. Otherwise it streams the bytes from the Source into a temporary file in the same folder,
 * hashing them as they are written. Only a copy that matches is moved over the target.
 * StartupProgress hears about each hit and each transfer.
 */
package com.cynetec.launcher.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Keeps the runtime files under the base directory. A file is trusted only when its size and SHA-256
 * match the manifest; otherwise it is copied again from its source.
 */
final class AssetCache {
  private final Path baseDirectory;
  private final Source source;
  private final StartupProgress progress;

  AssetCache(Path baseDirectory, Source source, StartupProgress progress) {
    this.baseDirectory = baseDirectory;
    this.source = source;
    this.progress = progress;
  }

  Path materialize(LauncherManifest.Asset asset) throws IOException {
    var target = baseDirectory.resolve(asset.path());
    // Size is compared first, so a file of the wrong length is fetched again without being hashed.
    if (Files.isRegularFile(target)
      && Files.size(target) == asset.size()
      && asset.sha256().equals(sha256(target))) {
      progress.cached();
      return target;
    }

    Files.createDirectories(target.getParent());
    // The bytes go to a temporary file first, so a failed copy never leaves a file at the target.
    var temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".part");
    try (var transfer = progress.start(asset)) {
      var digest = newDigest();
      try (var input = source.open(asset); var output = Files.newOutputStream(temporary)) {
        var buffer = new byte[64 * 1024];
        // The digest is fed from the same buffer as the write, so the source is read only once.
        for (int count; (count = input.read(buffer)) != -1; ) {
          output.write(buffer, 0, count);
          digest.update(buffer, 0, count);
          transfer.advance(count);
        }
      }
      if (Files.size(temporary) != asset.size()
        || !HexFormat.of().formatHex(digest.digest()).equals(asset.sha256())) {
        throw new IOException("Size or SHA-256 mismatch for " + asset.name());
      }
      // REPLACE_EXISTING lets a good copy overwrite a damaged file that failed the check above.
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      transfer.complete();
      return target;
    } finally {
      // After a successful move the temporary path is gone, so this only removes a copy left by a
      // failed read or a mismatch.
      Files.deleteIfExists(temporary);
    }
  }

  private static String sha256(Path file) throws IOException {
    var digest = newDigest();
    try (var input = new DigestInputStream(Files.newInputStream(file), digest)) {
      input.transferTo(OutputStream.nullOutputStream());
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  private static MessageDigest newDigest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java runtime must provide SHA-256.
      throw new IllegalStateException(e);
    }
  }

  /** Opens an asset's bytes, from the launcher itself or from a download host. */
  @FunctionalInterface
  interface Source {
    InputStream open(LauncherManifest.Asset asset) throws IOException;
  }
}
