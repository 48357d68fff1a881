package zone.moddev.mc.skysleylines.api;

/** Exchange rate and active flag for one registered currency. */
public record CurrencyInfo(MagicAmount unitsPerRaw, boolean active) {}
