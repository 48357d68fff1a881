/*
 * Exact non-negative fraction over BigInteger. The compact constructor divides out the greatest
 * common divisor, so equal values have equal components and record equality agrees with compareTo.
 * Arithmetic returns new instances and never rounds. A result that would be negative or would
 * divide by zero throws IllegalArgumentException from the constructor.
 */
package zone.moddev.mc.skysleylines.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Objects;

/**
 * Exact non-negative rational quantity, kept in lowest terms.
 */
public record MagicAmount(BigInteger numerator, BigInteger denominator) implements Comparable<MagicAmount> {

    public static final MagicAmount ZERO = of(0);
    public static final MagicAmount ONE = of(1);

    public MagicAmount {
        Objects.requireNonNull(numerator);
        Objects.requireNonNull(denominator);
        if (numerator.signum() < 0 || denominator.signum() <= 0) throw new IllegalArgumentException("Invalid magic amount");
        // gcd(0, d) is d, so zero always becomes 0/1; 6/4 becomes 3/2.
        var divisor = numerator.gcd(denominator);
        numerator = numerator.divide(divisor);
        denominator = denominator.divide(divisor);
    }

    public static MagicAmount of(long value) {
        return fraction(value, 1L);
    }

    public static MagicAmount fraction(long numerator, long denominator) {
        return new MagicAmount(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
    }

    /**
     * Cross-multiplies and lets the constructor reduce: 1/2 + 1/3 = 5/6.
     */
    public MagicAmount add(MagicAmount other) {
        return new MagicAmount(
                numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                denominator.multiply(other.denominator));
    }

    /**
     * Throws IllegalArgumentException when other is larger, because the result would be negative.
     */
    public MagicAmount subtract(MagicAmount other) {
        return new MagicAmount(
                numerator.multiply(other.denominator).subtract(other.numerator.multiply(denominator)),
                denominator.multiply(other.denominator));
    }

    public MagicAmount multiply(MagicAmount other) {
        return new MagicAmount(
                numerator.multiply(other.numerator),
                denominator.multiply(other.denominator));
    }

    /**
     * Dividing by zero leaves a zero denominator, which the constructor rejects.
     */
    public MagicAmount divide(MagicAmount other) {
        return new MagicAmount(
                numerator.multiply(other.denominator),
                denominator.multiply(other.numerator));
    }

    public boolean isZero() {
        return numerator.signum() == 0;
    }

    public boolean isWhole() {
        return denominator.equals(BigInteger.ONE);
    }

    /** Fractional amounts are rejected rather than truncated. */
    public long wholeLongExact() {
        if (!isWhole()) throw new ArithmeticException("Fractional currency units");
        // longValueExact throws ArithmeticException when the value does not fit in a long.
        return numerator.longValueExact();
    }

    public long floorLongExact() {
        // Integer division rounds down for non-negative values: 7/2 gives 3.
        return numerator.divide(denominator).longValueExact();
    }

    public double doubleValue() {
        // Rounds the quotient to 16 significant digits (DECIMAL64) before converting it to double.
        return new BigDecimal(numerator)
                .divide(new BigDecimal(denominator), MathContext.DECIMAL64)
                .doubleValue();
    }

    public MagicAmount min(MagicAmount other) {
        // Returns this when the two values are equal.
        return compareTo(other) <= 0 ? this : other;
    }

    @Override
    public int compareTo(MagicAmount other) {
        // Cross-multiplying is exact and keeps the order because both denominators are positive.
        return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
    }

    @Override
    public String toString() {
        return isWhole() ? numerator.toString() : numerator + "/" + denominator;
    }
}
