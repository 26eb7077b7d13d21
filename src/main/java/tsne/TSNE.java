package tsne;

import org.apache.commons.math3.util.FastMath;
import org.ddogleg.optimization.UtilOptimize;
import org.ddogleg.optimization.functions.CoupledDerivative;
import org.ddogleg.optimization.impl.LineSearchMore94;
import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.LinearSolverFactory;
import org.ejml.interfaces.linsol.LinearSolver;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SpecializedOps;
import org.ejml.simple.SimpleMatrix;
import org.jblas.FloatMatrix;
import org.jblas.Solve;

import tools.Signal;
import tools.Util;

/**
 * t-SNE embedding into two dimensions. Each step solves a linear system for a search direction and
 * then runs a line search along it.
 */
public class TSNE {
	DenseMatrix64F data, LP, LQ, b, P, Q, q, Y, Y1, Y2, C, dC;
	/**
	 * Static and resized in every constructor, so two TSNE instances with different row counts
	 * cannot be used side by side.
	 */
	static DenseMatrix64F[] M;
	FloatMatrix fLP, fb;
	public double learning_rate, perplexity;
	public int iter, numComponents;
	public double ftol, gtol, xtol;
	public boolean PCA;
	double cost, KL, f0, g0, finit;
	int T;
	boolean OS64, OSWindows;
	LinearSolver<DenseMatrix64F> solver, solver2;
	CoupledDerivative func;
	LineSearchMore94 linesearch;

	public TSNE(double[][] data) {
		T = data.length;
		this.data = new DenseMatrix64F(data);
		LP = new DenseMatrix64F(T, T);
		LQ = new DenseMatrix64F(T, T);
		b = new DenseMatrix64F(T, 2);
		P = new DenseMatrix64F(T, T);
		Q = new DenseMatrix64F(T, T);
		q = new DenseMatrix64F(T, T);
		Y = new DenseMatrix64F(T, 2);
		Y1 = new DenseMatrix64F(T, 2);
		C = new DenseMatrix64F(T, 2);
		dC = new DenseMatrix64F(T, 2);
		M = new DenseMatrix64F[this.data.numRows];

		/*
		 * Float matrices are used in the solve procedure with jblas
		 */
		fLP = new FloatMatrix(T, T);
		fb = new FloatMatrix(T, 2);
		solver = LinearSolverFactory.symmPosDef(T);
		solver2 = LinearSolverFactory.leastSquaresQrPivot(true, false);
		// OS64 and OSWindows together select the EJML solver; a jblas failure sets both so that step
		// and later calls use EJML.
		OS64 = System.getProperty("sun.arch.data.model").equals("64");
		OSWindows = System.getProperty("os.name").toLowerCase()
				.contains("win");

		// Standard parameters
		perplexity = 30;
		iter = 50;
		learning_rate = 0.6;
		numComponents = 100;
		ftol = 1e-6;
		gtol = 0.5;
		xtol = 0.1;
		PCA = false;
	}

	public static void main(String args[]) {
		double[][] input_data = (double[][]) Util.load("res/tsne_data");
		long startTime = System.nanoTime();
		TSNE tsne = new TSNE(input_data);
		tsne.tsne();
		long endTime = System.nanoTime();
		System.out.println("Total execution time: "
				+ ((endTime - startTime) / 1000000.0));
	}

	public double[][] tsne() {
		func = new CoupledDerivative() {
			double alpha;

			public void setInput(double alpha) {
				this.alpha = alpha;
			}

			public double computeFunction() {
				// Trial point Y = Y1 + alpha * C, with C the direction from computeDirection.
				CommonOps.add(alpha, C, Y1, Y);
				computeLowDimensionalAffinities();
				// KL holds the sum of P*log(P) over pairs, so this gives KL(P||Q) over the lower
				// triangle.
				return KL - entropy(P, Q);
			}

			public double computeDerivative() {
				computeGradient();
				// Minus the directional derivative dC·C, the trace of dCᵀC; with this sign a
				// descent direction makes g0 negative.
				g0 = -SimpleMatrix.wrap(dC).transpose()
						.mult(SimpleMatrix.wrap(C)).trace();
				return g0;
			}
		};

		linesearch = new LineSearchMore94(ftol, gtol, xtol);
		linesearch.setFunction(func);
		computePairwiseAffinities();
		sampleInitialSolution();
		computeLowDimensionalAffinities();
		// Fixed term of the KL divergence; P does not change after this point.
		KL = entropy(P, P);
		cost = KL - entropy(P, Q);
		Y1.set(Y);

		for (int n = 0; n < iter; n++) {
			LineSearch();
			System.out.println("Cost function: " + cost);
		}

		return (Util.ejmlToDouble2D(Y));

	}

	/*
	 * Pairwise affinities of the input data
	 */

	public void computePairwiseAffinities() {
		if (data.numCols < numComponents)
			numComponents = data.numCols;
		if (PCA)
			data = Signal.pca(data, numComponents);
		distanceMatrix(data, P);
		distancesToProbabilities(P, perplexity);
		// Symmetrises the conditional affinities: P = (P + Pᵀ) / 2T, so the entries add up to 1.
		CommonOps.addEquals(P, SimpleMatrix.wrap(P).transpose().getMatrix());
		CommonOps.divide(P, (2 * P.numCols));
	}

	/*
	 * Pairwise affinities of low-dimensional points
	 */

	public void computeLowDimensionalAffinities() {
		distanceMatrix(Y, q);
		cauchyianize(q);
		Q.set(q);
		// Normalises the Student-t kernel q into the joint distribution Q; q keeps the
		// unnormalised values because the gradient needs them.
		CommonOps.divide(Q, CommonOps.elementSum(Q));
	}

	/*
	 * Compute the gradient of the KL divergence between P and Q
	 */

	public void computeGradient() {

		// Gradient 2·L·Y, half the usual 4·L·Y because the cost sums one triangle, where L is the
		// Laplacian of (P - Q)∘q. The diagonal becomes minus the row sum of the off-diagonal
		// entries, so each row adds up to zero.
		CommonOps.subtract(P, Q, LP);

		CommonOps.elementMult(LP, q);

		for (int i = 0; i < LP.numRows; i++) {
			double sum = 0;
			for (int j = 0; j < LP.numCols; j++) {
				sum += LP.unsafe_get(i, j);
			}
			// The diagonal of P, Q and q is zero, so each row sum covers only off-diagonal
			// entries.
			LP.unsafe_set(i, i, -sum);
		}

		CommonOps.mult(2, LP, Y, dC);

	}

	/**
	 * Spectral direction: solves L(P∘q)·C = L(Q∘q)·Y with both Laplacians negated and the diagonal
	 * of L(P∘q) scaled by 1 + 1e-6, so the system matrix is positive definite, then C becomes the
	 * step C - Y.
	 */
	public void computeDirection() {

		CommonOps.elementMult(P, q, LP);
		CommonOps.elementMult(Q, q, LQ);

		for (int i = 0; i < LP.numRows; i++) {
			double sum = 0;
			for (int j = 0; j < LP.numCols; j++) {
				sum += LP.unsafe_get(i, j);
			}
			// The Laplacian alone is singular; the slightly larger diagonal makes it definite.
			LP.unsafe_set(i, i, -sum * (1 + 1e-6));
		}

		CommonOps.changeSign(LP);

		for (int i = 0; i < LQ.numRows; i++) {
			double sum = 0;
			for (int j = 0; j < LQ.numCols; j++) {
				sum += LQ.unsafe_get(i, j);
			}
			LQ.unsafe_set(i, i, -sum);
		}

		CommonOps.changeSign(LQ);

		CommonOps.mult(LQ, Y, b);

		long startTime = System.nanoTime();
		if (OS64 & OSWindows) {
			
			/*
			 * On 64-bit Windows, or once jblas has failed, the EJML
			 * symmetric positive definite solver is used; if its Cholesky
			 * fails, the least-squares solver with pivoting is used instead
			 */
			LinearSolver<DenseMatrix64F> linearSolver = solver;
			if (!solver.setA(LP.copy())) {
				linearSolver = solver2;
				solver2.setA(LP);
			}
			try {
				linearSolver.solve(b, C);
			} catch (Exception e) {
				System.out.println("EJML: Exception caught");
			}
			
		} else {
			fLP = Util.ejmlToJblas(LP);
			fb = Util.ejmlToJblas(b);
			try {
				Util.jblasToEjml(Solve.solvePositive(fLP, fb), C);
			} catch (Exception e) {
				System.out.println("jblas: Exception caught");
				OS64 = true;
				OSWindows = true;
				// This step's direction is then solved with EJML.
				computeDirection();
				return;
			}
		}
		long endTime = System.nanoTime();
		System.out.println("Total execution time: "
				+ ((endTime - startTime) / 1000000.0));
		if (SimpleMatrix.wrap(C).hasUncountable())
			System.out.println("NaN/Infinity error");

		// Turns the solved target position into a displacement from the current Y.
		CommonOps.subtractEquals(C, Y);

	}

	public void updateSolutionStandard() {
		computeLowDimensionalAffinities();
		computeDirection();
		CommonOps.add(Y1, learning_rate, C, Y);
		cost = KL - entropy(P, Q);
		Y1.set(Y);
	}

	public void LineSearch() {

		computeDirection();

		func.setInput(0);
		g0 = func.computeDerivative();
		func.setInput(learning_rate);
		finit = func.computeFunction();

		try {
			// Bracket of step lengths [0, 2], starting at learning_rate with at most 10
			// iterations. If init rejects its arguments, a fixed step is taken instead.
			linesearch.init(cost, g0, finit, learning_rate, 0, 2);
			UtilOptimize.process(linesearch, 10);
		}

		catch (IllegalArgumentException e) {
			CommonOps.add(Y1, learning_rate, C, Y);
			cost = KL - entropy(P, Q);
			Y1.set(Y);
			return;
		}

		// Y already holds the last point evaluated by the line search.
		cost = linesearch.getFunction();
		Y1.set(Y);
	}

	/*
	 * Samples initial solutions uniformly from [0, 1e-4)
	 */

	public void sampleInitialSolution() {
		for (int i = 0; i < Y.numRows; i++) {
			for (int j = 0; j < 2; j++) {
				Y.set(i, j, FastMath.random() * 1e-4);
			}
		}
	}

	public static void distanceMatrix(DenseMatrix64F data, DenseMatrix64F D) {
		CommonOps.rowsToVector(data, M);
		DenseMatrix64F N = new DenseMatrix64F(M[0]);

		for (int i = 0; i < M.length; i++) {
			for (int j = 0; j < M.length; j++) {
				// Only the upper triangle is computed and then mirrored; the diagonal is never
				// written and stays at whatever D held.
				if (i < j) {
					CommonOps.subtract(M[i], M[j], N);
					D.unsafe_set(i, j, SpecializedOps.elementSumSq(N));
					D.unsafe_set(j, i, D.unsafe_get(i, j));
				}
			}
		}

	}

	public static void gaussianize(DenseMatrix64F P, double sigma) {
		CommonOps.scale(-sigma, P);
		CommonOps.elementExp(P, P);
	}

	public static void cauchyianize(DenseMatrix64F P) {
		for (int i = 0; i < P.getNumElements(); i++) {
			P.set(i, cauchy(P.get(i)));
		}

		for (int i = 0; i < P.numRows; i++) {
			P.set(i, i, 0);
		}
	}

	public static double gaussian(double x, double sigma) {
		return FastMath.exp(-x * sigma);
	}

	public static double cauchy(double x) {
		return (1 / (1 + x));
	}

	/*
	 * Entropy of distribution 1 regarding to reference distribution 2
	 */

	public static double entropy(DenseMatrix64F P, DenseMatrix64F Q) {
		double H = 0;
		for (int i = 0; i < P.numRows; i++) {
			for (int j = 0; j < P.numCols; j++) {
				// Strict lower triangle only. This is enough because both matrices are symmetric;
				// it gives half of the full sum.
				if (i > j)
					H += P.unsafe_get(i, j) * FastMath.log(Q.unsafe_get(i, j));
			}
		}
		return H;
	}

	/**
	 * Binary search per row for the Gaussian precision beta whose entropy equals log(perplexity),
	 * e.g. 30 gives about 3.40. It stops within 1e-5 or after 50 tries and overwrites D with the
	 * conditional probabilities.
	 */
	public static void distancesToProbabilities(DenseMatrix64F D, double perplexity) {
		double tol = 1e-5;

		DenseMatrix64F[] Di = new DenseMatrix64F[D.numRows];
		CommonOps.rowsToVector(D, Di);
		DenseMatrix64F thisP = new DenseMatrix64F(Di[0]);

		double logU = FastMath.log(perplexity);

		for (int i = 0; i < D.numCols; i++) {
			double beta = 1;
			double betamin = -1e9;
			double betamax = 1e9;
			double H = Hbeta(Di[i], beta, thisP, i);
			double Hdiff = H - logU;
			int tries = 0;
			while ((Math.abs(Hdiff) > tol) & (tries < 50)) {
				if (Hdiff > 0) {
					betamin = beta;
					// While there is no upper bound yet, beta doubles; once bounded, it moves to
					// the midpoint.
					if (betamax == 1e9)
						beta = beta * 2;
					else
						beta = (beta + betamax) / 2;
				} else {
					betamax = beta;
					if (betamin == -1e9)
						beta = beta / 2;
					else
						beta = (beta + betamin) / 2;
				}
				H = Hbeta(Di[i], beta, thisP, i);
				Hdiff = H - logU;
				tries++;
			}
			SimpleMatrix.wrap(D).setRow(i, 0, thisP.data);
		}
	}

	public static double Hbeta(DenseMatrix64F D, double beta,
			DenseMatrix64F P, int i) {
		P.set(D);
		gaussianize(P, beta);
		// Excludes the point itself before normalising.
		P.set(i, 0);
		double sumP = CommonOps.elementSum(P);
		// H = log(sum of P) + beta * sum(D*P) / sum(P), the entropy of the normalised row.
		double H = FastMath.log(sumP)
				+ beta
				/ sumP
				* SimpleMatrix.wrap(D).elementMult(SimpleMatrix.wrap(P))
						.elementSum();
		CommonOps.divide(P, CommonOps.elementSum(P));
		return H;
	}

}
