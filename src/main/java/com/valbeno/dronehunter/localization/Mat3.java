package com.valbeno.dronehunter.localization;

import java.util.Arrays;

/**
 * Tiny 3x3 linear algebra for the solver (row-major double[9] throughout). The 3x3 inverse uses a Jacobi
 * eigendecomposition.
 */
final class Mat3 {

  /** Stand-in for the variance of a direction with no observing measurement (effectively no information). */
  static final double UNOBSERVED = 1e12;

  private Mat3() {}

  /** Solve M·d = b (M row-major) by elimination with partial pivoting. Returns null if M is (near-)singular. */
  static double[] solve(double[] mat, double[] rhs) {
    // Augmented matrix [M | b], copied so the caller's arrays are left untouched.
    double[][] a = new double[3][4];
    for (int i = 0; i < 3; i++) {
      System.arraycopy(mat, i * 3, a[i], 0, 3);
      a[i][3] = rhs[i];
    }
    // The singularity threshold is relative to the largest diagonal magnitude. An all-zero or NaN
    // diagonal fails the !(scale > 0) test and returns null.
    double scale = Math.max(Math.abs(mat[0]), Math.max(Math.abs(mat[4]), Math.abs(mat[8])));
    if (!(scale > 0)) return null;
    for (int col = 0; col < 3; col++) {
      int pivot = col;
      for (int row = col + 1; row < 3; row++) if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) pivot = row;
      if (Math.abs(a[pivot][col]) < 1e-14 * scale) return null; // rank deficient
      double[] tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp;
      // Gauss-Jordan: rows above and below the pivot are both eliminated, so the matrix ends
      // diagonal and each unknown is a single division.
      for (int row = 0; row < 3; row++) {
        if (row == col) continue;
        double factor = a[row][col] / a[col][col];
        for (int k = col; k < 4; k++) a[row][k] -= factor * a[col][k];
      }
    }
    return new double[] {a[0][3] / a[0][0], a[1][3] / a[1][1], a[2][3] / a[2][2]};
  }

  /**
   * Symmetric eigendecomposition by Jacobi rotation. Returns {@code {eigenvalues[3], eigenvectors[9]
   * (row-major; eigenvector {@code k} is column {@code k})}}, eigenvalues ascending.
   */
  static double[][] eig(double[] mat) {
    double[] m = mat.clone();
    double[] v = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    // At most 50 sweeps; stops earlier once the off-diagonal energy falls below 1e-30 of the
    // diagonal energy.
    for (int iter = 0; iter < 50; iter++) {
      // Only upper-triangle entries are read, so mat must be symmetric.
      double off = m[1] * m[1] + m[2] * m[2] + m[5] * m[5];
      double diag = m[0] * m[0] + m[4] * m[4] + m[8] * m[8];
      if (off < 1e-30 * (diag + 1e-300)) break;
      for (int p = 0; p < 2; p++) {
        for (int q = p + 1; q < 3; q++) {
          if (Math.abs(m[p * 3 + q]) < 1e-300) continue;
          double theta = (m[q * 3 + q] - m[p * 3 + p]) / (2 * m[p * 3 + q]);
          double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
          // Equal diagonal entries need a 45° rotation (t = 1); signum(0) would otherwise leave t
          // = 0 and no rotation.
          if (theta == 0) t = 1;
          double c = 1 / Math.sqrt(t * t + 1), s = t * c;
          for (int k = 0; k < 3; k++) { // m = m J
            double mkp = m[k * 3 + p], mkq = m[k * 3 + q];
            m[k * 3 + p] = c * mkp - s * mkq;
            m[k * 3 + q] = s * mkp + c * mkq;
          }
          for (int k = 0; k < 3; k++) { // m = J^T m
            double mpk = m[p * 3 + k], mqk = m[q * 3 + k];
            m[p * 3 + k] = c * mpk - s * mqk;
            m[q * 3 + k] = s * mpk + c * mqk;
          }
          for (int k = 0; k < 3; k++) { // v = v J
            double vkp = v[k * 3 + p], vkq = v[k * 3 + q];
            v[k * 3 + p] = c * vkp - s * vkq;
            v[k * 3 + q] = s * vkp + c * vkq;
          }
        }
      }
    }
    double[] values = {m[0], m[4], m[8]};
    Integer[] order = {0, 1, 2};
    // Sorts the eigenvalues ascending and permutes the eigenvector columns to match.
    Arrays.sort(order, (x, y) -> Double.compare(values[x], values[y]));
    double[] ev = new double[3];
    double[] evec = new double[9];
    for (int k = 0; k < 3; k++) {
      ev[k] = values[order[k]];
      for (int i = 0; i < 3; i++) evec[i * 3 + k] = v[i * 3 + order[k]];
    }
    return new double[][] {ev, evec};
  }

  /** Rank-deficiency of a 3x3 covariance at {@code tol} (directions whose eigenvalue is lost). */
  static int rankDeficiency(double[] mat, double tol) {
    double[] ev = eig(mat)[0];
    double maxEv = Math.max(ev[2], 0);
    int deficient = 0;
    // NaN eigenvalues count as lost, and so does everything when the largest is not positive; e.g.
    // a zero matrix reports 3.
    for (double value : ev) if (!(maxEv > 0) || !(value > tol * maxEv)) deficient++;
    return deficient;
  }

  /**
   * Pseudoinverse inverse of a symmetric 3x3: eigen-directions below {@code tol} x the largest are treated
   * as unobserved ({@link #UNOBSERVED}) rather than inverted to a huge garbage value.
   */
  static double[] inverse(double[] mat, double tol) {
    double[][] eig = eig(mat);
    double[] ev = eig[0], vec = eig[1];
    double maxEv = Math.max(ev[2], 0);
    double[] inv = new double[9];
    for (int k = 0; k < 3; k++) {
      // V·diag(1/λ)·Vᵀ. Small or negative eigenvalues get UNOBSERVED variance along their
      // eigenvector in place of a huge inverse.
      double lambdaInv = (maxEv > 0 && ev[k] > tol * maxEv) ? 1.0 / ev[k] : UNOBSERVED;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          double vivj = vec[i * 3 + k] * vec[j * 3 + k];
          if (vivj != 0) inv[i * 3 + j] += vivj * lambdaInv;
        }
      }
    }
    return inv;
  }
}
