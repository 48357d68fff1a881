/*
 * Turns the ley geometry held in VisionSignals into cached render pieces and hands them to
 * LeyVisionRenderer. Each client tick reads the current geometry and clears every cache, and the
 * renderer too, when there is no level or nothing to show. Otherwise it resamples when the
 * geometry object changes, or else once WORLD_SYNC_INTERVAL ticks have passed. Resampling cuts
 * each reach into surface-following Span pieces and turns each crossing into a Plume. render draws
 * after particles only while the cached patch is still the current geometry, and logout clears
 * both the signals and the caches.
 */
package zone.moddev.mc.skysleylines.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import zone.moddev.mc.skysleylines.core.VisionGeometry;
import zone.moddev.mc.skysleylines.network.VisionSignals;

@EventBusSubscriber(modid = "skysleylines", value = Dist.CLIENT)
public final class LeyVisionClient {
    // Sampling interval along a reach, in blocks.
    private static final int STEP = 8;
    // Game ticks before an unchanged geometry is sampled again.
    private static final int WORLD_SYNC_INTERVAL = 10;

    private static VisionGeometry patch = VisionGeometry.EMPTY;
    private static List<Span> spans = List.of();
    private static List<Plume> plumes = List.of();
    private static long nextSample;

    private LeyVisionClient() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var level = Minecraft.getInstance().level;
        var current = VisionSignals.read(level);
        if (level == null || (current.reaches().isEmpty() && current.crossings().isEmpty())) {
            clear();
            return;
        }

        long tick = level.getGameTime();
        // This is a reference check: a new geometry object is resampled at once, and an unchanged
        // one is resampled only after the interval, which re-reads surfaces whose chunks may have
        // loaded or changed.
        if (current == patch && tick < nextSample)
            return;
        patch = current;
        nextSample = tick + WORLD_SYNC_INTERVAL;

        var newSpans = new ArrayList<Span>();
        // Draw the tube somewhat narrower than the line's half width.
        double width = Math.clamp(current.lineHalfWidth() * 0.72, 0.8, 32.0);
        for (var reach : current.reaches())
            sampleReach(level, reach, width, newSpans);
        spans = newSpans;

        var newPlumes = new ArrayList<Plume>();
        for (var crossing : current.crossings()) {
            var centre = surface(level, crossing.x(), crossing.z(), crossing.y());
            // A crossing whose chunk isn't fully loaded is skipped until a later resample finds
            // it.
            if (centre == null)
                continue;
            // The box spans 22 blocks each way horizontally, from 1 below to 62 above the centre.
            var bounds = new AABB(
                    centre.add(-22.0, -1.0, -22.0),
                    centre.add(22.0, 62.0, 22.0));
            newPlumes.add(new Plume(centre, crossing.strength(), bounds));
        }
        plumes = newPlumes;
    }

    /**
     * Cut points lie on multiples of STEP in the coordinate along the line's direction, so reaches
     * on the same line share cut positions.
     */
    private static void sampleReach(ClientLevel level, VisionGeometry.Reach reach, double width,
                                    List<Span> output) {
        double dx = reach.x1() - reach.x0();
        double dz = reach.z1() - reach.z0();
        // A zero-length reach gives total 0, so the loop never runs and no spans are added.
        double total = Math.hypot(dx, dz);
        double ux = dx / total;
        double uz = dz / total;
        double lineOffset = reach.x0() * ux + reach.z0() * uz;
        double sampledFrom = 0;
        var from = surface(level, reach.x0(), reach.z0(), reach.y0());
        // The distance to the next step boundary; for example, lineOffset 13 gives 2 * 8 - 13 = 3,
        // so cuts fall 3, 11, 19 blocks into the reach.
        double sampledTo = (Math.floor(lineOffset / STEP) + 1) * STEP - lineOffset;

        while (sampledFrom < total) {
            double sampledAt = Math.min(total, sampledTo);
            double px = reach.x0() + ux * sampledAt;
            double pz = reach.z0() + uz * sampledAt;
            var to = surface(level, px, pz, reach.heightAt(sampledAt / total));
            // Pieces with an unloaded end are dropped, as are near-zero ones, which occur when the
            // start lies just below a step boundary.
            if (from != null && to != null && sampledAt - sampledFrom > 1.0E-3) {
                // Fades ramp from 0 to 1 over the 12 blocks nearest either end; a point 3 blocks
                // from an end fades to 0.25.
                double startFade = Math.clamp(Math.min(sampledFrom, total - sampledFrom)
                        / 12.0, 0.0, 1.0);
                double endFade = Math.clamp(Math.min(sampledAt, total - sampledAt)
                        / 12.0, 0.0, 1.0);
                var bounds = new AABB(from, to).inflate(width * 1.5 + 2, 22, width * 1.5 + 2);
                // along continues the line coordinate across pieces, and (-uz, ux) is the unit
                // normal in the XZ plane.
                output.add(new Span(from, to, lineOffset + sampledFrom, -uz, ux, width,
                        reach.strength(), startFade, endFade, bounds));
            }
            // A null end is carried forward, so no span bridges an unloaded gap.
            from = to;
            sampledFrom = sampledAt;
            sampledTo += STEP;
        }
    }

    /**
     * Returns null for a chunk that isn't fully loaded, or for an empty column; a finite height is
     * used as given, otherwise the point sits just above the WORLD_SURFACE height.
     */
    private static Vec3 surface(ClientLevel level, double x, double z, double height) {
        int surfaceX = Mth.floor(x);
        int surfaceZ = Mth.floor(z);
        var chunk = level.getChunkSource().getChunk(
                SectionPos.blockToSectionCoord(surfaceX),
                SectionPos.blockToSectionCoord(surfaceZ),
                ChunkStatus.FULL,
                false);
        if (chunk == null)
            return null;
        if (Double.isFinite(height))
            return new Vec3(x, height + 0.05, z);
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, surfaceX, surfaceZ);
        return y < level.getMinBuildHeight() ? null : new Vec3(x, y + 1.05, z);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (spans.isEmpty() && plumes.isEmpty()))
            return;
        var level = Minecraft.getInstance().level;
        // If the signals changed since the last sample, nothing is drawn until the next tick
        // rebuilds the caches.
        if (level == null || VisionSignals.read(level) != patch)
            return;
        // Adding the partial tick gives a time that moves smoothly between game ticks.
        double time = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        LeyVisionRenderer.draw(event, spans, plumes, time, VisionSignals.style());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the signals keeps a later session from reading the old geometry.
        VisionSignals.clear();
        clear();
    }

    private static void clear() {
        patch = VisionGeometry.EMPTY;
        spans = List.of();
        plumes = List.of();
        LeyVisionRenderer.clear();
    }

    record Span(Vec3 start, Vec3 end, double along, double nx, double nz, double width, float strength,
                double startFade, double endFade, AABB bounds) {
    }

    record Plume(Vec3 centre, float strength, AABB bounds) {
    }
}
