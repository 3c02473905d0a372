package net.belmedor.skinloaderf;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

/** An earlier run left 64x32 PNGs in the cache; the server has 64x64 ones. */
class RestartTest extends ModRun {
    @Test
    void cachedSkinShownWhenServerAnswers304OrIsDown() throws Exception {
        png(skins.resolve("Tagged.png"), 64, 64);
        png(skins.resolve("Dated.png"), 64, 64);
        String url = String.format(System.getProperty("skinloaderf.skinUrl"), "Tagged");
        String etag = URI.create(url).toURL().openConnection().getHeaderField("ETag");
        for (String key : new String[] {"tagged", "dated", "offline"}) png(cache.resolve(key + ".png"), 64, 32);
        Files.writeString(cache.resolve("tagged.meta"), "etag=" + etag);
        Files.writeString(cache.resolve("dated.meta"), "lastModified=" + RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));

        await("skinloaderf:skins/tagged 64x32", () -> shown("Tagged"));
        await("skinloaderf:skins/dated 64x32", () -> shown("Dated"));
        assertTrue(log().contains("/Tagged.png 304") && log().contains("/Dated.png 304"));
        server.stop(0);
        await("skinloaderf:skins/offline 64x32", () -> shown("Offline"));
    }
}
