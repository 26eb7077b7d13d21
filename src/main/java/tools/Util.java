package tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.ejml.data.DenseMatrix64F;
import org.jblas.FloatMatrix;

/**
 * File loading and conversions between EJML, jblas and plain arrays.
 */
public class Util {

	/**
	 * Reads the object that a file holds with Java serialization.
	 */
	public static Object load(String path) {
		// try-with-resources closes the file, and both checked failures are rethrown unchecked
		// with the path.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Cannot load " + path, e);
		}
	}

	public static double[][] ejmlToDouble2D(DenseMatrix64F A) {
		double[][] out = new double[A.numRows][A.numCols];
		for (int i = 0; i < A.numRows; i++)
			for (int j = 0; j < A.numCols; j++)
				out[i][j] = A.unsafe_get(i, j);
		return out;
	}

	public static FloatMatrix ejmlToJblas(DenseMatrix64F A) {
		FloatMatrix out = new FloatMatrix(A.numRows, A.numCols);
		for (int i = 0; i < A.numRows; i++)
			for (int j = 0; j < A.numCols; j++)
				out.put(i, j, (float) A.unsafe_get(i, j));
		return out;
	}

	/**
	 * Copies a jblas matrix into an EJML matrix of the same size.
	 */
	public static void jblasToEjml(FloatMatrix A, DenseMatrix64F out) {
		// out is not reshaped: it needs A's row and column counts, since unsafe_set skips bounds
		// checks.
		for (int i = 0; i < A.rows; i++)
			for (int j = 0; j < A.columns; j++)
				out.unsafe_set(i, j, A.get(i, j));
	}
}
