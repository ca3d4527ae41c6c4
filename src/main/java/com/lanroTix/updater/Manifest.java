/*
 * Plain data for the update manifest: base URL, signature, a bootstrap download and per-file path,
 * hash, size and time.
 */
package com.lanroTix.updater;

import java.util.List;

public class Manifest {
    public String baseUrl;
    public String signature;
    public Bootstrap bootstrap;
    public List<Entry> files;

    public static class Bootstrap { public String url; public String sha256; public long size; }

    public static class Entry {
        public String path;
        public String sha256;
        public long size;
        public long mtime;
    }

}
