/*
 * Pure unit checks with no server. MagicAmount must stay an exact fraction that never goes
 * negative. LeyProfile must reject any field outside its range. LeyColumn must scale strength by
 * height and must decide which nexus owns a given height.
 */
package zone.moddev.mc.skysleylines.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** MagicAmount arithmetic, LeyProfile bounds and LeyColumn height rules. */
class FieldRulesTest {
    @Test
    void magicAmountsStayExactAndNonNegative() {
        // Fractions compare equal once reduced, so 2/4 equals 1/2.
        assertEquals(MagicAmount.fraction(1, 2), MagicAmount.fraction(2, 4));
        // 1/3 + 1/6 = 2/6 + 1/6 = 3/6, which reduces to 1/2.
        assertEquals("1/2", MagicAmount.fraction(1, 3).add(MagicAmount.fraction(1, 6)).toString());
        // 3/2 × 4 = 12/2 = 6, which is equal to the whole amount 6.
        assertEquals(MagicAmount.of(6), MagicAmount.fraction(3, 2).multiply(MagicAmount.of(4)));
        // 1 − 2 would be negative, so it is refused rather than clamped to zero.
        assertThrows(IllegalArgumentException.class, () -> MagicAmount.ONE.subtract(MagicAmount.of(2)));
        assertThrows(IllegalArgumentException.class, () -> MagicAmount.ONE.divide(MagicAmount.ZERO));
        // 7/2 is not a whole number, so the exact conversion throws, while the floor conversion
        // below gives 3.
        assertThrows(ArithmeticException.class, () -> MagicAmount.fraction(7, 2).wholeLongExact());
        assertEquals(3, MagicAmount.fraction(7, 2).floorLongExact());
        // 2/3 ≈ 0.667 is greater than 3/5 = 0.6, so the comparison is positive.
        assertTrue(MagicAmount.fraction(2, 3).compareTo(MagicAmount.fraction(3, 5)) > 0);
    }

    @Test
    void aProfileWithAnyFieldOutOfRangeIsRejected() {
        // Every field at its lowest accepted value; the next line sets every field at its highest.
        new LeyProfile(256, 1, 1, 1, 1, 1);
        new LeyProfile(65_536, 128, 128, 2_048, 1_000_000, 1_728_000);
        // Each row puts exactly one field just outside its bound (spacing 255, line width 129,
        // radius 0, reach 2049, capacity 0, recharge 1_728_001) and keeps the rest valid.
        for (int[] bad : new int[][] {{255, 32, 64, 128, 10_000, 24_000}, {2048, 129, 64, 128, 10_000, 24_000},
                {2048, 32, 0, 128, 10_000, 24_000}, {2048, 32, 64, 2_049, 10_000, 24_000},
                {2048, 32, 64, 128, 0, 24_000}, {2048, 32, 64, 128, 10_000, 1_728_001}})
            assertThrows(IllegalArgumentException.class, () -> new LeyProfile(bad[0], bad[1], bad[2], bad[3], bad[4], bad[5]));
    }

    private static Nexus natural(double x) {
        return new Nexus(new NexusId("minecraft:overworld", 0, 0, 0, 1), x, 0, 0.8);
    }

    private static Nexus pin(String id, int y) {
        return new Nexus(NexusId.pinned("minecraft:overworld", ResourceLocation.parse(id)), 0, 0, 0.9, OptionalInt.of(y));
    }

    @Test
    void columnsFadeWithHeightAndAreZeroWhenInactive() {
        // Surface 64 with reach 128: at y 96 the factor is 1 − 32/128 = 0.75, and 200 blocks up is
        // past the reach, so the factor is 0.
        LeyColumn column = new LeyColumn(true, 64, 128, 0.4, 0.6, Optional.of(natural(3)), 10, 3);
        assertEquals(0.75, column.verticalFactorAt(96));
        assertEquals(0.0, column.verticalFactorAt(64 + 200));
        LeySample sample = column.atHeight(96);
        // 0.45 is the 0.6 given here scaled by the 0.75 factor at y 96.
        assertEquals(0.45, sample.nexusStrength(), 1e-9);
        assertEquals(0.45, sample.naturalStrength(), 1e-9);
        assertTrue(sample.canDrawPower());
        // At exactly surface + reach the column can no longer draw power.
        assertFalse(column.atHeight(64 + 128).canDrawPower());
        // An inactive column stays at zero even with a strong pinned influence at its surface.
        LeyColumn inactive = new LeyColumn(false, 64, 128, 0.4, 0.6, Optional.empty(), 10, 3,
            List.of(new LeyColumn.Influence(64, 0.9, 1, 64, pin("pack:a", 64))));
        assertEquals(0.0, inactive.verticalFactorAt(64));
        assertEquals(0.0, inactive.naturalStrengthAt(64));
        assertFalse(inactive.atHeight(64).active());
    }

    @Test
    void anAuthoredNexusOwnsAHeightOnlyWhenItScoresBetter() {
        Nexus pinned = pin("pack:roost", 200);
        // The line strength is 0 here, so only the influences at height 200 give a line.
        LeyColumn column = new LeyColumn(true, 64, 128, 0.0, 0.6, Optional.of(natural(3)), 10, 3,
            List.of(new LeyColumn.Influence(200, 0.9, 20, 64, pinned),
                new LeyColumn.Influence(200, 0.3, 5, 32, null)));
        // At the surface the natural nexus keeps the height; at 200 the pinned one with 0.9 scores
        // better and owns it.
        assertEquals(natural(3), column.atHeight(64).nexus().orElseThrow());
        assertEquals(pinned, column.atHeight(200).nexus().orElseThrow());
        // The column-wide strength, line and distance readings take the influences' values, while
        // nexus() still reports the natural nexus.
        assertEquals(0.9, column.nexusStrength());
        assertEquals(0.3, column.lineStrength());
        assertEquals(5, column.distanceToLine());
        assertEquals(natural(3), column.nexus().orElseThrow());
    }
}
