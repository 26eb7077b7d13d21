/*
 * Checks TSNE on four separated Gaussian clusters. The embedding must keep each point's nearest
 * neighbour inside its cluster, with and without PCA. After computeDirection, the linear system
 * must be solved, and the derivative must agree with a central difference of the cost.
 * distancesToProbabilities must turn squared distances into rows of perplexity 10.
 */
package tsne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;
import org.junit.Test;

public class TSNETest {

	/**
	 * Four Gaussian clusters of 12 points in 6 dimensions, centres 9 apart on one axis and -5 on
	 * the next; point i belongs to cluster i / 12.
	 */
	static double[][] clusters(long seed) {
		Random random = new Random(seed);
		double[][] data = new double[48][6];
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < 6; j++)
				data[i][j] = random.nextGaussian();
			// With i / 12 from 0 to 3, the centres sit at (0, 0), (9, -5), (18, -10) and (27,
			// -15), about 10.3 apart against unit noise.
			data[i][0] += 9 * (i / 12);
			data[i][1] -= 5 * (i / 12);
		}
		return data;
	}

	static TSNE setUp(double[][] data, boolean pca) {
		TSNE tsne = new TSNE(data);
		tsne.perplexity = 10;
		tsne.numComponents = 4;
		tsne.PCA = pca;
		return tsne;
	}

	@Test
	public void mainRunsOnTheShippedDataSet() {
		TSNE.main(new String[0]);
	}

	@Test
	public void embeddingKeepsEachClusterTogether() {
		for (boolean pca : new boolean[] { false, true }) {
			TSNE tsne = setUp(clusters(1), pca);
			double[][] Y = tsne.tsne();
			assertEquals(48, Y.length);
			for (int i = 0; i < Y.length; i++) {
				int nearest = -1;
				double best = Double.MAX_VALUE;
				for (int j = 0; j < Y.length; j++) {
					// Only the first two columns of Y are compared.
					double d = Math.hypot(Y[i][0] - Y[j][0], Y[i][1] - Y[j][1]);
					if (j != i && d < best) {
						best = d;
						nearest = j;
					}
				}
				assertEquals("PCA " + pca + ", point " + i, i / 12, nearest / 12);
			}
			// Nothing is asserted here; the call only has to run without throwing.
			tsne.updateSolutionStandard();
		}
	}

	@Test
	public void directionSolvesItsLinearSystemAndItsSlopeMatchesTheCost() {
		TSNE tsne = setUp(clusters(2), false);
		tsne.tsne();
		tsne.computeDirection();
		DenseMatrix64F target = tsne.C.copy();
		CommonOps.addEquals(target, tsne.Y);
		DenseMatrix64F residual = new DenseMatrix64F(48, 2);
		CommonOps.mult(tsne.LP, target, residual);
		CommonOps.subtractEquals(residual, tsne.b);
		// The residual LP (C + Y) - b must stay within 1e-3 of the largest entry of b.
		assertEquals(0, CommonOps.elementMaxAbs(residual), 1e-3 * CommonOps.elementMaxAbs(tsne.b));
		// The slope handed to the line search is the derivative of the cost along C.
		tsne.func.setInput(0.6001);
		double slope = tsne.func.computeFunction();
		tsne.func.setInput(0.5999);
		// Central difference with a step of 0.0001 on each side of 0.6.
		slope = (slope - tsne.func.computeFunction()) / 0.0002;
		tsne.func.setInput(0.6);
		// The cost is evaluated again at 0.6, the point of the difference above, before the
		// derivative is read.
		tsne.func.computeFunction();
		assertEquals(slope, tsne.func.computeDerivative(), 1e-3 * Math.abs(slope));
	}

	@Test
	public void perplexitySearchGivesRowsOfTheTargetEntropy() {
		double[][] data = clusters(3);
		DenseMatrix64F D = new DenseMatrix64F(48, 48);
		for (int i = 0; i < 48; i++)
			for (int j = 0; j < 48; j++)
				for (int k = 0; k < 6; k++)
					D.add(i, j, Math.pow(data[i][k] - data[j][k], 2));
		TSNE.distancesToProbabilities(D, 10);
		for (int i = 0; i < 48; i++) {
			double sum = 0, entropy = 0;
			for (int j = 0; j < 48; j++) {
				double p = D.get(i, j);
				sum += p;
				if (p > 0)
					entropy -= p * Math.log(p);
			}
			// Each row must sum to 1, have entropy ln 10, that is perplexity e^H = 10, and give a
			// point no probability of itself.
			assertArrayEquals(new double[] { 1, Math.log(10), 0 },
					new double[] { sum, entropy, D.get(i, i) }, 1e-4);
		}
	}
}
