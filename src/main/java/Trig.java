/**
 * Integer trigonometry in fixed point with 64 as one unit. sin reduces the angle into one turn and
 * rounds it to the nearest whole degree: 100 becomes 132 & ~63 = 128, which is index 2. It then
 * folds each quadrant onto the quarter-wave sinTable, so sin(5760) is 64. sqrt runs 16 Newton
 * steps through divFixed, which divides in 64ths and clamps to the int range. It therefore
 * converges on 8 times the square root, the root of a 64-scaled value in the same scale. For
 * example, 256 (4.0) goes 160, 131, 128 (2.0).
 */
public final class Trig {

	private static int roundToUnit(int angle) {
		return angle + 32 & ~63;
	}
	private static int toIndex(int angle) {
		return roundToUnit(angle) >> 6;
	}
	private static int divFixed(int a, int b) {
		long r = ((long) a << 6) / b;
		if (r > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		return r < -2147483647L ? -2147483647 : (int) r;
    }
	// sine per degree, scaled by 64
	private static final short[] sinTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43, 44, 45, 46, 46,
			47, 48, 49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64};

	public final static int sqrt(int value) {
		if (value == 0) {
			return 0;
        }
        int guess = value + 64 >> 1;
        for (int i = 0; i < 16; ++i) {
        	guess = guess + divFixed(value, guess) >> 1;
        }
        return guess;
    }
	// angles are in 1/64 degree, so 23040 is a full turn
	public static final int sin(int angle) {
		int angle2 = angle % 23040;
		angle2 = angle2 < 0 ? angle2 + 23040 : angle2;
		return angle2 <= 5760 ? sinTable[toIndex(angle2)] : (angle2 <= 11520 ? sinTable[180 - toIndex(angle2)] : (angle2 <= 17280 ? -sinTable[toIndex(angle2) - 180] : -sinTable[360 - toIndex(angle2)]));
	}

	private static final int[] expTable = {64, 173, 472, 1285, 3494};
	private static final int[] tanTable = {0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29, 30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54,
			56, 58, 60, 62, 65, 67, 69, 72, 74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202, 216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333, 33554431};
}
