package com.lanroTix.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

class UpdaterTest {
    @TempDir Path server;
    @TempDir Path root;

    static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    Manifest.Entry entry(String path, String content) throws Exception {
        write(server.resolve(path), content);
        Manifest.Entry e = new Manifest.Entry();
        e.path = path;
        e.sha256 = Updater.sha256(server.resolve(path));
        // Character count equals byte count here only because every test string is ASCII.
        e.size = content.length();
        return e;
    }

    Manifest manifest(Manifest.Entry... files) {
        Manifest m = new Manifest();
        m.baseUrl = server.toUri().toString();
        m.files = List.of(files);
        return m;
    }

    void update(Manifest m, Updater updater) throws Exception {
        Files.writeString(server.resolve("m.json"), new Gson().toJson(m));
        updater.updateFrom(server.resolve("m.json").toUri(), Set.of("saves/**"), Set.of("options.txt"), false);
    }

    @Test void updatesFolder() throws Exception {
        for (String file : List.of("mod.jar", "options.txt", "saves/w/level.dat", "stray.txt")) {
            write(root.resolve(file), "old");
        }
        Manifest m = manifest(entry("mod.jar", "new"), entry("mods/b.jar", "b"), entry("options.txt", "new"));
        // Converting an Entry through JSON gives the bootstrap l.exe's hash and size.
        m.bootstrap = new Gson().fromJson(new Gson().toJson(entry("l.exe", "echo hi")), Manifest.Bootstrap.class);
        m.bootstrap.url = m.baseUrl + "l.exe";
        String[] progress = {""};
        Updater updater = new Updater(root, "");
        updater.setProgressListener((done, total) -> progress[0] = done + "/" + total);
        update(m, updater);
        for (String file : List.of("mod.jar:new", "mods/b.jar:b", "launcher.exe:echo hi", "options.txt:old", "saves/w/level.dat:old")) {
            Assertions.assertEquals(file.split(":")[1], Files.readString(root.resolve(file.split(":")[0])));
        }
        Assertions.assertFalse(Files.exists(root.resolve("stray.txt")));
        // Fetched sizes are 3 for mod.jar, 1 for mods/b.jar and 7 for launcher.exe, giving 11, and
        // options.txt never enters total.
        Assertions.assertEquals("11/11", progress[0]);
    }

    @Test void refusesBadSignatureOrChecksum() throws Exception {
        write(root.resolve("mod.jar"), "old");
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Updater updater = new Updater(root, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        Manifest m = manifest(entry("mod.jar", "new"));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        // Signed while signature is still null, as Updater re-serializes after clearing it.
        signer.update(new Gson().toJson(m).getBytes());
        m.signature = Base64.getEncoder().encodeToString(signer.sign());
        // Changing mtime after signing alters the JSON, so the signature check fails before
        // anything downloads.
        m.files.get(0).mtime = 1;
        Assertions.assertThrows(SecurityException.class, () -> update(m, updater));
        m.files.get(0).mtime = 0;
        // The signature is valid again, but the served file no longer matches its hash, so the
        // local mod.jar must stay old.
        write(server.resolve("mod.jar"), "bad");
        Assertions.assertEquals("Файл повреждён при загрузке: mod.jar", Assertions.assertThrows(IOException.class, () -> update(m, updater)).getMessage());
        Assertions.assertEquals("old", Files.readString(root.resolve("mod.jar")));
        write(server.resolve("mod.jar"), "new");
        update(m, updater);
    }
}
