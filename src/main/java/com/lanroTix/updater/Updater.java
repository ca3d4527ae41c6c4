/*
 * Brings a local folder in line with a remote JSON manifest, in one call to updateFrom. It reads
 * the manifest and, when a key is set, checks its Ed25519 signature. It then picks which listed
 * files need fetching and downloads each through a temporary .part file checked against its
 * SHA-256. Last, it deletes local files the manifest does not list, reporting each phase to the
 * listener.
 */
package com.lanroTix.updater;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;

public class Updater {
    private final Path root;
    /**
     * Base64 of an X.509-encoded Ed25519 public key; an empty string turns signature checking off.
     */
    private final String pubKey;
    private ProgressListener listener = (done, total) -> {};

    public Updater(Path root, String pubKey) {
        this.root = root;
        this.pubKey = pubKey;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * keep holds globs cleanup never deletes, onlyIfMissing holds globs fetched only when absent,
     * and force refetches other existing files even when their hash matches.
     */
    public void updateFrom(URI uri, Set<String> keep, Set<String> onlyIfMissing, boolean force) throws Exception {
        listener.onPhase("манифест");
        Gson gson = new Gson();
        Manifest manifest;
        try (InputStream in = uri.toURL().openStream()) {
            manifest = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Manifest.class);
        }
        if (!pubKey.isEmpty()) {
            String signature = manifest.signature;
            // Clearing the field makes the re-serialized JSON match what the signer produced from
            // the unsigned manifest, so both sides must get the same bytes from Gson.
            manifest.signature = null;
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKey))));
            verifier.update(gson.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            if (signature == null || !verifier.verify(Base64.getDecoder().decode(signature))) {
                throw new SecurityException("Подпись манифеста неверна");
            }
        }

        listener.onPhase("проверка");
        List<Manifest.Entry> entries = new ArrayList<>(manifest.files == null ? List.of() : manifest.files);
        // The bootstrap as launcher.exe; null if none.
        Manifest.Entry launcher = gson.fromJson(gson.toJson(manifest.bootstrap), Manifest.Entry.class);
        if (launcher != null) {
            // launcher is a new object built from JSON, so renaming it leaves manifest.bootstrap
            // as is; the download loop tests identity with it to choose bootstrap.url.
            launcher.path = "launcher.exe";
            entries.add(launcher);
        }
        List<Manifest.Entry> toFetch = new ArrayList<>();
        long total = 0;
        for (Manifest.Entry e : entries) {
            Path target = root.resolve(e.path);
            // && binds tighter than ||, so a missing file is always fetched. For example, an
            // existing options.txt matching onlyIfMissing is kept even when stale.
            if (!Files.isRegularFile(target) || !matches(onlyIfMissing, e.path)
                    && (force || !sha256(target).equalsIgnoreCase(e.sha256))) {
                toFetch.add(e);
                total += e.size;
            }
        }

        listener.onPhase("загрузка");
        long done = 0;
        for (Manifest.Entry e : toFetch) {
            Path target = root.resolve(e.path);
            Files.createDirectories(target.getParent());
            // The old target stays intact until the downloaded copy passes the hash check.
            Path part = Path.of(target + ".part");
            String url = e == launcher ? manifest.bootstrap.url : manifest.baseUrl + e.path;
            try (InputStream in = URI.create(url).toURL().openStream()) {
                listener.onProgress(done += Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING), total);
            }
            if (!sha256(part).equalsIgnoreCase(e.sha256)) {
                // A bad download aborts the whole run before cleanup, while files already moved
                // stay updated.
                Files.delete(part);
                throw new IOException("Файл повреждён при загрузке: " + e.path);
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            // Zero means no time given; otherwise the value is epoch milliseconds.
            if (e.mtime != 0) {
                target.toFile().setLastModified(e.mtime);
            }
        }

        listener.onPhase("очистка");
        for (Path file : Files.walk(root).filter(Files::isRegularFile).toList()) {
            // Backslashes become slashes so Windows paths compare equal to manifest paths like
            // saves/w/level.dat.
            String path = root.relativize(file).toString().replace('\\', '/');
            if (entries.stream().noneMatch(e -> path.equals(e.path)) && !matches(keep, path)) {
                Files.delete(file);
            }
        }
    }

    private boolean matches(Set<String> globs, String path) {
        return globs.stream().anyMatch(glob -> root.getFileSystem().getPathMatcher("glob:" + glob).matches(Path.of(path)));
    }

    /**
     * Reads the whole file into memory and returns lowercase hex, so callers compare with
     * equalsIgnoreCase.
     */
    static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
