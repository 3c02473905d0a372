/*
 * Keeps a per-player skin cache that downloads PNGs from a URL template, stores them under a
 * skinloaderf/skins directory with ETag and Last-Modified validators in a .meta file, and
 * registers them as dynamic textures. Callers use getSkinIfReady or ensureRequested. Both
 * initialise the cache directory on first use, create an Entry per normalised key, and hand a
 * background task the fetch (a conditional request, with a lower-case retry on 404) and then the
 * decode. Texture registration is posted to the client thread. Each Entry's loading flag is
 * checked before a task starts and cleared when it ends, and its rl stays null until the first
 * upload completes.
 */
package net.belmedor.skinloaderf.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.belmedor.skinloaderf.SkinLoaderF;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class SkinCache {
    private static final SkinCache INSTANCE = new SkinCache();

    /**
     * String.format fills the template's single %s with the URL-encoded player name. A system
     * property of the same name replaces the default.
     */
    private static final String URL_TEMPLATE = System.getProperty("skinloaderf.skinUrl", "https://skinserver.example/textures/skins/%s.png");
    /**
     * Minimum gap between checks of one entry. After a check at t=6000, a call at t=12000 starts a
     * new request, while one at t=10000 does not.
     */
    private static final long REVALIDATE_EVERY_MS = 5_000L;

    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Keyed by keyFor(name), so names that differ only in case or in disallowed characters share
     * one Entry and one cache file.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * volatile so that the unsynchronised first check in ensureInit sees a finished
     * initialisation, including the cacheDir written before it.
     */
    private volatile boolean initialized = false;

    private Path cacheDir;

    public static void init() {
        INSTANCE.ensureInit();
    }

    public static SkinCache get() {
        return INSTANCE;
    }

    /**
     * Double-checked locking runs the setup once. A failure to create the directory is only
     * logged, and the cache still counts as initialised.
     */
    private void ensureInit() {
        if (initialized) return;
        synchronized (this) {
            if (initialized) return;
            Minecraft mc = Minecraft.m_91087_();
            Path gameDir = mc.f_91069_.toPath();
            cacheDir = gameDir.resolve("skinloaderf").resolve("skins");
            try { Files.createDirectories(cacheDir); } catch (IOException e) {
                SkinLoaderF.LOGGER.error("Failed to create cache dir for skins", e);
            }
            initialized = true;
        }
    }

    /**
     * Returns the registered location, or null while nothing has been uploaded. Each call may also
     * schedule a check, so a frequent caller polls the server about once per REVALIDATE_EVERY_MS
     * per player.
     */
    public ResourceLocation getSkinIfReady(String playerName) {
        ensureInit();
        if (playerName == null || playerName.isEmpty()) return null;
        String key = keyFor(playerName);

        // The Entry constructor reads the .meta file, so validators survive restarts and the first
        // request can already be conditional.
        Entry e = entries.computeIfAbsent(key, k -> new Entry(cacheDir.resolve(k + ".png"), cacheDir.resolve(k + ".meta")));

        maybeRequestOrRevalidate(playerName, key, e);

        return e.rl;
    }

    public void ensureRequested(String playerName) {
        ensureInit();
        if (playerName == null || playerName.isEmpty()) return;
        String key = keyFor(playerName);
        Entry e = entries.computeIfAbsent(key, k -> new Entry(cacheDir.resolve(k + ".png"), cacheDir.resolve(k + ".meta")));
        maybeRequestOrRevalidate(playerName, key, e);
    }

    /**
     * A first load is needed when nothing is uploaded and the name is not marked absent. Because
     * lastChecked starts at 0, a new entry also passes the time check, and an absent name is still
     * retried every interval.
     */
    private void maybeRequestOrRevalidate(String originalName, String key, Entry e) {
        long now = System.currentTimeMillis();

        if (e.loading.get()) return;

        boolean needFirstLoad = (e.rl == null) && !e.absent && !e.loading.get();
        boolean needRevalidate = (now - e.lastChecked) >= REVALIDATE_EVERY_MS;

        if (needFirstLoad || needRevalidate) {
            e.loading.set(true);
            // lastChecked is set before the task runs, so a failed request still waits a full
            // interval before the next attempt.
            e.lastChecked = now;
            Util.m_183991_().execute(() -> {
                try {
                    boolean changed = downloadOrValidate(originalName, e);
                    // With no file on disk there is nothing to decode. When a file exists it is
                    // uploaded again after every check, a 304 included.
                    if (!Files.exists(e.file)) return;
                    uploadToTexture(key, e);
                    if (changed) {
                        SkinLoaderF.LOGGER.info("Updated skin for {} (key={})", originalName, key);
                    }
                } catch (Exception ex) {
                    SkinLoaderF.LOGGER.warn("Skin load failed for {}: {}", originalName, ex.toString());
                } finally {
                    // Cleared in finally so that an exception cannot leave the entry marked as
                    // loading and block every later check.
                    e.loading.set(false);
                }
            });
        }
    }

    // возвращает true если файл обновился (200), false — если 304 или ничего не поменялось
    private boolean downloadOrValidate(String originalName, Entry e) throws Exception {
        // The name is trimmed first, so " Steve " is tried as "Steve" and, only after a 404, as
        // "steve". Any other first result ends the method.
        String candidate1 = originalName.trim();
        String candidate2 = candidate1.toLowerCase(Locale.ROOT);

        // сперва пробуем ник как есть
        Integer code1 = tryFetch(candidate1, e);
        if (code1 == null) return false; // ошибка запроса/сохранения

        if (code1 == 200) {
            SkinLoaderF.LOGGER.info("Skin 200 OK for {} (exact case)", candidate1);
            return true;
        } else if (code1 == 304) {
            return false;
        } else if (code1 == 404) {
            SkinLoaderF.LOGGER.info("Skin 404 Not Found for {} (exact case)", candidate1);
            // пробуем lower-case только если отличается от оригинала
            if (!candidate1.equals(candidate2)) {
                Integer code2 = tryFetch(candidate2, e);
                if (code2 == null) return false;
                if (code2 == 200) {
                    SkinLoaderF.LOGGER.info("Skin 200 OK for {} (fallback lower-case {})", candidate1, candidate2);
                    return true;
                } else if (code2 == 304) {
                    return false;
                } else if (code2 == 404) {
                    SkinLoaderF.LOGGER.info("Skin 404 Not Found for {} and {}", candidate1, candidate2);
                    // A 404 on both spellings marks the entry absent. This stops first-load
                    // requests but not the periodic revalidation.
                    e.absent = true;
                    return false;
                } else {
                    SkinLoaderF.LOGGER.debug("Unexpected HTTP {} for fallback {}", code2, candidate2);
                    return false;
                }
            } else {
                // When the name is already lower-case there is no second spelling, so one 404 is
                // final.
                e.absent = true;
                return false;
            }
        } else {
            SkinLoaderF.LOGGER.debug("Unexpected HTTP {} for {}", code1, candidate1);
            return false;
        }
    }

    // возвращает http код или null при исключении
    private Integer tryFetch(String urlName, Entry e) {
        try {
            // URLEncoder produces form encoding, where a space becomes '+', before the name goes
            // into the template.
            String encoded = URLEncoder.encode(urlName, StandardCharsets.UTF_8);
            String url = String.format(Locale.ROOT, URL_TEMPLATE, encoded);

            HttpRequest.Builder b = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "image/png")
                    .header("User-Agent", "skinloaderf/1.0 (Forge 1.20.1)")
                    .GET();

            // Validators from the last 200 or from the .meta file let the server answer 304 when
            // nothing changed. Both spellings send the same validators, if the file exists.
            if (Files.exists(e.file)) {
                if (e.etag != null) b.header("If-None-Match", e.etag);
                if (e.lastModified != null) b.header("If-Modified-Since", e.lastModified);
            }

            // The whole body is read into memory. The status code is returned whatever it is, but
            // only 200, 304 and 404 change any state.
            HttpResponse<byte[]> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            int code = resp.statusCode();

            if (code == 200) {
                byte[] body = resp.body();
                // An empty 200 body writes nothing and keeps the old file and validators.
                if (body != null && body.length > 0) {
                    Files.createDirectories(e.file.getParent());
                    // Writing a .tmp sibling and moving it atomically means uploadToTexture reads
                    // either the old PNG or the new one, never a partial file.
                    Path tmp = e.file.resolveSibling(e.file.getFileName().toString() + ".tmp");
                    Files.write(tmp, body, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    Files.move(tmp, e.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    // Both validators are replaced together, so a header missing from the response
                    // also clears the stored value.
                    e.etag = header(resp, "etag").orElse(null);
                    e.lastModified = header(resp, "last-modified").orElse(null);
                    e.absent = false;
                    // saveMeta overwrites the .meta file with one key=value line per non-null
                    // validator.
                    e.saveMeta();
                }
            } else if (code == 304) {
                // ничего
            } else if (code == 404) {
                // This marks the entry absent even on the exact-case try. downloadOrValidate still
                // goes on to the lower-case spelling when it differs.
                e.absent = true;
            }
            return code;
        } catch (Exception ex) {
            SkinLoaderF.LOGGER.warn("HTTP error for {}: {}", urlName, ex.toString());
            return null;
        }
    }

    /**
     * The file is decoded on the worker thread, and only texture creation and registration are
     * posted to the client thread through mc.execute.
     */
    private void uploadToTexture(String key, Entry e) {
        if (!Files.exists(e.file)) return;
        try (InputStream in = Files.newInputStream(e.file)) {
            NativeImage img = NativeImage.m_85058_(in);
            if (img == null) return;

            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> {
                try {
                    // The previous texture is closed before the new one is built, and the existing
                    // ResourceLocation is reused, so registering again replaces the texture under
                    // the same name.
                    if (e.dyn != null) {
                        try { e.dyn.close(); } catch (Exception ignored) {}
                    }
                    e.dyn = new DynamicTexture(img);
                    if (e.rl == null) {
                        // The path is built from the sanitised key, which holds only lower-case
                        // letters, digits, '_', '-' and '.'.
                        e.rl = new ResourceLocation("skinloaderf", "skins/" + key);
                    }
                    mc.m_91097_().m_118495_(e.rl, e.dyn);
                } catch (Exception ex) {
                    SkinLoaderF.LOGGER.warn("Failed to register dynamic texture for {}: {}", key, ex.toString());
                }
            });
        } catch (IOException ex) {
            SkinLoaderF.LOGGER.warn("Failed to read image for {}: {}", key, ex.toString());
        }
    }

    private static Optional<String> header(HttpResponse<?> resp, String name) {
        return resp.headers().firstValue(name);
    }

    /**
     * Trims, turns each character other than letters, digits, '_', '-' and '.' into '_', then
     * lower-cases, so " Dr. Who" becomes "dr._who". A null name gives the empty key.
     */
    private static String keyFor(String name) {
        String s = name == null ? "" : name.trim();
        return s.replaceAll("[^a-zA-Z0-9_\\-\\.]", "_").toLowerCase(Locale.ROOT);
    }

    /**
     * Per-player state read and written by the caller, the download task and the client thread,
     * which is why the mutable fields are volatile or atomic.
     */
    private static class Entry {
        final Path file;
        final Path meta;
        volatile ResourceLocation rl;
        volatile DynamicTexture dyn;
        volatile String etag;
        volatile String lastModified;
        volatile boolean absent = false;
        volatile long lastChecked = 0L;
        final AtomicBoolean loading = new AtomicBoolean(false);

        Entry(Path file, Path meta) {
            this.file = Objects.requireNonNull(file);
            this.meta = Objects.requireNonNull(meta);
            loadMeta();
        }

        /**
         * Reads key=value lines and skips lines without '=' or starting with it. Keys match
         * case-insensitively, and a read error leaves the validators null.
         */
        void loadMeta() {
            if (!Files.exists(meta)) return;
            try {
                for (String line : Files.readAllLines(meta, StandardCharsets.UTF_8)) {
                    int i = line.indexOf('=');
                    if (i <= 0) continue;
                    String k = line.substring(0, i).trim();
                    String v = line.substring(i + 1).trim();
                    if (k.equalsIgnoreCase("etag")) etag = v;
                    if (k.equalsIgnoreCase("lastModified")) lastModified = v;
                }
            } catch (IOException ignored) {}
        }

        void saveMeta() {
            try {
                StringBuilder sb = new StringBuilder();
                if (etag != null) sb.append("etag=").append(etag).append('\n');
                if (lastModified != null) sb.append("lastModified=").append(lastModified).append('\n');
                Files.writeString(meta, sb.toString(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException ignored) {}
        }
    }
}
