/**
 * Integer fixed-point math in which the caller passes the count of fraction bits as precision.
 * Most helpers wrap a single operation after a Trace.mark() call and take their operands in
 * reverse order: subtractFixed(a, b) is b - a, and shiftRight(a, b) is b >> a. Constants are
 * written for 16 fraction bits, and shiftByPrecision rescales them. computeAngle and computeOffset
 * build pi, half pi and two pi, reduce the angle into 0 to two pi and fold it into the first
 * quadrant while tracking the sign. They then evaluate a polynomial in the squared angle.
 */
public final class FixedMath {

    public static int normalize(int param1) {
        Trace.mark();
        return param1;
    }

    public static int zero() {
        Trace.mark();
        return 0;
    }

    public static int shiftRight(int param1, int param2) {
        Trace.mark();
        return param2 >> param1;
    }

    private static int passValue(int param1) {
        Trace.mark();
        return param1;
    }

    public static int zeroValue() {
        Trace.mark();
        return passValue(0);
    }

    private static int shiftByPrecision(int param1, int param2) {
        Trace.mark();
        // Rescales a 16-fraction-bit constant: at precision 8, 205887 becomes 205887 >> 8 = 804,
        // and above 16 it shifts left instead.
        return param2 == 16 ? passValue(param1) : param2 < 16 ? passValue(param1 >> 16 - param2) : passValue(param1 << param2 - 16);
    }

    private static boolean isGreater(int param1, int param2) {
        Trace.mark();
        // True when the second argument exceeds the first, so isGreater(twoPi, value) tests value
        // > twoPi.
        return param2 > param1;
    }

    // Sine of a fixed-point angle in radians, by a polynomial after folding into the first quadrant
    public static int computeAngle(int precision, int angle) {
        int pi = identity(computeHalf(precision));
        int halfPi = identity(computeSineFloor(precision));
        int value = identity(angle);
        int reduced = value;
        int twoPi = identity(computeCosineFloor(precision));
        // Adds or subtracts whole turns until reduced lies in 0 to two pi; at precision 16,
        // -102943 becomes -102943 + 411774 = 308831.
        if (value < 0) {
            do {
                reduced = addFixed(twoPi, reduced);
            } while (reduced < 0);
        } else if (isGreater(twoPi, value)) {
            do {
                reduced = subtractFixed(twoPi, reduced);
            } while (isGreater(twoPi, reduced));
        }
        // Sine is negative past pi. Angles beyond three half pi become two pi minus the angle,
        // angles between pi and three half pi lose pi, and second-quadrant angles become pi minus
        // the angle.
        int sign = 1;
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
                sign = -1;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
        }
        // square is reduced squared at the same precision, with the product held in a long before
        // the shift.
        int square = identity(wrapAngle(precision, reduced));
        int term = scaleShift(square, precision, identity(shiftByPrecision(498, precision)));
        // Evaluates reduced * (1 + square * (term - c)); subtractFixed reverses its operands, and
        // 1 << precision is one.
        return scaleShift(reduced, precision, scaleShift(square, precision, subtractFixed(shiftByPrecision(10882, precision), term)) + (1 << precision)) * sign;
    }

    public static int toRadians(int precision, int degrees) {
        // The degrees and the result are both fixed-point at precision; at precision 16, 90 << 16
        // gives 102943, which is half pi.
        return divideScaled(degreesPerRadian(precision), precision, degrees);
    }

    public static boolean isEqual(int param1, int param2) {
        Trace.mark();
        return param2 == param1;
    }

    // Cosine of a fixed-point angle in radians, by a polynomial after folding into the first quadrant
    public static int computeOffset(int precision, int angle) {
        int pi = identity(computeHalf(precision));
        int halfPi = identity(computeSineFloor(precision));
        int value = identity(angle);
        int reduced = value;
        int twoPi = identity(computeCosineFloor(precision));
        if (value < 0) {
            do {
                reduced = addFixed(twoPi, reduced);
            } while (reduced < 0);
        } else if (isGreater(twoPi, value)) {
            do {
                reduced = subtractFixed(twoPi, reduced);
            } while (isGreater(twoPi, reduced));
        }
        // Cosine keeps its sign past three half pi and is negative in the second and third
        // quadrants, which are the only cases that set sign to -1.
        int sign = 1;
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
            sign = -1;
        }
        int square = identity(wrapAngle(precision, reduced));
        int term = identity(scaleShift(square, precision, shiftByPrecision(2428, precision)));
        // Evaluates 1 + square * (term - c), without the extra factor of the angle that the sine
        // uses.
        return (scaleShift(square, precision, subtractFixed(shiftByPrecision(32551, precision), term)) + (1 << precision)) * sign;
    }

    private static int wrapAngle(int precision, int value) {
        Trace.mark();
        return scaleShift(value, precision, value);
    }

    private static int shiftDivide(int param1, int param2) {
        Trace.mark();
        return passValue(param2 >> param1);
    }

    public static int multiplyFixed(int param1, int param2) {
        Trace.mark();
        return passValue(param2 * param1);
    }

    public static int subtractFixed(int param1, int param2) {
        Trace.mark();
        return normalize(param2 - param1);
    }

    public static int toPower(int param1) {
        Trace.mark();
        return passValue(1 << param1);
    }

    private static int degreesPerRadian(int param1) {
        Trace.mark();
        // 180 at precision divided by pi; at precision 16 this is (180 << 32) / 205887 = 3754936.
        int degrees = multiplyBy(180, param1);
        return divideScaled(computeHalf(param1), param1, degrees);
    }

    private static int computeSineFloor(int param1) {
        Trace.mark();
        // pi >> 1, the half pi used by both trig routines.
        return shiftDivide(1, computeHalf(param1));
    }

    private static int computeCosineFloor(int param1) {
        Trace.mark();
        // pi << 1, the full turn used to reduce angles.
        return shiftLeftFixed(1, computeHalf(param1));
    }

    // Pi at the given precision
    private static int computeHalf(int param1) {
        Trace.mark();
        return shiftByPrecision(205887, param1);
    }

    public static int multiplyBy(int param1, int param2) {
        Trace.mark();
        return passValue(param1 << param2);
    }

    private static int shiftLeftFixed(int param1, int param2) {
        Trace.mark();
        return passValue(param2 << param1);
    }

    private static int divideScaled(int param1, int param2, int param3) {
        Trace.mark();
        // The dividend is widened to long before the shift, so it keeps its high bits through the
        // division.
        return passValue((int) (((long) param3 << param2) / param1));
    }

    public static int scaleShift(int param1, int param2, int param3) {
        Trace.mark();
        // The product is formed in a long and shifted back by precision, so two values at
        // precision give one at precision.
        return passValue((int) (((long) param3 * param1) >> param2));
    }

    public static int addFixed(int param1, int param2) {
        Trace.mark();
        return normalize(param2 + param1);
    }

    public static int identity(int param1) {
        Trace.mark();
        return param1;
    }
}
