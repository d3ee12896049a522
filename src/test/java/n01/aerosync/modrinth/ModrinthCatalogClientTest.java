/*
 * Downloads catalog projects into a fresh temporary game folder and checks which file names land
 * in which folder.
 */
package n01.aerosync.modrinth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import n01.aerosync.ModrinthStandInTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's rules for a download, against the Modrinth stand-in. */
class ModrinthCatalogClientTest extends ModrinthStandInTest {
    /**
     * JUnit gives each test its own empty folder, so files() sees only that test's downloads.
     */
    @TempDir
    Path gameDir;

    private List<String> files(String folder) throws IOException {
        // Throws NoSuchFileException if nothing was ever saved in the folder.
        try (Stream<Path> files = Files.list(gameDir.resolve(folder))) {
            return files.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void eachTypeGoesToItsFolder() throws Exception {
        // This runs before any download, so the missing shaderpacks folder yields an empty list,
        // not an error.
        assertEquals(List.of(), ModrinthCatalogClient.getInstalled("shader", gameDir));
        assertTrue(ModrinthCatalogClient.downloadProject("MOD00001", "mod", gameDir));
        assertTrue(ModrinthCatalogClient.downloadProject("PACK0001", "resourcepack", gameDir));
        assertTrue(ModrinthCatalogClient.downloadProject("SHDR0001", "shader", gameDir));
        assertEquals(List.of("swift-storage-1.1.0.jar"), files("mods"));
        assertEquals(List.of("soft-skies-2.0.zip"), files("resourcepacks"));
        assertEquals(List.of("glow-shaders-1.0.zip"), files("shaderpacks"));
    }

    @Test
    void newestVersionsPrimaryFileElseItsFirst() throws Exception {
        assertTrue(ModrinthCatalogClient.downloadProject("MOD00006", "mod", gameDir));
        // Exactly one name in the folder shows that a single file was chosen and saved.
        assertEquals(List.of("hollow-particles-1.1.0.jar"), files("mods"));
        assertTrue(ModrinthCatalogClient.downloadProject("PACK0002", "resourcepack", gameDir));
        assertEquals(List.of("crisp-blocks-2.0-32x.zip"), files("resourcepacks"));
    }

    @Test
    void unknownProjectFails() {
        // An IOException is expected for an id the catalog lacks; get throws one for any status
        // other than 200.
        assertThrows(IOException.class, () -> ModrinthCatalogClient.downloadProject("NOSUCHID", "mod", gameDir));
    }
}
