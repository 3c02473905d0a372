/*
 * Once per test class it makes temporary folders, starts the skin server on a free loopback port,
 * logging each request line into an in-memory buffer, points the skinloaderf.skinUrl property at
 * it and builds a client, which starts the mod; the helpers then drive that one client and read
 * the log.
 */
package net.belmedor.skinloaderf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.belmedor.skinloaderf.client.SkinCache;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import stubhost.SkinServer;
import stubhost.StubClient;

/** One run of the game (a JVM per test class): the stand-in skin server, then the mod's start. */
abstract class ModRun {
    static Path skins, game, cache;
    static HttpServer server;
    static final ByteArrayOutputStream requests = new ByteArrayOutputStream();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        skins = Files.createDirectory(dir.resolve("server"));
        game = dir.resolve("game");
        cache = game.resolve("skinloaderf/skins");
        server = SkinServer.start(0, skins, new PrintStream(requests, true));
        // Set before the client is built, so it is in place when client setup runs.
        System.setProperty("skinloaderf.skinUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/textures/skins/%s.png");
        // Built directly, not through StubClient.start, so these classes are not woven; tests
        // reach skins through SkinCache instead of a player.
        new StubClient(game.toFile(), new String[0]);
    }

    static void png(Path file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    /** One frame: the client's queued tasks, then the player's skin, or null while there is none. */
    static String shown(String name) {
        Minecraft.m_91087_().runAllTasks();
        ResourceLocation location = SkinCache.get().getSkinIfReady(name);
        return location == null ? null : StubClient.describe(Minecraft.m_91087_(), location);
    }

    static String log() {
        return requests.toString();
    }

    static void await(Object expected, Callable<?> probe) throws Exception {
        Object value = probe.call();
        // Up to 240 more tries 50 ms apart, about 12 seconds, before assertEquals reports the last
        // value.
        for (int i = 0; i < 240 && !Objects.equals(expected, value); i++) {
            Thread.sleep(50);
            value = probe.call();
        }
        assertEquals(expected, value);
    }
}
