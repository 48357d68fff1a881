/*
 * Builds the procedural network directly and checks the nearest searches, that equal inputs give
 * equal results, and the cases that give nothing. Unless a test supplies its own ground function,
 * every column has ground at height 63.
 */
package zone.moddev.mc.skysleylines.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalInt;

import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.api.LeyProfile;
import zone.moddev.mc.skysleylines.api.LineReading;
import zone.moddev.mc.skysleylines.api.Nexus;

/** Sampling and nearest searches of the procedural network. */
class LeyNetworkTest {
    /**
     * The ground function gives height 63 for any column.
     */
    private static LeyNetwork network(long seed, String dimension, boolean active) {
        return new LeyNetwork(seed, dimension, LeyProfile.DEFAULT, (x, z) -> OptionalInt.of(63), active);
    }

    @Test
    void theNearestNexusOwnsItsCentreAndSearchesStayInRadius() {
        LeyNetwork field = network(12345, "minecraft:overworld", true);
        Nexus nexus = field.nearestNexus(0, 0, 4096).orElseThrow();
        assertTrue(nexus.distanceSquared(0, 0) <= 4096.0 * 4096.0);
        // The column at the nexus centre, sampled at y 64, must be able to draw power and must
        // report that same nexus.
        var sample = field.sample((int) Math.floor(nexus.x()), 64, (int) Math.floor(nexus.z()));
        assertTrue(sample.canDrawPower());
        assertEquals(nexus.id(), sample.nexus().orElseThrow().id());
        double distance = Math.sqrt(nexus.distanceSquared(0, 0));
        // A radius one block short of the nexus distance finds nothing, so the radius is a hard
        // bound.
        assertTrue(field.nearestNexus(0, 0, (int) distance - 1).isEmpty());
        // 4096 is the largest radius allowed, and one more throws.
        assertThrows(IllegalArgumentException.class, () -> field.nearestNexus(0, 0, 4097));
        LineReading line = field.nearestLine(0, 0, 256).orElseThrow();
        assertTrue(line.distance() <= 256);
        // The line heading is a unit vector.
        assertEquals(1.0, Math.hypot(line.headingX(), line.headingZ()), 1e-9);
    }

    @Test
    void theFieldDependsOnSeedAndDimensionOnly() {
        LeyNetwork first = network(7, "minecraft:overworld", true), again = network(7, "minecraft:overworld", true);
        assertEquals(first.nearestNexus(100, 100, 4096), again.nearestNexus(100, 100, 4096));
        assertEquals(first.sample(500, 64, -300), again.sample(500, 64, -300));
        // A different seed moves the nearest nexus.
        assertNotEquals(first.nearestNexus(100, 100, 4096), network(8, "minecraft:overworld", true).nearestNexus(100, 100, 4096));
    }

    @Test
    void inactiveFieldsAndGroundlessColumnsGiveNothing() {
        // An inactive network samples as inactive, finds no nexus and gives empty vision geometry.
        LeyNetwork nether = network(12345, "minecraft:the_nether", false);
        assertFalse(nether.sampleColumn(0, 0).active());
        assertTrue(nether.nearestNexus(0, 0, 4096).isEmpty());
        assertEquals(VisionGeometry.EMPTY, nether.vision(0, 0));
        // If no column has a ground height, columns sample as inactive and natural strength is
        // zero.
        LeyNetwork empty = new LeyNetwork(12345, "minecraft:overworld", LeyProfile.DEFAULT, (x, z) -> OptionalInt.empty(), true);
        assertFalse(empty.sampleColumn(0, 0).active());
        assertEquals(0.0, empty.sample(0, 64, 0).naturalStrength());
    }
}
