/*
 * Derives a deterministic network of straight ley segments and their crossing points (nexuses)
 * from a world seed and a dimension name, and answers point and chunk queries against it. Space is
 * cut into square tiles of profile.spacingBlocks(); each tile is compiled once from a 7x7 block of
 * neighbouring cells and kept in a small access-ordered cache, while surface heights from the
 * supplied NaturalHeight are cached the same way. Authored pins, with connectors to the two
 * nearest lines, sit in a separate overlay built once in the constructor, and every query merges
 * them with the procedural results. Both caches are guarded by locking on the map itself.
 */
package zone.moddev.mc.skysleylines.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.stream.Stream;

import zone.moddev.mc.skysleylines.api.LeyColumn;
import zone.moddev.mc.skysleylines.api.LeyFieldSampler;
import zone.moddev.mc.skysleylines.api.LeyProfile;
import zone.moddev.mc.skysleylines.api.LineReading;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusId;

/** Lazily compiled, cached lattice of procedural ley lines and nexuses, plus an overlay of authored pins. */
public final class LeyNetwork implements LeyFieldSampler {
    /**
     * Largest distance from a pin at which connections looks for a line; searchTiles rejects radii
     * above twice the spacing, so connections throws unless spacingBlocks is at least 256.
     */
    public static final int CONNECTOR_REACH = 512;
    /** Block width of one overlay index cell. */
    private static final int OVERLAY_TILE = 256;

    /**
     * Supplies the natural surface height of a column, or an empty value where there is none; a
     * null return makes naturalHeight throw.
     */
    @FunctionalInterface
    public interface NaturalHeight { OptionalInt at(int x, int z); }
    private record Cell(int x, int z) {}
    /**
     * A straight piece from (x, z) to (x + dx, z + dz) with intensity and end heights y0, y1;
     * procedural segments carry NaN heights, so height() returns NaN for them.
     */
    private record Segment(int cellX, int cellZ, double x, double z, double dx, double dz, double intensity,
                        double y0, double y1) {
        Segment(int cellX, int cellZ, double x, double z, double dx, double dz, double intensity) {
            this(cellX, cellZ, x, z, dx, dz, intensity, Double.NaN, Double.NaN);
        }
        /**
         * Projects the point onto the segment direction and clamps the result, so points beyond
         * either end map to that end (0 or 1).
         */
        double fraction(double px, double pz) {
            return Math.clamp(((px - x) * dx + (pz - z) * dz) / (dx * dx + dz * dz), 0.0, 1.0);
        }

        double height(double fraction) { return y0 + fraction * (y1 - y0); }

        double distance(double px, double pz) {
            double t = fraction(px, pz);
            return StrictMath.hypot(px - x - t * dx, pz - z - t * dz);
        }

        LineReading reading(double px, double pz) {
            double t = fraction(px, pz);
            double length = StrictMath.hypot(dx, dz);
            // Nearest point on the segment, its distance, and the unit direction obtained by
            // dividing dx, dz by the length.
            return new LineReading(x + t * dx, z + t * dz, distance(px, pz), dx / length, dz / length);
        }
    }
    /**
     * byChunk groups the tile's nexuses by the chunk containing them, so chunk queries avoid
     * scanning every nexus.
     */
    private record Tile(List<Segment> lines, List<Nexus> nexuses, Map<Long, List<Nexus>> byChunk) {}
    /** Block-space index holding only authored geometry. */
    private record OverlayTile(List<Nexus> nodes, List<Segment> lines) {
        static final OverlayTile EMPTY = new OverlayTile(List.of(), List.of());
    }
    /**
     * tiles maps a packed OVERLAY_TILE cell key to the pins and connectors whose reach touches
     * that cell; byChunk groups pins by chunk, like Tile.byChunk.
     */
    private record Overlay(Map<Long, OverlayTile> tiles, Map<Long, List<Nexus>> byChunk) {
        static final Overlay EMPTY = new Overlay(Map.of(), Map.of());
    }

    private final long salt;
    private final String dimension;
    private final LeyProfile profile;
    private final NaturalHeight height;
    private final boolean active;
    private final Overlay overlay;
    /**
     * Both caches evict by least recent access, so even a get changes the map and every access
     * must hold its lock.
     */
    private final Map<Cell, Tile> tiles = lru(128);
    private final Map<Long, OptionalInt> heights = lru(8192);

    public LeyNetwork(long seed, String dimension, LeyProfile profile, NaturalHeight height, boolean active) {
        this(seed, dimension, profile, height, active, List.of());
    }

    /** @param pins the dimension's saved pins; inactive fields ignore them entirely. */
    public LeyNetwork(long seed, String dimension, LeyProfile profile, NaturalHeight height, boolean active,
                      List<Nexus> pins) {
        // salt must be set before buildOverlay runs below, since connections compiles tiles whose
        // segments are derived from it.
        this.salt = mix(seed ^ dimensionHash(dimension) ^ 0x534b59534c455931L);
        this.dimension = dimension;
        this.profile = Objects.requireNonNull(profile);
        this.height = Objects.requireNonNull(height);
        this.active = active;
        // Built last because buildOverlay calls connections, which reads profile, height,
        // dimension and salt; an inactive field or an empty pin list shares the EMPTY instance,
        // which later methods test by identity.
        this.overlay = active && !pins.isEmpty() ? buildOverlay(pins) : Overlay.EMPTY;
    }

    /**
     * Access-ordered LinkedHashMap; after each insertion that pushes the size past limit, the
     * least recently used entry is removed.
     */
    private static <K, V> Map<K, V> lru(int limit) {
        return new LinkedHashMap<>(16, .75f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, V> entry) { return size() > limit; }
        };
    }
    /**
     * Folds each UTF-8 byte of the name into a 64-bit value by xor then multiply, so differently
     * named dimensions with the same seed get different salts.
     */
    private static long dimensionHash(String dimension) {
        long result = 0xcbf29ce484222325L;
        for (byte value : dimension.getBytes(StandardCharsets.UTF_8)) result = (result ^ (value & 255)) * 1099511628211L;
        return result;
    }
    /**
     * Scrambles all 64 bits with xor-shift and multiply rounds, so nearby inputs give unrelated
     * outputs.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits of a mixed hash of salt, cell and channel and scales by 2^-53, giving
     * a value in [0, 1); each channel number yields an independent value for the same cell.
     */
    private double unit(int x, int z, long channel) {
        return (mix(salt ^ mix(x * 0x9e3779b97f4a7c15L) ^ mix(z * 0xd1b54a32d192ed03L) ^ channel) >>> 11)
            * (1.0 / (1L << 53));
    }
    /**
     * The centre falls in the middle half of the cell: with spacing 256 and unit 0.5, x = (cx +
     * 0.25 + 0.25) * 256, i.e. 128 for cx = 0. The segment is three spacings long at a random
     * angle, starts half its length before the centre, and has intensity in [0.5, 1).
     */
    private Segment segment(int cx, int cz) {
        double spacing = profile.spacingBlocks();
        double x = (cx + .25 + unit(cx, cz, 1) * .5) * spacing;
        double z = (cz + .25 + unit(cx, cz, 2) * .5) * spacing;
        double angle = unit(cx, cz, 3) * Math.PI * 2.0;
        double dx = StrictMath.cos(angle) * spacing * 3.0;
        double dz = StrictMath.sin(angle) * spacing * 3.0;
        return new Segment(cx, cz, x - dx / 2.0, z - dz / 2.0, dx, dz, .5 + unit(cx, cz, 4) * .5);
    }
    /**
     * Compiling happens under the lock, so concurrent callers for one cell wait rather than
     * compile it twice.
     */
    private Tile tile(int cx, int cz) {
        Cell key = new Cell(cx, cz);
        synchronized (tiles) {
            Tile result = tiles.get(key);
            if (result == null) {
                result = compile(cx, cz);
                tiles.put(key, result);
            }
            return result;
        }
    }
    /**
     * Bounds are the tile square grown by the larger of line width and nexus radius, so the tile
     * holds everything that can affect a column inside it.
     */
    private Tile compile(int cx, int cz) {
        double spacing = profile.spacingBlocks();
        double margin = Math.max(profile.lineWidth(), profile.nexusRadius());
        double minX = cx * spacing - margin, minZ = cz * spacing - margin;
        double maxX = (cx + 1.0) * spacing + margin, maxZ = (cz + 1.0) * spacing + margin;
        List<Segment> lines = new ArrayList<>(), candidates = new ArrayList<>();
        // Every segment of the 7x7 neighbourhood becomes a candidate for strength boosts; only
        // those whose bounding box meets the grown bounds are kept as the tile's lines.
        for (int x = cx - 3; x <= cx + 3; x++)
            for (int z = cz - 3; z <= cz + 3; z++) {
                Segment line = segment(x, z);
                candidates.add(line);
                if (Math.max(line.x, line.x + line.dx) >= minX && Math.min(line.x, line.x + line.dx) <= maxX
                        && Math.max(line.z, line.z + line.dz) >= minZ && Math.min(line.z, line.z + line.dz) <= maxZ)
                    lines.add(line);
            }
        List<Nexus> nodes = new ArrayList<>();
        // Pairwise intersection by 2D cross products: t and u are the parameters along a and b;
        // parallel pairs and crossings outside either segment are skipped.
        for (int i = 0; i < lines.size(); i++) for (int j = i + 1; j < lines.size(); j++) {
            Segment a = lines.get(i), b = lines.get(j);
            double cross = a.dx * b.dz - a.dz * b.dx;
            if (Math.abs(cross) < 1.0e-10) continue;
            double ox = b.x - a.x, oz = b.z - a.z;
            double t = (ox * b.dz - oz * b.dx) / cross;
            double u = (ox * a.dz - oz * a.dx) / cross;
            if (t < 0 || t > 1 || u < 0 || u > 1) continue;
            double x = a.x + t * a.dx, z = a.z + t * a.dz;
            // A crossing inside the margin of a neighbouring tile is also produced by that tile,
            // which is why searches apply distinct() to merged tile nexuses.
            if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
            double strength = (a.intensity + b.intensity) / 2.0;
            // Each other candidate passing within lineWidth of the crossing adds a tenth of its
            // intensity, capped at 1: intensities 0.6 and 0.8 give 0.7, and one extra line of 0.5
            // raises it to 0.75.
            for (Segment extra : candidates) if (extra != a && extra != b && extra.distance(x, z) < profile.lineWidth())
                strength = Math.min(1.0, strength + .1 * extra.intensity);
            nodes.add(new Nexus(new NexusId(dimension, a.cellX, a.cellZ, b.cellX, b.cellZ), x, z, strength));
        }
        // Sorting by id gives a fixed order independent of cell iteration.
        nodes.sort(Comparator.comparing(Nexus::id));
        return new Tile(List.copyOf(lines), List.copyOf(nodes), indexChunks(nodes));
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z keeps a negative z from
     * filling the high bits, so key(1, -1) is 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) { return (long) x << 32 | z & 0xffffffffL; }

    /**
     * Chunk coordinates come from floor of the block coordinate shifted right by 4, so x = -0.5
     * lands in chunk -1, not 0.
     */
    private static Map<Long, List<Nexus>> indexChunks(List<Nexus> nodes) {
        HashMap<Long, List<Nexus>> chunks = new HashMap<>();
        for (Nexus node : nodes)
            chunks.computeIfAbsent(key((int) Math.floor(node.x()) >> 4, (int) Math.floor(node.z()) >> 4),
                ignored -> new ArrayList<>()).add(node);
        chunks.replaceAll((ignored, values) -> List.copyOf(values));
        return Map.copyOf(chunks);
    }

    @Override public List<Nexus> nexusesInChunk(int chunkX, int chunkZ) {
        // Chunks beyond plus or minus 2^27 are rejected so that shifting by 4 below cannot
        // overflow an int.
        if (!active || chunkX < -(1 << 27) || chunkX > (1 << 27) - 1
                || chunkZ < -(1 << 27) || chunkZ > (1 << 27) - 1) return List.of();
        int x = chunkX << 4, z = chunkZ << 4;
        int spacing = profile.spacingBlocks();
        // The tile is chosen by the chunk's minimum corner.
        int tx = Math.floorDiv(x, spacing), tz = Math.floorDiv(z, spacing);
        long key = key(chunkX, chunkZ);
        List<Nexus> seeded = tile(tx, tz).byChunk.getOrDefault(key, List.of());
        // With a small margin, a chunk straddling a tile boundary may hold nexuses that only the
        // neighbouring tiles index.
        int margin = Math.max(profile.lineWidth(), profile.nexusRadius());
        // The corner's tile already covers margin blocks past its far edge, so with a margin of 15
        // or more it spans the whole 16-block chunk; otherwise a chunk reaching into the next tile
        // needs that tile too. With spacing 100, chunk 6 starts at x = 96, so tx = 0 and endX = 1.
        if (margin < 15) {
            int endX = Math.floorDiv(x + 15, spacing), endZ = Math.floorDiv(z + 15, spacing);
            if (tx != endX || tz != endZ) seeded = mergeSeededChunk(key, tx, tz, endX, endZ, seeded);
        }
        if (overlay == Overlay.EMPTY) return seeded;
        List<Nexus> pinned = overlay.byChunk.get(key);
        // Pins are appended after the seeded nexuses without re-sorting; when only one list is
        // non-empty it is returned as is.
        if (pinned != null && !seeded.isEmpty()) {
            ArrayList<Nexus> merged = new ArrayList<>(seeded.size() + pinned.size());
            merged.addAll(seeded);
            merged.addAll(pinned);
            return List.copyOf(merged);
        }
        return pinned == null ? seeded : pinned;
    }

    /**
     * Visits every tile between the chunk's corners except the one already read; a single
     * non-empty adjacent list is adopted without copying, and only a second non-empty list
     * triggers merging, where a later entry with an equal id replaces the earlier one.
     */
    private List<Nexus> mergeSeededChunk(long key, int tx, int tz, int endX, int endZ, List<Nexus> seeded) {
        // TreeMap keeps the result sorted and deduplicates by id.
        TreeMap<NexusId, Nexus> merged = null;
        for (int cx = tx; cx <= endX; cx++) for (int cz = tz; cz <= endZ; cz++) {
            if (cx == tx && cz == tz) continue;
            List<Nexus> adjacent = tile(cx, cz).byChunk.get(key);
            if (adjacent == null) continue;
            if (seeded.isEmpty()) seeded = adjacent;
            else {
                if (merged == null) {
                    merged = new TreeMap<>();
                    for (Nexus node : seeded) merged.put(node.id(), node);
                }
                for (Nexus node : adjacent) merged.put(node.id(), node);
            }
        }
        return merged == null ? seeded : List.copyOf(merged.values());
    }

    /** Endpoint of a connector from a pin to a nearby line, with its surface height and strength. */
    public record Connection(double x, int y, double z, double strength) {}

    /** A candidate line with its nearest point to a pin. */
    private record Join(Segment line, LineReading point) {}

    /** Nexuses within twice the nexus radius of {@code pin}, sorted by id. */
    public List<Nexus> overlappingNexuses(Nexus pin) {
        // Both the tile search and the overlay search use the pin's coordinates truncated toward
        // zero, and the distance test is strict.
        int radius = 2 * profile.nexusRadius();
        int x = (int) pin.x(), z = (int) pin.z();
        return Stream.concat(searchTiles(x, z, radius).stream().flatMap(tile -> tile.nexuses.stream())
                .distinct(), overlayNear(x, z, radius).nodes.stream())
            .filter(other -> other.distanceSquared(x, z) < (double) radius * radius)
            .sorted(Comparator.comparing(Nexus::id)).toList();
    }

    /** Connectors to at most two nearest lines within reach of {@code pin}. */
    public List<Connection> connections(Nexus pin) {
        int x = (int) pin.x(), z = (int) pin.z();
        // Lines closer than 0.01 are dropped, so a line passing through the pin gets no connector;
        // ties in distance go to the lower cellX, then cellZ.
        return searchTiles(x, z, CONNECTOR_REACH).stream().flatMap(tile -> tile.lines.stream()).distinct()
            .map(line -> new Join(line, line.reading(x, z)))
            .filter(join -> join.point.distance() >= .01 && join.point.distance() <= CONNECTOR_REACH)
            .sorted(Comparator.comparingDouble((Join join) -> join.point.distance())
                .thenComparingInt(join -> join.line.cellX)
                .thenComparingInt(join -> join.line.cellZ))
            .<Connection>map(join -> {
                var point = join.point;
                // Because limit(2) comes after the null filter, a nearest line over a column
                // without surface is skipped and the next line is tried.
                var surface = naturalHeight((int) Math.floor(point.x()), (int) Math.floor(point.z()));
                // A column without a natural surface gives no connector endpoint.
                return surface.isEmpty() ? null : new Connection(point.x(), surface.getAsInt(), point.z(),
                    Math.min(pin.strength(), join.line.intensity));
            }).filter(Objects::nonNull).limit(2).toList();
    }

    /** Index pins and their connectors by the overlay cells their influence can reach. */
    private Overlay buildOverlay(List<Nexus> input) {
        // Sort so the result does not depend on input order.
        List<Nexus> pins = input.stream().sorted(Comparator.comparing(Nexus::id)).toList();
        // Each pin is indexed into every overlay cell its radius square touches: a pin at (250,
        // 10) with radius 16 spans x 234..266 and z -6..26, i.e. cells 0..1 by -1..0, four cells.
        HashMap<Long, OverlayTile> tiles = new HashMap<>();
        for (var pin : pins) {
            int radius = profile.nexusRadius();
            index(tiles, pin.x() - radius, pin.z() - radius, pin.x() + radius, pin.z() + radius, pin, null);
            int width = profile.lineWidth();
            // Each connector runs from the pin's authored height to the line's surface height.
            for (var join : connections(pin)) {
                // The connector starts at the pin and ends at the line point; orElseThrow means
                // each pin must carry an authored height. Cell 0, 0 is a placeholder, since these
                // segments are never grouped by cell.
                Segment line = new Segment(0, 0, pin.x(), pin.z(), join.x - pin.x(),
                    join.z - pin.z(), join.strength, pin.authoredY().orElseThrow(), join.y);
                index(tiles, Math.min(pin.x(), join.x) - width, Math.min(pin.z(), join.z) - width,
                    Math.max(pin.x(), join.x) + width, Math.max(pin.z(), join.z) + width, null, line);
            }
        }
        // Freezes the mutable lists built by index into immutable copies.
        tiles.replaceAll((ignored, tile) -> new OverlayTile(List.copyOf(tile.nodes), List.copyOf(tile.lines)));
        return new Overlay(Map.copyOf(tiles), indexChunks(pins));
    }

    /**
     * Exactly one of node and line is meant to be set: a non-null node is added to the nodes list,
     * otherwise line is added to the lines list.
     */
    private static void index(Map<Long, OverlayTile> tiles, double minX, double minZ,
                              double maxX, double maxZ, Nexus node, Segment line) {
        for (int x = overlayCell(minX); x <= overlayCell(maxX); x++)
            for (int z = overlayCell(minZ); z <= overlayCell(maxZ); z++) {
                var tile = tiles.computeIfAbsent(key(x, z),
                    ignored -> new OverlayTile(new ArrayList<>(), new ArrayList<>()));
                if (node != null) tile.nodes.add(node);
                else tile.lines.add(line);
            }
    }

    /**
     * floor rather than a cast, so negative coordinates fall into negative cells: -1 lands in cell
     * -1.
     */
    private static int overlayCell(double coordinate) { return (int) Math.floor(coordinate / OVERLAY_TILE); }

    /**
     * Returns the shared EMPTY instance for cells without authored geometry, which authoredAt
     * tests by identity.
     */
    private OverlayTile overlayAt(int x, int z) {
        return overlay.tiles.getOrDefault(key(Math.floorDiv(x, OVERLAY_TILE), Math.floorDiv(z, OVERLAY_TILE)),
            OverlayTile.EMPTY);
    }

    /**
     * Only the column's own overlay cell is consulted, which suffices because index placed each
     * item in every cell its reach can touch.
     */
    private List<LeyColumn.Influence> authoredAt(int x, int z) {
        if (overlay == Overlay.EMPTY) return List.of();
        var tile = overlayAt(x, z);
        if (tile == OverlayTile.EMPTY) return List.of();
        var influences = new ArrayList<LeyColumn.Influence>();
        for (var node : tile.nodes) {
            double distance = Math.sqrt(node.distanceSquared(x, z));
            int radius = profile.nexusRadius();
            // Strength falls linearly to zero at the radius: strength 0.8, radius 32 and distance
            // 8 give 0.6.
            if (distance < radius) influences.add(new LeyColumn.Influence(node.authoredY().orElseThrow(),
                node.strength() * (1.0 - distance / radius), distance, radius, node));
        }
        for (var line : tile.lines) {
            double distance = line.distance(x, z);
            int width = profile.lineWidth();
            // Authored lines count at half their intensity, fading out across the line width.
            if (distance < width) influences.add(new LeyColumn.Influence(line.height(line.fraction(x, z)),
                line.intensity * .5 * (1.0 - distance / width), distance, width, null));
        }
        return influences;
    }

    /**
     * Gathers overlay items from every cell touched by the radius square; the linked sets drop
     * items indexed into several cells while keeping first-seen order.
     */
    private OverlayTile overlayNear(int x, int z, int radius) {
        if (overlay == Overlay.EMPTY) return OverlayTile.EMPTY;
        var nodes = new LinkedHashSet<Nexus>();
        var lines = new LinkedHashSet<Segment>();
        for (int cx = overlayCell(x - (double) radius); cx <= overlayCell(x + (double) radius); cx++)
            for (int cz = overlayCell(z - (double) radius); cz <= overlayCell(z + (double) radius); cz++) {
                var tile = overlay.tiles.get(key(cx, cz));
                if (tile != null) {
                    nodes.addAll(tile.nodes);
                    lines.addAll(tile.lines);
                }
            }
        return new OverlayTile(List.copyOf(nodes), List.copyOf(lines));
    }

    private OptionalInt naturalHeight(int x, int z) {
        long key = key(x, z);
        // height.at runs while the lock is held, so a slow supplier blocks other height lookups.
        synchronized (heights) {
            OptionalInt result = heights.get(key);
            if (result == null) {
                result = Objects.requireNonNull(height.at(x, z));
                heights.put(key, result);
            }
            return result;
        }
    }

    @Override public LeyColumn sampleColumn(int x, int z) {
        if (!active) return LeyColumn.inactive();
        // Only the column's own tile is read, relying on compile having grown its bounds by the
        // line width and nexus radius.
        Tile tile = tile(Math.floorDiv(x, profile.spacingBlocks()), Math.floorDiv(z, profile.spacingBlocks()));
        double lineStrength = 0.0, distance = Double.POSITIVE_INFINITY;
        for (Segment line : tile.lines) {
            double d = line.distance(x, z);
            distance = Math.min(distance, d);
            // Line strength is the strongest single line at half its intensity, fading to zero
            // across lineWidth; distance tracks the nearest procedural line regardless of width.
            lineStrength = Math.max(lineStrength, line.intensity * .5 * Math.max(0, 1 - d / profile.lineWidth()));
        }
        Nexus closest = null;
        double nexusDistance = Double.POSITIVE_INFINITY, nexusStrength = 0.0;
        for (Nexus node : tile.nexuses) {
            double d = StrictMath.sqrt(node.distanceSquared(x, z));
            if (d < profile.nexusRadius()) {
                nexusStrength = Math.max(nexusStrength, node.strength() * (1 - d / profile.nexusRadius()));
                // Nearest nexus within the radius wins, with equal distances settled by the lower
                // id; closest cannot be null here because the first nexus in range always passes
                // the strict comparison against infinity.
                if (d < nexusDistance || d == nexusDistance && node.id().compareTo(closest.id()) < 0) {
                    closest = node;
                    nexusDistance = d;
                }
            }
        }
        OptionalInt surface = naturalHeight(x, z);
        // A column without a natural surface is reported inactive, even when authored geometry
        // reaches it.
        if (surface.isEmpty()) return LeyColumn.inactive();
        return new LeyColumn(true, surface.getAsInt(), profile.verticalReach(), lineStrength, nexusStrength,
            Optional.ofNullable(closest), distance, nexusDistance, authoredAt(x, z));
    }

    /** All compiled tiles overlapping the square of {@code radius} around the point. */
    private List<Tile> searchTiles(int x, int z, int radius) {
        // Radius must be positive and at most the smaller of 4096 and twice the spacing, which
        // bounds how many tiles a query can compile.
        if (radius <= 0 || radius > Math.min(4096, profile.spacingBlocks() * 2))
            throw new IllegalArgumentException("Search radius out of bounds");
        var result = new ArrayList<Tile>();
        int spacing = profile.spacingBlocks();
        // Add in a 64-bit domain so coordinates near the int limits do not overflow.
        int minX = (int) Math.floorDiv((long) x - radius, spacing);
        int maxX = (int) Math.floorDiv((long) x + radius, spacing);
        int minZ = (int) Math.floorDiv((long) z - radius, spacing);
        int maxZ = (int) Math.floorDiv((long) z + radius, spacing);
        for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) result.add(tile(cx, cz));
        return result;
    }

    /**
     * Includes nexuses exactly at the radius; equal distances are settled by id, so the result
     * does not depend on stream order.
     */
    @Override public Optional<Nexus> nearestNexus(int x, int z, int radius) {
        if (!active) return Optional.empty();
        return Stream.concat(searchTiles(x, z, radius).stream().flatMap(t -> t.nexuses.stream()).distinct(),
                overlayNear(x, z, radius).nodes.stream())
            .filter(n -> n.distanceSquared(x, z) <= (double) radius * radius)
            .min(Comparator.comparingDouble((Nexus n) -> n.distanceSquared(x, z)).thenComparing(Nexus::id));
    }

    /**
     * Procedural and connector segments compete alike; ties in distance are settled by the nearest
     * point's x, then z.
     */
    @Override public Optional<LineReading> nearestLine(int x, int z, int radius) {
        if (!active) return Optional.empty();
        return Stream.concat(searchTiles(x, z, radius).stream().flatMap(t -> t.lines.stream()).distinct(),
                overlayNear(x, z, radius).lines.stream())
            .map(l -> l.reading(x, z))
            .filter(l -> l.distance() <= radius)
            .min(Comparator.comparingDouble(LineReading::distance)
                .thenComparingDouble(LineReading::x).thenComparingDouble(LineReading::z));
    }

    /** Lines and nexuses within 384 blocks of the point, clipped to that radius for display. */
    public VisionGeometry vision(int x, int z) {
        // region and nearby are gathered once and reused for both lines and nexuses.
        if (!active) return VisionGeometry.EMPTY;
        int radius = VisionGeometry.RADIUS;
        var region = searchTiles(x, z, radius);
        var nearby = overlayNear(x, z, radius);
        // Lines are ranked by distance before clipping, and those clipping to nothing are removed
        // before the MAX_REACHES limit is applied.
        var reaches = Stream.concat(region.stream().flatMap(tile -> tile.lines.stream()).distinct(),
                nearby.lines.stream())
            .sorted(Comparator.comparingDouble((Segment line) -> line.distance(x, z))
                .thenComparingInt(Segment::cellX).thenComparingInt(Segment::cellZ))
            .map(line -> clip(line, x, z, radius)).filter(Objects::nonNull).limit(VisionGeometry.MAX_REACHES).toList();
        // The radius squared here is an int product, unlike the double products used in the other
        // searches; a nexus without an authored height reports NaN.
        var crossings = Stream.concat(region.stream()
                .flatMap(tile -> tile.nexuses.stream()).distinct(), nearby.nodes.stream())
            .filter(node -> node.distanceSquared(x, z) <= radius * radius)
            .sorted(Comparator.comparingDouble((Nexus node) -> node.distanceSquared(x, z))
                .thenComparing(Nexus::id))
            .limit(VisionGeometry.MAX_CROSSINGS).map(node -> new VisionGeometry.Crossing(node.x(), node.z(),
                visionStrength(node.strength()), node.authoredY().isPresent()
                    ? node.authoredY().getAsInt() : Double.NaN))
            .toList();
        return new VisionGeometry(profile.lineWidth(), reaches, crossings);
    }

    /** Keeps a displayed strength strictly positive. */
    private static float visionStrength(double strength) {
        // Float.MIN_VALUE is the smallest positive float, so zero, negative or underflowing
        // strengths are raised to it.
        return Math.max(Float.MIN_VALUE, (float) strength);
    }

    /**
     * Intersects the segment with the circle around the point: along is the projection on the line
     * direction, across the signed perpendicular offset, and half the half-chord. With length 300,
     * along 100, across 0 and radius 384, first = max(0, -284) = 0 and last = min(300, 484) = 300,
     * keeping the whole line.
     */
    private static VisionGeometry.Reach clip(Segment line, double x, double z, double radius) {
        double length = Math.hypot(line.dx, line.dz), ux = line.dx / length, uz = line.dz / length;
        double along = (x - line.x) * ux + (z - line.z) * uz;
        double across = (x - line.x) * uz - (z - line.z) * ux;
        if (Math.abs(across) >= radius) return null;
        double half = Math.sqrt(radius * radius - across * across);
        double first = Math.max(0, along - half), last = Math.min(length, along + half);
        // Pieces shorter than 0.01 blocks, such as a line that only grazes the circle, are
        // dropped.
        if (last - first < .01) return null;
        return new VisionGeometry.Reach(line.x + first * ux, line.z + first * uz,
            line.x + last * ux, line.z + last * uz, visionStrength(line.intensity),
            line.height(first / length), line.height(last / length));
    }

    /**
     * Read under the same locks as the caches, since the maps are not thread-safe on their own.
     */
    public int cachedTileCount() { synchronized (tiles) { return tiles.size(); } }
    public int cachedHeightCount() { synchronized (heights) { return heights.size(); } }
}
