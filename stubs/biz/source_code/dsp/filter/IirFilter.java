// Stand-in for the IIR filter of a DSP collection that Maven Central does not serve.
package biz.source_code.dsp.filter;

/**
 * Direct-form IIR filter that keeps its own input and output history.
 */
public class IirFilter {
	private final double[] a, b, inputs, outputs;

	public IirFilter(IirFilterCoefficients coefficients) {
		a = coefficients.a;
		b = coefficients.b;
		inputs = new double[b.length];
		outputs = new double[a.length];
	}

	/**
	 * Filters one sample: a[0] y[n] = sum of b[k] x[n-k] minus sum over k >= 1 of a[k] y[n-k].
	 */
	public double step(double in) {
		System.arraycopy(inputs, 0, inputs, 1, inputs.length - 1);
		System.arraycopy(outputs, 0, outputs, 1, outputs.length - 1);
		inputs[0] = in;
		double out = 0;
		for (int k = 0; k < b.length; k++)
			out += b[k] * inputs[k];
		for (int k = 1; k < a.length; k++)
			out -= a[k] * outputs[k];
		outputs[0] = out / a[0];
		return outputs[0];
	}
}
