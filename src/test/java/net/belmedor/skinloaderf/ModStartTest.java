/*
 * Client setup, run by ModRun's start, must leave the skin cache folder in place.
 */
package net.belmedor.skinloaderf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ModStartTest extends ModRun {
    @Test
    void clientSetupCreatesCacheFolder() {
        assertTrue(Files.isDirectory(cache));
    }
}
