// Stand-in for an IIR filter designer that Maven Central does not serve; the design itself is
// handed on to iirj.
package org.jdsp.iirfilterdesigner;

import java.util.Arrays;

import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;

import uk.me.berndporr.iirj.Biquad;
import uk.me.berndporr.iirj.Butterworth;
import uk.me.berndporr.iirj.Cascade;
import uk.me.berndporr.iirj.ChebyshevII;

public class IIRDesigner {

	/**
	 * The minimum-order digital filter with at most rp dB loss at fpass[0] and at least rs dB
	 * attenuation at fstop[0]; all frequencies share the units of fs.
	 */
	public static FilterCoefficients designDigitalFilter(ApproximationFunctionType type,
			FilterType filterType, double[] fpass, double[] fstop, double rp, double rs, double fs)
			throws BadFilterParametersException {
		double fp = fpass[0], fst = fstop[0];
		boolean lowpass = filterType == FilterType.LOWPASS;
		if (fp <= 0 || fst <= 0 || fp >= fs / 2 || fst >= fs / 2 || (lowpass ? fst <= fp : fst >= fp))
			throw new BadFilterParametersException("Bands do not fit a " + filterType + ": fpass "
					+ fp + ", fstop " + fst + ", fs " + fs);
		// Band edges of the analog prototype, pre-warped for the bilinear transform.
		double wp = Math.tan(Math.PI * fp / fs), ws = Math.tan(Math.PI * fst / fs);
		double ratio = lowpass ? ws / wp : wp / ws;
		double passband = Math.pow(10, rp / 10) - 1;
		double d = (Math.pow(10, rs / 10) - 1) / passband;
		Cascade cascade;
		int order;
		if (type == ApproximationFunctionType.BUTTERWORTH) {
			order = (int) Math.ceil(Math.log(d) / (2 * Math.log(ratio)));
			// The -3 dB point that leaves exactly rp dB of loss at fpass.
			double wc = wp * Math.pow(passband, (lowpass ? -0.5 : 0.5) / order);
			double fc = fs / Math.PI * Math.atan(wc);
			Butterworth butterworth = new Butterworth();
			if (lowpass)
				butterworth.lowPass(order, fs, fc);
			else
				butterworth.highPass(order, fs, fc);
			cascade = butterworth;
		} else {
			order = (int) Math.ceil(acosh(Math.sqrt(d)) / acosh(ratio));
			ChebyshevII chebyshev = new ChebyshevII();
			if (lowpass)
				chebyshev.lowPass(order, fs, fst, rs);
			else
				chebyshev.highPass(order, fs, fst, rs);
			cascade = chebyshev;
		}
		double[] b = { 1 }, a = { 1 };
		for (int i = 0; i < cascade.getNumBiquads(); i++) {
			Biquad s = cascade.getBiquad(i);
			b = multiply(b, new double[] { s.getB0(), s.getB1(), s.getB2() });
			a = multiply(a, new double[] { s.getA0(), s.getA1(), s.getA2() });
		}
		double a0 = a[0];
		for (int k = 0; k < a.length; k++) {
			a[k] /= a0;
			b[k] /= a0;
		}
		return new FilterCoefficients(Arrays.copyOf(b, order + 1), Arrays.copyOf(a, order + 1));
	}

	private static double[] multiply(double[] u, double[] v) {
		double[] w = new double[u.length + v.length - 1];
		for (int i = 0; i < u.length; i++)
			for (int j = 0; j < v.length; j++)
				w[i + j] += u[i] * v[j];
		return w;
	}

	private static double acosh(double x) {
		return Math.log(x + Math.sqrt(x * x - 1));
	}
}
