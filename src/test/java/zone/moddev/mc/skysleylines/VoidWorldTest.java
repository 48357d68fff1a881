/*
 * Boots a server on a seeded void world and checks that with no ground the field reports nothing.
 * The sample at the source is inactive with zero strength and no reserve, and the nearest nexus is
 * reported as having no ground.
 */
package zone.moddev.mc.skysleylines;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import host.ExampleServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoidWorldTest {
    @Test
    void aVoidWorldHasNoActiveGround(@TempDir Path game) throws Exception {
        // This properties file has no flat-height line, since a void level type has no surface.
        ExampleServer server = TestServers.start(game, Map.of("server.properties", "level-seed=12345\nlevel-type=void\n"));
        String sample = server.run("/skysleylines sample");
        assertTrue(sample.contains("active false, strength 0.0000") && sample.contains("reserve unavailable"), sample);
        String nearest = server.run("/skysleylines nearest");
        assertTrue(nearest.contains("(no ground)"), nearest);
    }
}
