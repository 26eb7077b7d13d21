// Stand-in for the IIR filter coefficients of a DSP collection that Maven Central does not serve.
package biz.source_code.dsp.filter;

/**
 * Coefficients of H(z) = (b[0] + b[1] z^-1 + ...) / (a[0] + a[1] z^-1 + ...).
 */
public class IirFilterCoefficients {
	public double[] a;
	public double[] b;
}
