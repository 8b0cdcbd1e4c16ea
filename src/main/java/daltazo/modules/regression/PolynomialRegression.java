package daltazo.modules.regression;

import javax.swing.JFrame;

/**
 * A polynomial regression over one or more variables, solved by
 * LU decomposition.
 */
public class PolynomialRegression {
	private boolean allowConstants; //} True allows for a constant number.
	private int regDegree;			//} Order of polynomial.
	private int regVariables;		//} Number of model variables.
	private int regSamples;			//} Number of samples.
	private int regEquations;		//} Number of equations.

	private double[][] lu;
	private int[] permutation;

	private double[][] m;			//} Sums of products of the X variables to their powers.
	private double[]   a;			//} Constants for each variable to its given power.
	private double[]   y; 			//} Sums of the Y values times the X variables to their powers.
	private double[][] x;			//} Control point X values.
	private double[]   f;			//} Control point Y values.
		
	/**
	 * Creates a clone of another regress.
	 */
	public PolynomialRegression (PolynomialRegression oldRegress) {
		regDegree = oldRegress.regDegree;
		regVariables = oldRegress.regVariables;
		regSamples = oldRegress.regSamples;
		regEquations = oldRegress.regEquations;
		allowConstants = oldRegress.allowConstants;
		
		// LU decomposition and permutation, which exist once the regression has been solved.
		if (oldRegress.lu != null) {
			lu = new double[oldRegress.lu.length][];
			for (int i = 0; i < lu.length; i++) {
				lu[i] = new double[oldRegress.lu[i].length];
				System.arraycopy(oldRegress.lu[i], 0, lu[i], 0, lu[i].length);
			}
			
			// Permutation
			permutation = new int[oldRegress.permutation.length];
			System.arraycopy(oldRegress.permutation, 0, permutation, 0, permutation.length);
		}
		
		m = new double[oldRegress.m.length][];
		for (int i = 0; i < m.length; i++) {
			m[i] = new double[oldRegress.m[i].length];
			System.arraycopy(oldRegress.m[i], 0, m[i], 0, m[i].length);
		}
		x = new double[oldRegress.x.length][];
		for (int i = 0; i < x.length; i++) {
			x[i] = new double[oldRegress.x[i].length];
			System.arraycopy(oldRegress.x[i], 0, x[i], 0, x[i].length);
		}
		a = new double[oldRegress.a.length];
		System.arraycopy(oldRegress.a, 0, a, 0, a.length);
		y = new double[oldRegress.y.length];
		System.arraycopy(oldRegress.y, 0, y, 0, y.length);
		f = new double[oldRegress.f.length];
		System.arraycopy(oldRegress.f, 0, f, 0, f.length);
	}
	
	/**
	 * Creates a a new regress to be solved.
	 */
	public PolynomialRegression(int regDegree, int regVariables, int regSamples,
		boolean allowConstants) {
		this.allowConstants = allowConstants;
		this.regDegree = regDegree;
		this.regVariables = regVariables;
		this.regSamples = regSamples;

		// If we are going to allow a constant, the number of 
		// equations will go up by one.
		if (allowConstants == true)
			regEquations = regVariables * regDegree + 1;
		else
			regEquations = regVariables * regDegree;
		
		m = new double[regEquations][regEquations];
		a = new double[regEquations];
		y = new double[regEquations];

		x = new double[regSamples][regVariables];
		f = new double[regSamples];
	}
	
	/**
	 * @return The sum of the Y values times variable k to the power i.
	 */
	private double sumFX(int i, int k) {
		double s = 0.0;
		for (int j = 0; j < regSamples; j++)
			s = s + f[j] * Math.pow(x[j][k], i);
		return s;
	}
	
	/**
	 * Sets an array of related data points used for regression.
	 */
	public void populateMY(double[] y, double[][] x) {
		for (int j = 0; j < regSamples; j++) {
			f[j] = y[j];
			for (int k = 0; k < regVariables; k++)
				this.x[j][k] = x[j][k];
		}
		
		int offsetConstant = 1;
		
		if (allowConstants == true)
			offsetConstant = 0;
		
		
		// Initialize data vector.
		for (int i = offsetConstant; i <= regDegree; i++) {
			for (int k = 0; k < regVariables; k++) {
				// Power 0 is the constant term and is the same for every variable, so only k equal
				// 0 fills it.
				if (i == 0 && k != 0) 
					continue;

				int tempIndex = (i - 1) * regVariables + k;
				if (allowConstants == true)
					tempIndex = 1 + (i - 1) * regVariables + k;
				
				// Do not overload.
				if (tempIndex < 0)
					tempIndex = 0;
				
				this.y[tempIndex] = sumFX(i, k);
			
				for (int j = offsetConstant; j <= regDegree; j++) {
					for (int l = 0; l < regVariables; l++) {
						if (j == 0 && j != 0) 
							continue;
				
				    	int tempIndex2 = (j - 1) * regVariables + l;
						if (allowConstants == true)
							tempIndex2 = 1 + (j - 1) * regVariables + l;
						
				    	// Do not overload.
						if (tempIndex2 < 0)
							tempIndex2 = 0;
				    	
						m[tempIndex][tempIndex2] = sumXX(i, k, j, l);
					}
				}
			}
		}
	}

	/**
	 * Shows a plot of a copy of this regression; only for a single variable.
	 */	
	public void showPlot1() {
			if (regVariables != 1)
				return;
		
			// The plot works on a copy so later changes to this regression do not alter the
			// window.
			final PolynomialRegression clonePR = new PolynomialRegression(this);
			JFrame polynomialFrame = new PlotFrame(clonePR);
			polynomialFrame.show();
	}
	
	/**
	 * @return Whether or not constants are allowed.
	 */
	public boolean getAllowConstants() {
		return allowConstants;
	}
	
	/**
	 * @return The order of the regression.
	 */
	public int getDegree() {
		return regDegree;
	}
	
	/**
	 * @return The constants for the variables.
	 */
	public double[] getA() throws Exception {
		// Solves again on each call and keeps the result for getOldA and getValueAt.
		a = solve();
		return a;
	}
	
	/**
	 * @return The constants for the variables.
	 */
	public double[] getOldA() {
		return a;
	}
	
	/**
	 * @return The Y values of known points.
	 */
	public double[] getF() {
		return f;
	}
	
	/**
	 * @return The variable values to their related powers.
	 */
	public double[][] getM() {
		return m;
	}
	
	/**
	 * @return The number of samples to use.
	 */
	public int getSAMPLES() {
		return regSamples;
	}
	
	/**
	 * @return The x values of known points.
	 */
	public double[][] getX() {
		return x;
	}

	/**
	 * @return The sums of the Y values times the x values to their powers.
	 */
	public double[] getY() {
		return y;
	}
	
	/**
	 * @return The sum of variable k to the power i times variable l to the power j.
	 */
	private double sumXX(int i, int k, int j, int l) {
		double s = 0.0;
		for (int p = 0; p < regSamples; p++)
			s = s + Math.pow(x[p][k], i) * Math.pow(x[p][l], j);
		return s;
	}

	// Solves m a = y for a.
	private double[] solve() {
		decompose();
		return backSubstitution(forwardSubstitution(y));
	}
	
	/**
	 * Decomposes matrix m into its LU form with scaled partial pivoting.
	 */

	private void decompose() {
		// Copy the passed array to the LU matrix and decompose it into lu.
		lu = new double[regEquations][regEquations];
		for (int i = 0; i < regEquations; i++)
			System.arraycopy(m[i], 0, lu[i], 0, regEquations);
		permutation = new int[regEquations];
		double[] scaleFactors = new double[regEquations];
		for (int i = 0; i < regEquations; ++i) {
			permutation[i] = i;
			double largest = 0.0;
			for (int j = 0; j < regEquations; j++) {
				double tmp = Math.abs(lu[i][j]);
				if (largest < tmp)
					largest = tmp;
			}
			// An all-zero row cannot be scaled and means the system has no unique solution.
			if (largest == 0.0)
				throw new RuntimeException("Row is zero");
			scaleFactors[i] = 1.0 / largest;
		}
		forwardElimination(scaleFactors);
	
		// Is background matrix M singular?
		if (lu[permutation[regEquations - 1]][regEquations - 1] 
			== 0.0) throw new RuntimeException("Singular matrix");
	}



	/**
	 * Provides a result from a given matrix that meets the previous constraints.
	 */
	public double getValueAt(double[] variables) {
		double regRb = 0;
		
		// Uses the coefficients from the last getA call; before that they are all zero.
		double[] coeff = a; 
		
		if (allowConstants == true) {
			regRb = coeff[0];
		
			// Add in all values to their associated constant.
			for (int i = 1; i <= regDegree; i++)
				for (int k = 0; k < regVariables; k++)
					regRb 
					+= Math.pow(variables[k], i) 
					* coeff[1 + (i - 1) * regVariables + k];
		}
		else {
			for (int i = 1; i <= regDegree; i++)
				for (int k = 0; k < regVariables; k++)
					regRb 
					+= Math.pow(variables[k], i) 
					* coeff[(i - 1) * regVariables + k];
		}
			
		return regRb;
	}
	
	/**
	 * Does Gaussian elimination with scaled partial pivoting to
	 * factor matrix into LU decomposition.
	 *
	 * @see #forwardSubstitution
	 * @see #backSubstitution
	 */
	private void forwardElimination(double[] scaleFactors) {
		for (int i = 0; i < regEquations - 1; ++i) {
			double largest = 0.0;
			int largestIndex = 0;
			for (int k = i; k < regEquations; ++k) {
				int p = permutation[k];
				// Pivots are compared relative to the largest entry of their own row, so rows with
				// large numbers do not always win.
				double t = Math.abs(lu[p][i]) * scaleFactors[p];
				if (largest < t) {
					largest = t;
					largestIndex = k;
				}
			}
			
			if (largest == 0.0) 
				throw new RuntimeException("Singular matrix");
			
			// Rows are swapped through permutation only; lu itself keeps its original row order.
			if (largestIndex != i) {
				int j = permutation[i];
				permutation[i] = permutation[largestIndex];
				permutation[largestIndex] = j;
			}
			
			int pi = permutation[i];
			double u = lu[pi][i];
			
			for (int j = i + 1; j < regEquations; j++) {
				int pj = permutation[j];
				double mult = lu[pj][i] / u;
				// The multiplier is stored in the lower part of lu for later use in forward
				// substitution.
				lu[pj][i] = mult;
				
				if (mult != 0.0)
					for (int k = i + 1; k < regEquations; ++k)
						lu[pj][k] -= mult * lu[pi][k];
			}
		}
	}

	/**
	 * Does forward substitution on the permuted right-hand side
	 * {@code b}.  Use after basic decomposition using
	 * forward elimination with pivoting.
	 *
	 * @see #forwardElimination
	 * @see #backSubstitution
	 */
	private double[] forwardSubstitution(double[] b) {
		double[] x = new double[regEquations];
		for (int i = 0; i < regEquations; i++) {
			int p = permutation[i];
			double t = 0.0;
			for (int j = 0; j < i; j++)
				t += lu[p][j] * x[j];
			// The right-hand side is read in pivot order, so the result is already permuted.
			x[i] = b[p] - t;
		}
		
		return x;
	}

	/**
	 * Does back substitution to solve system of linear equations.
	 * Use after basic decomposition using forward elimination
	 * with pivoting.
	 *
	 * @see #forwardElimination
	 * @see #forwardSubstitution
	 */
	private double[] backSubstitution(double[] b) {
		double[] x = new double[regEquations];
		for (int i = regEquations - 1; i >= 0; --i) {
			int p = permutation[i];
			double t = 0.0;
			for (int j = i + 1; j < regEquations; ++j)
				t += lu[p][j] * x[j];
			// b is indexed by step, not by permuted row, because forwardSubstitution already put
			// it in pivot order.
			x[i] = (b[i] - t) / lu[p][i];
		}
		
		return x;
	}
}
