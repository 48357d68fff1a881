/*
 * Checks three parts of the dowsing feature against a hand-built field. DowsingReading.sample
 * turns a column and the nearest line into a kind and a bearing. DowsingMotion eases the rod angle
 * toward successive readings. DowsingSignals keeps the last reading received per player and
 * dimension for a limited number of ticks. STILL is the expected answer for every missing,
 * out-of-range or expired signal.
 */
package zone.moddev.mc.skysleylines.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.api.LeyColumn;
import zone.moddev.mc.skysleylines.api.LeyFieldSampler;
import zone.moddev.mc.skysleylines.api.LineReading;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.network.DowsingPayload;
import zone.moddev.mc.skysleylines.network.DowsingSignals;

/** DowsingReading sampling, DowsingMotion swings and DowsingSignals aging. */
class DowsingRulesTest {
    /** A field with one line through (10, 0) running along z, and a nexus column at x 0. */
    static final LeyFieldSampler FIELD = new LeyFieldSampler() {
        // Every column at x 0 carries a nexus, columns beyond x 1000 are inactive, and all others
        // are active with no nexus, so x alone picks the case under test.
        @Override public LeyColumn sampleColumn(int x, int z) {
            Nexus nexus = new Nexus(new NexusId("minecraft:overworld", 0, 0, 0, 1), 0, 0, 1);
            return x == 0 ? new LeyColumn(true, 64, 128, 0, 1, Optional.of(nexus), 10, 0)
                : x > 1000 ? LeyColumn.inactive() : new LeyColumn(true, 64, 128, 0.2, 0, Optional.empty(), 10, 100);
        }
        @Override public Optional<Nexus> nearestNexus(int x, int z, int radius) { return Optional.empty(); }
        @Override public Optional<LineReading> nearestLine(int x, int z, int radius) {
            // The line always sits at x 10 level with the query's z, at distance |10 - x|, for
            // example 30 from x -20; past x 500 no line is found.
            return x > 500 ? Optional.empty() : Optional.of(new LineReading(10, z, Math.abs(10 - x), 0, 1));
        }
    };

    @Test
    void readingsQuantizeTowardTheLineOrAlongIt() {
        assertEquals(new DowsingReading(DowsingReading.NEXUS, 0F), DowsingReading.sample(FIELD, 0, 64, 0, 0F));
        // From x -20 the line lies 30 blocks toward +x, and with facing 0 the expected bearing is
        // -90.
        assertEquals(new DowsingReading(DowsingReading.LINE, -90F), DowsingReading.sample(FIELD, -20, 64, 0, 0F));
        // On the line the rods point along it, whichever way is within 90 degrees of facing.
        assertEquals(new DowsingReading(DowsingReading.LINE, 0F), DowsingReading.sample(FIELD, 9, 64, 0, 10F));
        assertEquals(180F, Math.abs(DowsingReading.sample(FIELD, 9, 64, 0, 170F).bearing()));
        // x 600 still has an active column but no line within reach, so the reading is STILL.
        assertEquals(DowsingReading.STILL, DowsingReading.sample(FIELD, 600, 64, 0, 0F));
        // x 2000 has an inactive column, which also yields STILL.
        assertEquals(DowsingReading.STILL, DowsingReading.sample(FIELD, 2000, 64, 0, 0F));
        // The same point 300 blocks higher gives STILL, so height takes part in the sample.
        assertEquals(DowsingReading.STILL, DowsingReading.sample(FIELD, -20, 64 + 300, 0, 0F));
        // The constructor refuses a kind of 3 and a bearing of 181, which bounds both fields.
        assertThrows(IllegalArgumentException.class, () -> new DowsingReading(3, 0F));
        assertThrows(IllegalArgumentException.class, () -> new DowsingReading(1, 181F));
    }

    @Test
    void motionTurnsTheShortWayAndCrossesAtANexus() {
        // wrap maps into the range from -180 up to but not including 180: -190 becomes 170, and
        // 540 lands on -180 rather than 180.
        assertEquals(170F, DowsingMotion.wrap(-190F));
        assertEquals(-180F, DowsingMotion.wrap(540F));
        DowsingMotion motion = new DowsingMotion();
        // Readings of 170 then -170 are 20 degrees apart through 180, not 340 the other way round.
        motion.tick(new DowsingReading(DowsingReading.LINE, 170F));
        motion.tick(new DowsingReading(DowsingReading.LINE, -170F));
        // The bearing moved 35% of the 20-degree wrapped gap, and the turn is 51% of the signal.
        assertEquals(0.51F * 85F, motion.angle(true, 0F, 1F), 1e-3F);
        // Forty NEXUS ticks settle the rods at 50 degrees, and the boolean flips the sign, so the
        // two rods cross.
        for (int tick = 0; tick < 40; tick++) motion.tick(new DowsingReading(DowsingReading.NEXUS, 0F));
        assertEquals(50F, motion.angle(true, 0F, 1F), 0.01F);
        assertEquals(-50F, motion.angle(false, 0F, 1F), 0.01F);
    }

    /**
     * A signal received at tick 100 is readable through tick 120 and gone at 121. It is not
     * visible at an earlier tick, and it belongs to one dimension only.
     */
    @Test
    void signalsLastTwentyTicksInTheirOwnDimension() {
        var player = java.util.UUID.randomUUID();
        var overworld = ResourceLocation.withDefaultNamespace("overworld");
        var line = new DowsingReading(DowsingReading.LINE, 45F);
        DowsingSignals.receive(new DowsingPayload(player, overworld, line), 100);
        assertEquals(line, DowsingSignals.read(player, overworld, 120));
        assertEquals(DowsingReading.STILL, DowsingSignals.read(player, overworld, 121));
        assertEquals(DowsingReading.STILL, DowsingSignals.read(player, overworld, 99));
        assertEquals(DowsingReading.STILL, DowsingSignals.read(player, ResourceLocation.withDefaultNamespace("the_nether"), 110));
        // After pruning at 121, the first player's entry no longer answers, even for tick 110,
        // which lay inside its old window.
        DowsingSignals.prune(121);
        DowsingSignals.receive(new DowsingPayload(java.util.UUID.randomUUID(), overworld, line), 200);
        assertEquals(DowsingReading.STILL, DowsingSignals.read(player, overworld, 110));
    }
}
