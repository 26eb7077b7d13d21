package tools;

import org.ejml.data.DenseMatrix64F;

/**
 * Matrix helpers that EJML does not offer directly.
 */
public class Math2 {

	/**
	 * Subtracts each column's mean from that column, in place.
	 */
	public static void subColMean(DenseMatrix64F X) {
		for (int j = 0; j < X.numCols; j++) {
			double mean = 0;
			for (int i = 0; i < X.numRows; i++)
				mean += X.unsafe_get(i, j);
			// Each column takes two passes, because its mean must be complete before any of its
			// entries changes.
			mean /= X.numRows;
			for (int i = 0; i < X.numRows; i++)
				X.unsafe_set(i, j, X.unsafe_get(i, j) - mean);
		}
	}
}
