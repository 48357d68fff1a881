package zone.moddev.mc.skysleylines.api;

/** Nearest line centre, its distance and heading. */
public record LineReading(
        double x, double z, double distance, double headingX, double headingZ
) {}
