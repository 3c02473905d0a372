/*
 * Seeds the cache, then checks that a matching ETag or Last-Modified in the meta brings 304 and
 * keeps the cached 64x32 image, that a meta without its image is fetched at 64x64, and that a
 * cached image still shows with the server stopped.
 */
package net.belmedor.skinloaderf;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

/** An earlier run left 64x32 PNGs in the cache, and lost.meta alone; the server has 64x64 ones. */
class RestartTest extends ModRun {
    @Test
    void cachedSkinShownWhenServerAnswers304OrIsDown() throws Exception {
        for (String name : new String[] {"Tagged", "Dated", "Lost"}) png(skins.resolve(name + ".png"), 64, 64);
        String url = String.format(System.getProperty("skinloaderf.skinUrl"), "Tagged");
        // Asks the server for the ETag it sends, so tagged.meta matches it; this request itself is
        // logged as /Tagged.png 200.
        String etag = URI.create(url).toURL().openConnection().getHeaderField("ETag");
        for (String key : new String[] {"tagged", "dated", "offline"}) png(cache.resolve(key + ".png"), 64, 32);
        Files.writeString(cache.resolve("tagged.meta"), "etag=" + etag);
        // Now, cut to seconds, is not before the server file's time, so If-Modified-Since gives
        // 304.
        String dated = "lastModified=" + RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        Files.writeString(cache.resolve("dated.meta"), dated);
        Files.writeString(cache.resolve("lost.meta"), dated);

        await("skinloaderf:skins/tagged 64x32", () -> shown("Tagged"));
        await("skinloaderf:skins/dated 64x32", () -> shown("Dated"));
        assertTrue(log().contains("/Tagged.png 304") && log().contains("/Dated.png 304"));
        await("skinloaderf:skins/lost 64x64", () -> shown("Lost"));
        server.stop(0);
        await("skinloaderf:skins/offline 64x32", () -> shown("Offline"));
    }
}
