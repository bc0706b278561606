package pl.renranor.arcadia.drafter.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

import pl.renranor.arcadia.drafter.global.Constants;

/** Static utility class for dealing with numbers and math. */
public class MathUtil
{
    public static float roundFloat(float f) {
        return roundFloat(f, 2);
    }

    public static float roundFloat(float f, int places)
    {
        // new BigDecimal(float) uses the exact binary value of f, so a value just below a tie may
        // round down.
        BigDecimal bigDecimal = new BigDecimal(f);
        // HALF_EVEN rounds ties to the even digit. For example, roundFloat(3.14159f) returns the
        // float nearest 3.14.
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_EVEN);
        return bigDecimal.floatValue();
    }

    /**
     * Returns the sum of its arguments,
     * throwing an exception if the result overflows an {@code int}.
     *
     * @param x the first value
     * @param y the second value
     * @return the result
     * @throws ArithmeticException if the result overflows an int
     */
    public static int addExact(int x, int y) throws ArithmeticException {
        int r = x + y;
        // Overflow iff both arguments have the opposite sign of the result
        if (((x ^ r) & (y ^ r)) < 0) {
            throw new ArithmeticException("integer overflow");
        }
        return r;
    }

    /**
     * Returns the difference of the arguments,
     * throwing an exception if the result overflows an {@code int}.
     *
     * @param x the first value
     * @param y the second value to subtract from the first
     * @return the result
     * @throws ArithmeticException if the result overflows an int
     */
    public static int subtractExact(int x, int y) throws ArithmeticException {
        int r = x - y;
        // Overflow iff the arguments have different signs and
        // the sign of the result is different than the sign of x
        if (((x ^ r) & (x ^ y)) < 0) {
            throw new ArithmeticException("integer overflow");
        }
        return r;
    }

    /**
     * Returns the product of the arguments,
     * throwing an exception if the result overflows an {@code int}.
     *
     * @param x the first value
     * @param y the second value
     * @return the result
     * @throws ArithmeticException if the result overflows an int
     */
    public static int multiplyExact(int x, int y) throws ArithmeticException {
        long r = (long)x * (long)y;
        // The exact product fits in a long. For example, 65536 * 65536 = 4294967296 casts to 0 and
        // throws.
        if ((int)r != r) {
            throw new ArithmeticException("integer overflow");
        }
        return (int)r;
    }

    /**
     * Assume that compared values lie in the range not greater than 1.
     */
    public static boolean approxEqual(float a, float b) {
        // The tolerance is absolute, not relative, so for large magnitudes only values almost
        // identical compare equal.
        return (Math.abs(a-b) <= Constants.equalityEps);
    }

    public static float maxOf3(float a, float b, float c) {
        return Math.max( Math.max(a,b), c);
    }

    private MathUtil() { }

}
