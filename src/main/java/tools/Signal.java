/*
 * Filters float signals in place without phase shift, projects matrix rows onto their leading
 * principal components, and turns a signal into line spectral pairs. lowpass and highpass design
 * IIR coefficients with a library designer and pass them to filtfilt, which filters forward and
 * then backward over the same array. pca centres the columns of the caller's matrix in place
 * before its SVD.
 */
package tools;

import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;

import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.DecompositionFactory;
import org.ejml.interfaces.decomposition.SingularValueDecomposition;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SingularOps;
import org.jdsp.iirfilterdesigner.IIRDesigner;
import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;

public class Signal {
	
	public static void lowpass(float[] x, double fpass, double fstop, double fs) {
		FilterCoefficients coefficients = null;
		try {
			coefficients = IIRDesigner.designDigitalFilter(
					ApproximationFunctionType.CHEBYSHEV2, FilterType.LOWPASS,
					new double[] { fpass }, new double[] { fstop }, 1, 40, fs);
		} catch (BadFilterParametersException e) {
			// A design failure is passed on, so filtfilt is never called with null coefficients.
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		filtfilt(x, coefficients);
	}
	
	public static void highpass (float[] x, double fstop, double fpass, double fs) {
		FilterCoefficients coefficients = null;
		try {
			coefficients = IIRDesigner.designDigitalFilter(
					ApproximationFunctionType.BUTTERWORTH, FilterType.HIGHPASS,
					new double[] { fpass }, new double[] { fstop }, 1, 20, fs);
		} catch (BadFilterParametersException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		filtfilt(x, coefficients);
	}
	
	/**
	 * Warm-up steps feed x[n], x[n-1] … x[1], where n is a.length, so x must hold more than n
	 * samples; with n = 3 they are x[3], x[2], x[1]. Their outputs are discarded, and one forward
	 * pass then overwrites x.
	 */
	public static void filter (float[] x, FilterCoefficients coefficients) {
		IirFilterCoefficients iirCoeffs = new IirFilterCoefficients();
		iirCoeffs.a = coefficients.getACoefficients();
		iirCoeffs.b = coefficients.getBCoefficients();

		IirFilter iirFilter = new IirFilter(iirCoeffs);

		for (int i = 0; i < iirCoeffs.a.length; i++)
			iirFilter.step(x[iirCoeffs.a.length - i]);

		for (int i = 0; i < x.length; i++)
			x[i] = (float) iirFilter.step(x[i]);
	}
	
	/**
	 * Same forward pass as filter, then a second pass run from the end back to the start, so the
	 * phase delays of the two passes cancel.
	 */
	public static void filtfilt(float[] x, FilterCoefficients coefficients) {
		IirFilterCoefficients iirCoeffs = new IirFilterCoefficients();
		iirCoeffs.a = coefficients.getACoefficients();
		iirCoeffs.b = coefficients.getBCoefficients();

		IirFilter iirFilter = new IirFilter(iirCoeffs);

		for (int i = 0; i < iirCoeffs.a.length; i++)
			iirFilter.step(x[iirCoeffs.a.length - i]);

		for (int i = 0; i < x.length; i++)
			x[i] = (float) iirFilter.step(x[i]);

		// A fresh filter keeps state left by the forward pass out of the backward pass, which
		// warms up on the last n filtered samples.
		iirFilter = new IirFilter(iirCoeffs);
		int len = x.length - iirCoeffs.a.length;
		for (int i = 0; i < iirCoeffs.a.length; i++)
			iirFilter.step(x[len + i]);

		// i from 1 to x.length visits indices x.length-1 down to 0.
		for (int i = 1; i < x.length + 1; i++) {
			len = x.length - i;
			x[len] = (float) iirFilter.step(x[len]);
		}
	}

	public static DenseMatrix64F pca(DenseMatrix64F Y, int numComponents) {
		Math2.subColMean(Y);
		SingularValueDecomposition<DenseMatrix64F> svd = DecompositionFactory
				.svd(Y.numRows, Y.numCols, false, true, false);
		if (!svd.decompose(Y))
			throw new RuntimeException("SVD failed");
		DenseMatrix64F V = svd.getV(null, true);
		DenseMatrix64F W = svd.getW(null);
		// Sorts singular values in descending order and reorders the rows of the transposed V to
		// match, so the strongest directions come first.
		SingularOps.descendingOrder(null, false, W, V, true);
		// Keeps the first numComponents rows, which must not exceed the column count.
		V.reshape(numComponents, Y.numCols, true);
		W.reshape(Y.numRows, numComponents, false);
		// Y times the kept directions transposed gives each row's scores in W.
		CommonOps.multTransB(Y, V, W);
		return W;
	}

	public static double[] lineSpectralPairs(double[] x, int p) {
		LPC lpcExtraction = new LPC(p);
		long[] R = new long[p + 1];
		// Fills R with autocorrelation lags 0 through p of x, from which the LPC coefficients are
		// computed.
		LPC.createAutoCorrelation(R, x, x.length, 0, 1, p);
		LPC.calculate(lpcExtraction, R);

		// returns LPC coefficients
		double[] LPCcoefficients = lpcExtraction.getCoefficients();

		// creates a double array to load LSP coeficients
		double[] LSPcoeficients = new double[LPCcoefficients.length - 1];
		// The returned array replaces the preallocated one.
		LSPcoeficients = LPC.lpc2lsp(LPCcoefficients, p, LSPcoeficients, 4,
				0.02);
		return LSPcoeficients;
	}
}
