/**
 * Integer fixed-point maths for PanoramaView: a value is an int scaled by
 * 2^14, which holds the whole range the view's tables need (up to 38749)
 * without overflow. CLDC has no Math.atan, and the view keeps to integers.
 */
public class FixedMath {
	/**
	 * Values are ints scaled by 2^14, so 1.0 is 16384 and 0.5 is 8192.
	 */
	static final int BITS = 14;
	static final int ONE = 1 << BITS;
	static final int HALF_PI = 25736;// pi/2 x 2^14

	public static int toFixed(int n) {
		return n << BITS;
	}

	// 取 value x 10^digits 的整数部分
	public static int toInt(int value, int digits) {
		long scaled = value;
		for (int i = 0; i < digits; i++)
			scaled *= 10;
		// An arithmetic right shift rounds toward minus infinity. Negating around it truncates
		// toward zero instead: toInt(-24576, 0), which is -1.5, gives -1, not -2.
		return (int) (scaled < 0 ? -(-scaled >> BITS) : scaled >> BITS);
	}

	// 解析 "3.14159" 这样的小数
	public static int parse(String text) {
		int dot = text.indexOf('.');
		if (dot < 0)
			return toFixed(Integer.parseInt(text));
		long fraction = 0, scale = 1;
		for (int i = dot + 1; i < text.length(); i++) {
			fraction = fraction * 10 + (text.charAt(i) - '0');
			scale *= 10;
		}
		// Adding scale / 2 rounds to nearest. For "0.5": (5 << 14 + 5) / 10 = 8192.
		int part = (int) (((fraction << BITS) + scale / 2) / scale);
		// The fraction takes the text's sign, so "-0.5" gives -8192 even though parseInt("-0") is
		// 0.
		return toFixed(Integer.parseInt(text.substring(0, dot)))
				+ (text.charAt(0) == '-' ? -part : part);
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> BITS);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << BITS) / b);
	}

	public static int sqrt(int value) {
		// Shifting the already scaled input by 14 again keeps the root in 2^14 scale: sqrt(v *
		// 2^28) = sqrt(v) * 2^14.
		long rest = (long) value << BITS;
		long root = 0;
		long bit = 1L << 62;
		while (bit > rest)
			bit >>= 2;
		while (bit != 0) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	public static int atan(int value) {
		if (value < 0)
			return -atan(-value);
		// atan(x) = pi/2 - atan(1/x) keeps the series argument at 1 or less.
		if (value > ONE)
			return HALF_PI - atan(div(ONE, value));
		// atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))), then x < tan(pi/8)
		int t = div(value, ONE + sqrt(ONE + mul(value, value)));
		int t2 = mul(t, t);
		// t - t^3/3 + t^5/5 - t^7/7 + t^9/9
		int series = ONE / 7 - t2 / 9;
		series = ONE / 5 - mul(t2, series);
		series = ONE / 3 - mul(t2, series);
		series = ONE - mul(t2, series);
		// Doubling undoes the half-angle step above.
		return 2 * mul(t, series);
	}

	// 角度在 -pi/2 .. pi/2 之内
	public static int sin(int angle) {
		int a2 = mul(angle, angle);
		int series = ONE - a2 / 72;
		series = ONE - mul(a2, series) / 42;
		series = ONE - mul(a2, series) / 20;
		series = ONE - mul(a2, series) / 6;
		return mul(angle, series);
	}

	public static int cos(int angle) {
		int a2 = mul(angle, angle);
		// Taylor series to the a^10 term, in Horner form. Like sin, it is meant for -pi/2 .. pi/2.
		int series = ONE - a2 / 90;
		series = ONE - mul(a2, series) / 56;
		series = ONE - mul(a2, series) / 30;
		series = ONE - mul(a2, series) / 12;
		return ONE - mul(a2, series) / 2;
	}
}
