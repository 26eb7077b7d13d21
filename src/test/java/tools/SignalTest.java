/*
 * Checks the filters, PCA and line spectral frequencies of Signal against signals whose content is
 * known in advance. twoTones mixes a 10 Hz and a 200 Hz unit sine, and tone reads back the gain
 * and phase of one of them. Each filter test can then assert which tone is kept, which is removed
 * and whether the kept one is delayed.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.ejml.data.DenseMatrix64F;
import org.jdsp.iirfilterdesigner.IIRDesigner;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterType;
import org.junit.Test;

public class SignalTest {
	static final double FS = 1000;

	/** A 10 Hz and a 200 Hz sine of amplitude 1, sampled at FS. */
	static float[] twoTones() {
		float[] x = new float[4000];
		for (int n = 0; n < x.length; n++)
			x[n] = (float) (Math.sin(2 * Math.PI * 10 * n / FS) + Math.sin(2 * Math.PI * 200 * n / FS));
		return x;
	}

	/** Gain in dB and phase of the tone at f over the middle half of x. */
	static double[] tone(float[] x, double f) {
		double s = 0, c = 0;
		// Samples 1000 to 2999 skip the filters' start-up and span whole periods of both tones, 20
		// at 10 Hz and 400 at 200 Hz, so the other tone sums to zero.
		for (int n = 1000; n < 3000; n++) {
			s += x[n] * Math.sin(2 * Math.PI * f * n / FS);
			c += x[n] * Math.cos(2 * Math.PI * f * n / FS);
		}
		// For x = sin(wn + phi) the sums give s near 1000 cos phi and c near 1000 sin phi, so a
		// unit tone reads 0 dB with phase phi.
		return new double[] { 20 * Math.log10(Math.hypot(s, c) / 1000), Math.atan2(c, s) };
	}

	@Test
	public void lowpassKeepsTheLowToneInPhase() {
		float[] x = twoTones();
		Signal.lowpass(x, 50, 100, FS);
		assertEquals(0, tone(x, 10)[0], 1);
		// A phase within 0.01 rad means the 10 Hz tone comes through undelayed, unlike the single
		// pass below.
		assertEquals(0, tone(x, 10)[1], 0.01);
		assertTrue(tone(x, 200)[0] < -35);
	}

	@Test
	public void highpassKeepsTheHighToneInPhase() {
		float[] x = twoTones();
		Signal.highpass(x, 50, 100, FS);
		assertEquals(0, tone(x, 200)[0], 1);
		assertEquals(0, tone(x, 200)[1], 0.01);
		assertTrue(tone(x, 10)[0] < -35);
	}

	@Test
	public void filterMakesOneDelayingPass() throws Exception {
		float[] x = twoTones();
		Signal.filter(x, IIRDesigner.designDigitalFilter(ApproximationFunctionType.CHEBYSHEV2,
				FilterType.LOWPASS, new double[] { 50 }, new double[] { 100 }, 1, 40, FS));
		assertEquals(0, tone(x, 10)[0], 1);
		// One pass delays the kept tone, so its phase falls below -0.1 rad.
		assertTrue(tone(x, 10)[1] < -0.1);
		assertTrue(tone(x, 200)[0] < -39.9);
	}

	@Test
	public void pcaScoresAreProjectionsOnTheMainAxis() {
		Random random = new Random(4);
		double[] axis = { 0.6, 0.8, 0 };
		DenseMatrix64F Y = new DenseMatrix64F(30, 3);
		for (int i = 0; i < 30; i++) {
			double t = 5 * random.nextGaussian();
			for (int j = 0; j < 3; j++)
				Y.set(i, j, 2 + t * axis[j] + 0.01 * random.nextGaussian());
		}
		DenseMatrix64F scores = Signal.pca(Y, 2);
		assertEquals(2, scores.numCols);
		// Principal axes come with either sign; the first row fixes which one is compared.
		double sign = Math.signum(scores.get(0, 0) * (0.6 * Y.get(0, 0) + 0.8 * Y.get(0, 1)));
		for (int i = 0; i < 30; i++)
			assertEquals(0.6 * Y.get(i, 0) + 0.8 * Y.get(i, 1), sign * scores.get(i, 0), 1e-3);
	}

	@Test
	public void lineSpectralPairsLieAroundTheResonances() {
		Random random = new Random(5);
		double r = 0.9, theta = Math.PI / 4;
		double[] x = new double[4000], y = new double[4000];
		for (int n = 2; n < x.length; n++)
			x[n] = 2 * r * Math.cos(theta) * x[n - 1] - r * r * x[n - 2] + 300 * random.nextGaussian();
		double[] lsp = Signal.lineSpectralPairs(x, 2);
		// The AR(2) process has its spectral peak near theta, and the two frequencies must bracket
		// it.
		assertTrue(lsp[0] < theta && theta < lsp[1] && lsp[1] < 1.2);
		// Odd orders remove the roots at z = 1 and z = -1 from the same polynomial.
		for (int n = 0; n < y.length; n++)
			y[n] = 1000 * (Math.sin(0.3 * n) + 0.7 * Math.sin(1.1 * n) + 0.5 * Math.sin(2.2 * n))
					+ 50 * random.nextGaussian();
		lsp = Signal.lineSpectralPairs(y, 9);
		for (int i = 1; i < lsp.length; i++)
			assertTrue(0 < lsp[i - 1] && lsp[i - 1] < lsp[i] && lsp[i] < Math.PI);
		for (double resonance : new double[] { 0.3, 1.1, 2.2 }) {
			double nearest = Math.PI;
			for (double w : lsp)
				nearest = Math.min(nearest, Math.abs(w - resonance));
			assertTrue(nearest < 0.01);
		}
	}
}
