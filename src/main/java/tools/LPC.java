package tools;

/**
 * Linear prediction: autocorrelation, the Levinson-Durbin recursion and the conversion of the
 * prediction-error filter A(z) = 1 + a[1] z^-1 + ... + a[p] z^-p to line spectral frequencies.
 */
public class LPC {
	int order;
	double[] coefficients;

	public LPC(int order) {
		this.order = order;
		// Slot 0 holds the fixed leading 1 of A(z); calculate fills slots 1 to order.
		coefficients = new double[order + 1];
		coefficients[0] = 1;
	}

	public double[] getCoefficients() {
		// This is the live array, not a copy, so the next calculate overwrites what callers hold.
		return coefficients;
	}

	/**
	 * R[k], k = 0..maxOrder, is the autocorrelation at lag k of the count samples read from start
	 * with the given increment, rounded to whole numbers.
	 */
	public static void createAutoCorrelation(long[] R, double[] samples, int count, int start,
			int increment, int maxOrder) {
		// R needs maxOrder + 1 slots. For example, samples 1, 2, 3 with increment 1 give R[0] = 14
		// and R[1] = 8.
		for (int k = 0; k <= maxOrder; k++) {
			double sum = 0;
			for (int n = k; n < count; n++)
				sum += samples[start + n * increment] * samples[start + (n - k) * increment];
			R[k] = Math.round(sum);
		}
	}

	/**
	 * Levinson-Durbin recursion up to the order of lpc.
	 */
	public static void calculate(LPC lpc, long[] R) {
		double[] a = lpc.coefficients;
		double[] previous = new double[a.length];
		double error = R[0];
		for (int i = 1; i <= lpc.order; i++) {
			double acc = R[i];
			for (int j = 1; j < i; j++)
				acc += a[j] * R[i - j];
			// With order 1 and R = {14, 8}, a[1] = k = -0.571 and the error falls from 14 to 9.43.
			double k = -acc / error;
			// The coefficients are updated in place, so the old ones are copied first; a[j] needs
			// the old a[i - j].
			System.arraycopy(a, 0, previous, 0, i);
			for (int j = 1; j < i; j++)
				a[j] = previous[j] + k * previous[i - j];
			a[i] = k;
			error *= 1 - k * k;
		}
	}

	/**
	 * The order line spectral frequencies of A(z), in radians and ascending in (0, pi): the roots
	 * on the unit circle of P(z) = A(z) + z^-(order+1) A(1/z) and Q(z) = A(z) - z^-(order+1) A(1/z),
	 * which interlace, starting with P. Each root is searched for along cos w in steps of delta and
	 * refined with nb bisections.
	 */
	public static double[] lpc2lsp(double[] a, int order, double[] lsp, int nb, double delta) {
		double[] p = new double[order + 2];
		double[] q = new double[order + 2];
		for (int k = 0; k <= order + 1; k++) {
			// This makes P symmetric and Q antisymmetric; a needs order + 1 entries.
			double ak = k <= order ? a[k] : 0;
			double mirror = k > 0 ? a[order + 1 - k] : 0;
			p[k] = ak + mirror;
			q[k] = ak - mirror;
		}
		// Removes the roots at z = -1 and z = 1 that do not count as frequencies.
		if (order % 2 == 0) {
			p = deflate(p, -1);
			q = deflate(q, 1);
		} else {
			q = deflate(deflate(q, 1), -1);
		}
		double x = 1;
		for (int i = 0; i < order; i++) {
			double[] g = i % 2 == 0 ? p : q;
			double lo = x, fLo = cosineSum(g, lo), hi = lo - delta;
			// delta must stay below the gap in cos w between neighbouring roots, or a pair inside
			// one step is passed over.
			while (hi > -1 && fLo * cosineSum(g, hi) > 0) {
				lo = hi;
				hi -= delta;
			}
			hi = Math.max(hi, -1);
			for (int j = 0; j < nb; j++) {
				double mid = (lo + hi) / 2;
				if (fLo * cosineSum(g, mid) > 0)
					lo = mid;
				else
					hi = mid;
			}
			// The bracket has shrunk to delta / 2^nb, so delta 0.02 with nb 10 leaves about 2e-5.
			x = (lo + hi) / 2;
			lsp[i] = Math.acos(x);
		}
		return lsp;
	}

	/**
	 * Divides g(z) by (1 - root z^-1).
	 */
	static double[] deflate(double[] g, double root) {
		// The remainder is dropped, so the quotient is exact only when root is a root of g.
		double[] out = new double[g.length - 1];
		double carry = 0;
		for (int k = 0; k < out.length; k++)
			out[k] = carry = g[k] + root * carry;
		return out;
	}

	/**
	 * The symmetric polynomial g of even degree m on the unit circle, times z^(m/2), as a function
	 * of x = cos w: g[m/2] + 2 * sum of g[m/2 - j] * T_j(x), with T_j the Chebyshev polynomials.
	 */
	static double cosineSum(double[] g, double x) {
		int half = (g.length - 1) / 2;
		double sum = g[half], tPrevious = 1, t = x;
		for (int j = 1; j <= half; j++) {
			sum += 2 * g[half - j] * t;
			double next = 2 * x * t - tPrevious;
			tPrevious = t;
			t = next;
		}
		return sum;
	}
}
