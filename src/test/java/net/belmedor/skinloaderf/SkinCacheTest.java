/*
 * Drives the cache through shown(), and once through a woven player: first the default then the
 * downloaded skin, a changed file replacing the texture while a later 304 keeps it, the lower-case
 * name tried only after a 404 on the exact one, names sharing one entry by key, and empty or
 * non-PNG bodies leaving nothing registered or cached.
 */
package net.belmedor.skinloaderf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import stubhost.StubClient;

class SkinCacheTest extends ModRun {
    @Test
    void wovenPlayerShowsDefaultThenDownloadedSkin() throws Exception {
        png(skins.resolve("Shown.png"), 64, 64);
        // The woven loader defines its own game and mod classes, so this client has its own
        // Minecraft and cache apart from ModRun's.
        Supplier<Map<String, String>> client = StubClient.start(game.toFile(), "Shown");
        assertEquals("minecraft:textures/entity/player/wide/steve.png", client.get().get("Shown"));
        await("skinloaderf:skins/shown 64x64", () -> client.get().get("Shown"));
    }

    @Test
    void changedSkinReplacesTextureUnchangedStays() throws Exception {
        png(skins.resolve("Current.png"), 64, 64);
        await("skinloaderf:skins/current 64x64", () -> shown("Current"));
        png(skins.resolve("Current.png"), 64, 32);
        await("skinloaderf:skins/current 64x32", () -> shown("Current"));
        // Waits for a later request to answer 304, then checks the 64x32 texture stayed.
        await(true, () -> shown("Current") != null && log().contains("/Current.png 304"));
        assertEquals("skinloaderf:skins/current 64x32", shown("Current"));
    }

    @Test
    void lowerCaseTriedOnlyAfterExact404() throws Exception {
        png(skins.resolve("Exact.png"), 64, 64);
        png(skins.resolve("lower.png"), 64, 64);
        await("skinloaderf:skins/exact 64x64", () -> shown("Exact"));
        await("skinloaderf:skins/lower 64x64", () -> shown("LOWER"));
        await(true, () -> shown("Absent") == null && log().contains("/absent.png 404"));
        String log = log();
        assertFalse(log.contains("/exact.png"));
        assertTrue(log.indexOf("/LOWER.png 404") < log.indexOf("/lower.png 200"));
        // With both spellings of Absent at 404, no skin appears later either.
        Thread.sleep(300);
        assertNull(shown("Absent"));
    }

    @Test
    void namesShareEntriesByKey() throws Exception {
        assertNull(shown(""));
        png(skins.resolve("foo_bar.png"), 64, 64);
        await("skinloaderf:skins/foo_bar 64x64", () -> shown("foo_bar"));
        assertEquals("skinloaderf:skins/foo_bar 64x64", shown("Foo Bar"));
        assertFalse(log().contains("/.png") || log().contains("Foo"));
    }

    @Test
    void emptyOrNonPngBodyRegistersNothing() throws Exception {
        Files.write(skins.resolve("Empty.png"), new byte[0]);
        Files.writeString(skins.resolve("Junk.png"), "not a png");
        // The single & asks for both names on every poll, not only while Empty is still null.
        await(true, () -> shown("Empty") == null & shown("Junk") == null
                && log().contains("/Empty.png 200") && log().contains("/Junk.png 200"));
        Thread.sleep(300);
        assertNull(shown("Empty"));
        assertNull(shown("Junk"));
        assertFalse(Files.exists(cache.resolve("empty.png")));
    }
}
