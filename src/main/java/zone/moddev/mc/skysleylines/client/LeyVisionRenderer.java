/*
 * Builds one translucent quad mesh per call to draw the ley vision overlay, then submits it in a
 * single draw with the shared render type. For each span and plume, draw scales strength by
 * horizontal distance from the camera, skips faint or off-screen entries, and picks a painter from
 * the style's pattern. Painters turn spans and plumes into ribbons, filaments, motes and wedges
 * through the Paint record, which writes camera-relative vertices into the current buffer. The
 * native byte storage is created on first draw, reused by later frames and released by clear,
 * after which the next draw allocates it again.
 */
package zone.moddev.mc.skysleylines.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import zone.moddev.mc.skysleylines.api.LeyVisionStyle;

/** Draws the ley line vision geometry for spans and plumes in the chosen style. */
final class LeyVisionRenderer {
  /**
   * Writes colour only, with culling off and translucent blending, so stacked layers blend instead
   * of hiding each other and every quad shows from both sides; the QUADS mode must match the
   * BufferBuilder opened in draw.
   */
  private static final RenderType ENERGY = RenderType.create(
      "skysleylines_vision", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 65536,
      RenderType.CompositeState.builder()
          .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
          .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
          .setCullState(RenderStateShard.NO_CULL)
          .setWriteMaskState(RenderStateShard.COLOR_WRITE)
          .createCompositeState(false));
  /**
   * riverColour matches colours by these exact values, so each palette entry must stay distinct
   * for its remapping to apply.
   */
  private static final int DEEP_BLUE = 0x456bff;
  private static final int CYAN = 0x4fe7ff;
  private static final int WHITE_BLUE = 0xd5faff;
  private static final int VIOLET = 0xa16aff;
  private static final int LAVENDER = 0xe5c9ff;
  /**
   * Native buffer shared by every draw call; clear closes it and resets it to null so it is never
   * closed twice.
   */
  private static ByteBufferBuilder storage;

  private LeyVisionRenderer() {}

  static void draw(RenderLevelStageEvent event, List<LeyVisionClient.Span> spans,
      List<LeyVisionClient.Plume> plumes, double time, LeyVisionStyle style) {
    if (storage == null) storage = new ByteBufferBuilder(65536);
    Vec3 camera = event.getCamera().getPosition();
    var mesh = new BufferBuilder(
        storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    var paint = new Paint(mesh, event.getPoseStack().last().pose(), camera, style);
    for (LeyVisionClient.Span span : spans) {
      // Each end fades separately, so a span can fade out along its length; a span is kept while
      // either end is above 0.01.
      double start = distanceFade(span.start(), camera) * span.startFade() * span.strength();
      double end = distanceFade(span.end(), camera) * span.endFade() * span.strength();
      if (Math.max(start, end) <= 0.01 || !event.getFrustum().isVisible(span.bounds())) continue;
      switch (style.pattern()) {
        case RIVER -> river(paint, span, time, start, end);
        case CRACKLE -> crackle(paint, span, time, start, end);
        case SPARKLES -> sparkle(paint, span.start(), time, slot(span), start);
        case GLOW -> glow(paint, span, start, end);
      }
    }
    for (LeyVisionClient.Plume plume : plumes) {
      double strength = distanceFade(plume.centre(), camera) * plume.strength();
      if (strength <= 0.01 || !event.getFrustum().isVisible(plume.bounds())) continue;
      Vec3 centre = plume.centre();
      switch (style.pattern()) {
        case RIVER -> nexus(paint, centre, time, strength);
        case CRACKLE -> halo(paint, centre, 2.1, strength * (42.0 + 13.0 * Math.sin(time * 0.09)));
        case SPARKLES -> crossingSparkles(paint, centre, time, strength);
        case GLOW -> halo(paint, centre, 4.8, strength * 65.0);
      }
    }
    // A null result is skipped, so a frame with nothing visible issues no draw call.
    MeshData data = mesh.build();
    if (data != null) ENERGY.draw(data);
  }

  static void clear() {
    if (storage != null) { storage.close(); storage = null; }
  }

  private static double distanceFade(Vec3 point, Vec3 camera) {
    // Only horizontal distance counts: at 272 blocks or less this is 1, at 296 it is (320 - 296) /
    // 48 = 0.5, and from 320 blocks on it is 0.
    return Math.clamp((320.0 - Math.hypot(point.x - camera.x, point.z - camera.z)) / 48.0,
        0.0, 1.0);
  }

  private static long slot(LeyVisionClient.Span span) {
    // Groups spans into 8-block bins by their along distance; Math.round rounds halves up, so
    // along 20 gives 2.5 and slot 3.
    return Math.round(span.along() / 8.0);
  }

  private static void crackle(Paint paint, LeyVisionClient.Span span, double time,
      double startAlpha, double endAlpha) {
    double scale = paint.style().scale();
    double nx = span.nx(), nz = span.nz();
    long segment = slot(span);
    // Adding the segment index offsets each bin's wobble, so neighbouring spans do not twitch in
    // step.
    double jagged = time * 0.095 + segment * 0.83;
    Vec3 a = offset(span.start(), nx, nz,
        Math.sin(jagged) * 0.2 * scale, 0.23 * scale);
    // The end uses the phase 0.83 ahead, so the line leans sideways rather than shifting as one
    // piece.
    Vec3 b = offset(span.end(), nx, nz,
        Math.sin(jagged + 0.83) * 0.2 * scale, 0.23 * scale);
    int teal = paint.style().lineRgb();
    double pulse = 0.65 + 0.35 * Math.sin(jagged);
    paint.filament(a, b, nx, nz, 0.052 * scale, teal,
        startAlpha * 113.0 * pulse, endAlpha * 113.0 * pulse);
    // The flash index changes every 11 time units, so a branch decision holds that long before
    // noise is drawn again.
    long flash = (long) (time / 11.0);
    if (noise(segment, flash) > 0.86) {
      Vec3 fork = a.lerp(b, 0.33);
      // Uses the neighbouring seed so the branch side varies independently of whether the branch
      // appears.
      double side = noise(segment + 1L, flash) > 0.5 ? 1.0 : -1.0;
      Vec3 middle = offset(a.lerp(b, 0.5), nx, nz, side * 0.34 * scale, 0.46 * scale);
      Vec3 tip = offset(a.lerp(b, 0.68), nx, nz, side * 0.72 * scale, 0.33 * scale);
      double brightness = Math.min(startAlpha, endAlpha) * 126.0;
      paint.filament(fork, middle, nx, nz, 0.041 * scale, teal, brightness, brightness);
      // The last branch piece ends at alpha 0 so the fork tapers out at its tip.
      paint.filament(middle, tip, nx, nz, 0.03 * scale, teal, brightness, 0);
    }
  }

  private static void sparkle(Paint paint, Vec3 base, double time, long slot, double strength) {
    // Seeding by slot gives every 8-block bin its own fixed phase, so sparkles along a line
    // flicker out of step.
    double phase = noise(slot, 13) * Math.PI * 2.0;
    double flicker = 0.5 + 0.5 * Math.sin(time * 0.072 + phase);
    double size = (0.07 + 0.08 * flicker) * paint.style().scale();
    double lift = (0.28 + 0.1 * Math.sin(time * 0.04 + phase)) * paint.style().scale();
    mote(paint, base.add(0, lift, 0), size, paint.style().lineRgb(),
        strength * (68.0 + 135.0 * flicker));
  }

  private static void crossingSparkles(Paint paint, Vec3 centre, double time, double strength) {
    // Seeded from the plume's floored block position, so the 14 motes keep the same layout from
    // frame to frame.
    long seed = (long) Math.floor(centre.x) * 31L + (long) Math.floor(centre.z);
    double scale = paint.style().scale();
    for (int index = 0; index < 14; index++) {
      double angle = noise(seed, index) * Math.PI * 2.0;
      // Motes land between 0.3 and 2.8 blocks out before scaling, since noise stays below 1.
      double distance = (0.3 + noise(seed + 7L, index) * 2.5) * scale;
      double flicker = 0.5 + 0.5 * Math.sin(time * 0.065 + index * 2.1);
      Vec3 point = centre.add(
          distance * Math.cos(angle), (0.2 + 0.33 * flicker) * scale,
          distance * Math.sin(angle));
      mote(paint, point, (0.08 + 0.09 * flicker) * scale, paint.style().nexusRgb(),
          strength * (76.0 + 112.0 * flicker));
    }
  }

  private static void mote(Paint paint, Vec3 centre, double size, int rgb, double alpha) {
    // (nx, nz) is perpendicular to the horizontal direction to the camera, so the diamond turns to
    // face the viewer around the vertical axis.
    double facing = Math.atan2(paint.camera().z - centre.z, paint.camera().x - centre.x);
    double nx = Math.sin(facing), nz = -Math.cos(facing);
    Vec3 left = centre.add(0, -size, 0);
    Vec3 right = offset(centre, nx, nz, size, 0);
    Vec3 top = centre.add(0, size, 0);
    Vec3 lower = offset(centre, nx, nz, -size, 0);
    // Vertices go bottom, one side, top, other side; the bottom is dimmer so each mote brightens
    // upward.
    paint.quad(left, right, top, lower, rgb, rgb,
        alpha * 0.45, alpha, alpha * 0.55, alpha);
  }

  private static void glow(Paint paint, LeyVisionClient.Span span,
      double startAlpha, double endAlpha) {
    // A span width of 10 gives 3.2 and a width of 1 gives 0.32, clamped up to 0.65, before style
    // scaling.
    double width = Math.clamp(span.width() * 0.32, 0.65, 4.0) * paint.style().scale();
    Vec3 a = span.start().add(0, 0.14, 0), b = span.end().add(0, 0.14, 0);
    int rgb = paint.style().lineRgb();
    // Two half bands meet at alpha 70 on the centre line and fall to 0 at both edges, giving a
    // soft glow.
    paint.band(a, b, span.nx(), span.nz(), -width, 0,
        rgb, rgb, 0, 70, startAlpha, endAlpha);
    paint.band(a, b, span.nx(), span.nz(), 0, width,
        rgb, rgb, 70, 0, startAlpha, endAlpha);
  }

  private static void halo(Paint paint, Vec3 centre, double radius, double alpha) {
    centre = centre.add(0, 0.18, 0);
    double scale = paint.style().scale();
    int rgb = paint.style().nexusRgb();
    int sides = 20;
    Vec3 last = centre.add(radius * scale, 0, 0);
    // Each of the 20 wedges repeats the centre as its fourth vertex, making a triangle bright at
    // the centre and clear at the rim.
    for (int side = 1; side <= sides; side++) {
      double angle = side * Math.PI * 2 / sides;
      Vec3 point = centre.add(
          radius * scale * Math.cos(angle), 0, radius * scale * Math.sin(angle));
      paint.quad(centre, last, point, centre, rgb, rgb, alpha, 0, 0, alpha);
      last = point;
    }
  }

  private static void river(Paint paint, LeyVisionClient.Span span, double time,
      double startAlpha, double endAlpha) {
    double length = Math.hypot(span.end().x - span.start().x, span.end().z - span.start().z);
    // The end's along value is the start's plus the horizontal length, so the wave at this end
    // matches what a span starting at that along value computes at its own start.
    double startAlong = span.along(), endAlong = startAlong + length;
    double scale = paint.style().scale();
    double nx = span.nx(), nz = span.nz();
    double width = span.width() * scale;
    Vec3 a = wave(span.start().add(0, 1.15, 0), nx, nz, width, startAlong, time);
    Vec3 b = wave(span.end().add(0, 1.15, 0), nx, nz, width, endAlong, time);

    // The four bands form a cross-section whose alpha climbs 0, 104, 140, then falls 104, 0 across
    // the width, brightest and cyan in the middle.
    paint.band(a, b, nx, nz, -width, -width * 0.55,
        DEEP_BLUE, DEEP_BLUE, 0, 104, startAlpha, endAlpha);
    paint.band(a, b, nx, nz, -width * 0.55, 0,
        DEEP_BLUE, CYAN, 104, 140, startAlpha, endAlpha);
    paint.band(a, b, nx, nz, 0, width * 0.55,
        CYAN, DEEP_BLUE, 140, 104, startAlpha, endAlpha);
    paint.band(a, b, nx, nz, width * 0.55, width,
        DEEP_BLUE, DEEP_BLUE, 104, 0, startAlpha, endAlpha);

    // The curtain's top rises 1.9 to 7.1 blocks above the ribbon and travels along the line over
    // time.
    Vec3 ta = a.add(0, 4.5 + 2.6 * Math.sin(startAlong * 0.13 - time * 0.11), 0);
    Vec3 tb = b.add(0, 4.5 + 2.6 * Math.sin(endAlong * 0.13 - time * 0.11), 0);
    paint.quad(a, b, tb, ta, CYAN, VIOLET,
        94.0 * startAlpha, 94.0 * endAlpha, 0, 0);

    for (int strand = 0; strand < 3; strand++) {
      // Lanes sit at -0.34, 0 and 0.34 of the width and rise 1.2, 2.2 and 3.2 blocks, with the
      // middle strand drawn white-blue.
      double lane = (strand - 1) * 0.34;
      double phase = strand * 1.7;
      double frequency = 0.075 + strand * 0.021;
      Vec3 ea = offset(a, nx, nz,
          width * (lane + Math.sin(startAlong * frequency - time * 0.16 + phase) * 0.16), 1.2 + strand);
      Vec3 eb = offset(b, nx, nz,
          width * (lane + Math.sin(endAlong * frequency - time * 0.16 + phase) * 0.16), 1.2 + strand);
      int rgb = strand == 1 ? WHITE_BLUE : CYAN;
      paint.filament(ea, eb, nx, nz, 0.11 + width * 0.01, rgb,
          169.0 * startAlpha * pulse(startAlong, time, phase),
          169.0 * endAlpha * pulse(endAlong, time, phase));
    }

    // The 0.001 nudge keeps an along value just under a multiple of 8 from dropping into the
    // previous segment; along 16 gives segment 2.
    long segment = (long) Math.floor((startAlong / 8.0) + 0.001);
    // Flashes are re-rolled every 4 time units, so a strike holds that long.
    long flash = (long) Math.floor(time / 4.0);
    if (noise(segment, flash) > 0.76) {
      double side = noise(segment + 17L, flash) > 0.5 ? 1.0 : -1.0;
      Vec3 f0 = a.lerp(b, 0.24).add(0, 1.2, 0);
      Vec3 f1 = offset(a.lerp(b, 0.43), nx, nz, width * side * 0.32, 3.6 + width * 0.23);
      Vec3 f2 = offset(a.lerp(b, 0.55), nx, nz, width * side * 0.69, 2.5 + width * 0.14);
      Vec3 f3 = offset(b, nx, nz, width * side * 0.88, 5.0 + width * 0.27);
      // The dimmer end sets the bolt's brightness, so a bolt never outshines the faded part of its
      // span.
      double alpha = 204.0 * Math.min(startAlpha, endAlpha);
      paint.filament(f0, f1, nx, nz, 0.23, WHITE_BLUE, alpha, alpha);
      paint.filament(f1, f2, nx, nz, 0.18, WHITE_BLUE, alpha, alpha * 0.76);
      paint.filament(f2, f3, nx, nz, 0.12, CYAN, alpha * 0.76, 0);
    }
  }

  private static double pulse(double along, double time, double phase) {
    return 0.6 + 0.4 * Math.sin(along * 0.17 - time * 0.36 + phase);
  }

  private static Vec3 wave(Vec3 point, double nx, double nz, double width,
      double along, double time) {
    double horizontal = width * 0.08 * Math.sin(along * 0.1 - time * 0.09);
    // Lift swings between 0.25 and 1.45 blocks, in a different rhythm from the sideways sway.
    double lift = 0.85 + 0.6 * Math.sin(along * 0.14 - time * 0.14);
    return offset(point, nx, nz, horizontal, lift);
  }

  private static Vec3 offset(Vec3 point, double nx, double nz, double width, double lift) {
    return point.add(nx * width, lift, nz * width);
  }

  private static void nexus(Paint paint, Vec3 source, double time, double strength) {
    Vec3 centre = source.add(0, 1.15, 0);
    double scale = paint.style().scale();
    Vec3 foot = centre.add(0, 0.4 * scale, 0);
    Vec3 waist = centre.add(scale * 1.1 * Math.sin(time * 0.05), 13.0 * scale,
        scale * 1.1 * Math.cos(time * 0.05));
    Vec3 tip = waist.add(scale * 1.8 * Math.cos(time * 0.07),
        scale * (24.0 + 2.0 * Math.sin(time * 0.14)), scale * 1.8 * Math.sin(time * 0.07));

    for (int wing = 0; wing < 3; wing++) {
      // Wings sit 60 degrees apart and each extends to both sides, so the three form six spokes
      // around the column.
      double angle = time * 0.027 + wing * Math.PI / 3.0;
      double nx = Math.cos(angle), nz = Math.sin(angle);
      paint.band(foot, waist, nx, nz, -5.4 * scale, 0,
          VIOLET, LAVENDER, 0, 121, strength, strength);
      paint.band(foot, waist, nx, nz, 0, 5.4 * scale,
          LAVENDER, VIOLET, 121, 0, strength, strength);
      // Each tip quad repeats the tip point, making a triangle that narrows from the waist to the
      // tip.
      paint.quad(offset(waist, nx, nz, -5.4 * scale, 0), waist, tip, tip,
          VIOLET, LAVENDER, 0, 121.0 * strength, 0, 0);
      paint.quad(waist, offset(waist, nx, nz, 5.4 * scale, 0), tip, tip,
          LAVENDER, VIOLET, 121.0 * strength, 0, 0, 0);
    }

    for (int ring = 0; ring < 2; ring++) {
      double radius = scale * (8 + ring * 5 + Math.sin(time * 0.08) * 0.7);
      double spin = time * (ring == 0 ? 0.026 : -0.018);
      for (int segment = 0; segment < 32; segment++) {
        double a0 = spin + segment * Math.PI * 2 / 32.0;
        // Ring 0 arcs span exactly one 32nd of a turn and close into a solid ring; ring 1 arcs
        // cover 0.68 of that and leave gaps.
        double a1 = a0 + Math.PI / 16.0 * (ring == 0 ? 1.0 : 0.68);
        Vec3 start = orbit(centre, a0, radius, ring);
        Vec3 end = orbit(centre, a1, radius, ring);
        paint.filament(start, end, Math.cos(a0), Math.sin(a0), ring == 0 ? 0.46 : 0.27,
            ring == 0 ? LAVENDER : CYAN, 204.0 * strength, 176.0 * strength);
      }
    }

    for (int petal = 0; petal < 3; petal++) {
      double base = time * 0.035 + petal * Math.PI * 2 / 3.0;
      Vec3 a = orbit(centre, base, 6.0, 0);
      for (int step = 1; step <= 6; step++) {
        double t = step / 6.0;
        double angle = base + t * 2.5;
        // Each petal spirals inward from 6 blocks to 0.6 while climbing 32 blocks and turning 2.5
        // radians, fading to 15 percent at the top.
        double distance = 6.0 * (1.0 - t) + 0.6;
        Vec3 b = orbit(centre, angle, distance, 0).add(0, t * 32.0, 0);
        double alpha = strength * (1.0 - t * 0.85);
        paint.filament(a, b, Math.cos(angle), Math.sin(angle), 0.30,
            LAVENDER, 202.0 * alpha, 177.0 * alpha);
        a = b;
      }
    }
  }

  private static Vec3 orbit(Vec3 centre, double angle, double radius, int ring) {
    // Ring 0 stays flat at 0.35; ring 1's height follows the angle between 0.95 and 4.55, tilting
    // the outer ring.
    return centre.add(radius * Math.cos(angle), 0.35 + ring * (2.4 + 1.8 * Math.sin(angle)),
        radius * Math.sin(angle));
  }

  /** Hashes the two values into a deterministic number in [0, 1). */
  private static double noise(long slot, long flash) {
    long value = slot * 0x9e3779b97f4a7c15L ^ flash * 0xd1b54a32d192ed03L;
    value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
    // Shifting right by 11 keeps the top 53 bits, and multiplying by 2^-53 maps them into [0, 1).
    return ((value ^ value >>> 27) >>> 11) * 0x1.0p-53;
  }

  /**
   * Holds the per-frame buffer, pose, camera and style so painters share one vertex sink;
   * camera-relative positions keep float coordinates small.
   */
  private record Paint(BufferBuilder vertices, Matrix4f pose, Vec3 camera, LeyVisionStyle style) {
    /**
     * Remaps the river palette to the style; DEEP_BLUE and WHITE_BLUE keep their values only while
     * the style's line colour is CYAN itself, and LAVENDER only while the nexus colour is VIOLET.
     */
    private int riverColour(int rgb) {
      if (rgb == CYAN) return style.lineRgb();
      if (rgb == VIOLET) return style.nexusRgb();
      if (rgb == DEEP_BLUE && style.lineRgb() != CYAN) return mix(style.lineRgb(), 0x20, 0.45);
      if (rgb == WHITE_BLUE && style.lineRgb() != CYAN) return mix(style.lineRgb(), 0xffffff, 0.72);
      if (rgb == LAVENDER && style.nexusRgb() != VIOLET) return mix(style.nexusRgb(), 0xffffff, 0.58);
      return rgb;
    }

    private static int mix(int first, int second, double factor) {
      int red = channel(first >> 16, second >> 16, factor);
      int green = channel(first >> 8, second >> 8, factor);
      // Blends each 8-bit channel; mixing a zero channel toward 0xffffff by 0.72 gives 255 * 0.72
      // = 183.6, truncated to 183.
      return (red << 16) | (green << 8) | channel(first, second, factor);
    }

    private static int channel(int first, int second, double factor) {
      return (int) ((first & 0xff) * (1.0 - factor) + (second & 0xff) * factor);
    }

    void point(Vec3 point, int rgb, double alpha) {
      if (style.pattern() == LeyVisionStyle.Pattern.RIVER) rgb = riverColour(rgb);
      vertices.addVertex(pose, (float) (point.x - camera.x), (float) (point.y - camera.y),
              (float) (point.z - camera.z))
          .setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, (int) (alpha * style.opacity()));
    }

    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgbA, int rgbB,
        double alphaA, double alphaB, double alphaC, double alphaD) {
      // The first colour goes to the first two vertices and the second colour to the last two.
      point(a, rgbA, alphaA);
      point(b, rgbA, alphaB);
      point(c, rgbB, alphaC);
      point(d, rgbB, alphaD);
    }

    void band(Vec3 a, Vec3 b, double nx, double nz, double leftWidth, double rightWidth,
        int leftRgb, int rightRgb, int leftAlpha, int rightAlpha,
        double startFade, double endFade) {
      Vec3 a0 = offset(a, nx, nz, leftWidth, 0), b0 = offset(b, nx, nz, leftWidth, 0);
      Vec3 b1 = offset(b, nx, nz, rightWidth, 0), a1 = offset(a, nx, nz, rightWidth, 0);
      // Alpha follows the corners: the left edge uses leftAlpha, the right rightAlpha, each scaled
      // by the fade at its end.
      quad(a0, b0, b1, a1, leftRgb, rightRgb,
          leftAlpha * startFade, leftAlpha * endFade, rightAlpha * endFade, rightAlpha * startFade);
    }

    void filament(Vec3 a, Vec3 b, double nx, double nz, double radius, int rgb,
        double startAlpha, double endAlpha) {
      quad(offset(a, nx, nz, -radius, 0), offset(b, nx, nz, -radius, 0),
          offset(b, nx, nz, radius, 0), offset(a, nx, nz, radius, 0), rgb, rgb,
          startAlpha, endAlpha, endAlpha, startAlpha);
      // A second, vertical quad crosses the flat one, so the filament keeps its width when seen
      // edge-on from the side or from above.
      quad(a.add(0, -radius, 0), b.add(0, -radius, 0), b.add(0, radius, 0), a.add(0, radius, 0),
          rgb, rgb, startAlpha, endAlpha, endAlpha, startAlpha);
    }
  }
}
