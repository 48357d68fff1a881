package zone.moddev.mc.skysleylines.core;

import java.math.BigInteger;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.MagicAmount;

/// Limits that keep every currency ID and exact amount within one NBT string.
public final class LeySaveLimits {
/// Largest number of UTF-8 bytes Minecraft can encode in one NBT string.
public static final int MAX_STRING_BYTES = 65_535;

/**
 * A number of this many bits has at least about MAX_STRING_BYTES decimal digits, so shorter
 * numbers always fit and only this exact bit length needs its digits counted.
 */
private static final int BOUNDARY_BITS =
    (int) Math.ceil(MAX_STRING_BYTES * (Math.log(10) / Math.log(2)));

private LeySaveLimits() {
}

/// Rejects currency IDs whose namespace, separator and path together exceed
/// the string limit, reporting a shortened form of the ID.
/// @param id candidate currency identifier
public static void checkCurrencyId(ResourceLocation id) {
// Counted as a long so the sum of two lengths and the colon cannot wrap; this counts chars, which
// equals UTF-8 bytes only for ASCII IDs.
var bytes = (long) id.getNamespace().length() + 1 + id.getPath().length();
if (bytes > MAX_STRING_BYTES) throw new IllegalArgumentException(
    "Currency ID exceeds the NBT string limit: %s:%s…".formatted(
        id.getNamespace().substring(0, Math.min(32, id.getNamespace().length())),
        id.getPath().substring(0, Math.min(32, id.getPath().length()))));
}

/// Rejects null or zero rates and rates the save mapper cannot encode exactly.
///
/// @param id    currency key in a rate map
/// @param rate  positive rate for the key
public static void checkRate(ResourceLocation id, MagicAmount rate) {
checkCurrencyId(id);
// Zero is rejected because account values are divided by the rate.
if (Objects.requireNonNull(rate, "Null currency rate for " + id).isZero())
    throw new IllegalArgumentException("Currency rate must be positive: " + id);
checkAmount(rate, "Rate for " + id);
}

/// Rejects exact amounts that the save mapper cannot encode in one string.
/// The component bit length decides, except at the boundary bit length where
/// the decimal string length is measured.
///
/// @param value     exact amount to serialize
/// @param description diagnostic context
public static void checkAmount(MagicAmount value, String description) {
if (!fits(value.numerator()) || !fits(value.denominator()))
    throw new ArithmeticException(description + " exceeds the 65535-byte NBT string limit");
}

/**
 * Sign is ignored; callers pass numerator and denominator separately, so each must fit on its own.
 */
private static boolean fits(BigInteger component) {
int bits = component.bitLength();
// Below the boundary the bit length alone proves the fit, which avoids building a huge decimal
// string for every check.
return bits < BOUNDARY_BITS || bits == BOUNDARY_BITS
    && component.toString().length() <= MAX_STRING_BYTES;
}
}
