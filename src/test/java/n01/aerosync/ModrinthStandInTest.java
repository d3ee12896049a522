/*
 * Starts one local catalog server per test class before its tests, stops it after them, and points
 * the client's API property at it.
 */
package n01.aerosync;

import java.io.IOException;
import java.nio.file.Path;

import modrinth.ModrinthStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Tests against the Modrinth stand-in and its catalog, started on a free port; the mod's setting points at it. */
public abstract class ModrinthStandInTest {
    protected static ModrinthStandIn modrinth;

    @BeforeAll
    static void startModrinth() throws IOException {
        modrinth = new ModrinthStandIn(Path.of(System.getProperty("basedir"), "stubs", "modrinth-catalog.json"), 0);
        // Tests that change this property restore baseUrl() in a finally block.
        System.setProperty("aerosync.modrinth.api", modrinth.baseUrl());
    }

    @AfterAll
    static void stopModrinth() {
        modrinth.stop();
    }
}
