package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lightweight UCB1 spectrum-sweep scheduler.
 *
 * Picks which frequency cell to dwell on next with an Upper Confidence Bound over the cells.
 * Each dwell is credited with a reward in [0,1] by the caller.
 *
 * UCB1:  score(cell) = mean + c·sqrt(ln(totalPulls) / pulls)   (score = +inf if unpulled)
 *
 * Pure logic, no Android or RTL-SDR dependency.
 */
public final class CognitiveScanner {

  public static final class Cell {
    public final long centerHz;
    public final String name;
    public int pulls;
    public double sumReward;

    Cell(long centerHz, String name) {
      this.centerHz = centerHz;
      this.name = name;
    }

    public double mean() {
      return pulls > 0 ? sumReward / pulls : 0.0;
    }

    /** One line: name, mean reward, pulls. */
    public String describe() {
      return String.format(Locale.US, "%s: %.2f (×%d)", name, mean(), pulls);
    }
  }

  private final List<Cell> cells = new ArrayList<>();
  private int totalPulls = 0;
  private final double explorationWeight;
  private Cell current;

  public CognitiveScanner(double explorationWeight) {
    this(explorationWeight, true);
  }

  public CognitiveScanner() {
    this(0.7);
  }

  public CognitiveScanner(double explorationWeight, boolean includeDefaultCells) {
    this.explorationWeight = explorationWeight;
    if (includeDefaultCells) addDefaultCells();
  }

  public void addCell(long centerHz, String name) {
    cells.add(new Cell(centerHz, name));
  }

  public List<Cell> cells() {
    // Returns the backing list, not a copy. Cells added later take part in next().
    return cells;
  }

  public Cell current() {
    return current;
  }

  /** Pick the next cell to dwell on — the UCB1 argmax. */
  public synchronized Cell next() {
    // With no cells this returns null and clears current.
    Cell best = null;
    double bestScore = Double.NEGATIVE_INFINITY;
    for (Cell c : cells) {
      double score;
      if (c.pulls == 0) {
        score = Double.POSITIVE_INFINITY; // explore every unpulled cell first
      } else {
        // Example: weight 0.7, mean 0.4 and 10 pulls out of 100 give 0.4 + 0.7·sqrt(ln 100 / 10) ≈
        // 0.4 + 0.475 = 0.875.
        score = c.mean() + explorationWeight * Math.sqrt(Math.log(Math.max(1, totalPulls)) / c.pulls);
      }
      // Strict comparison: ties go to the earliest cell. Unpulled cells are visited in insertion
      // order, and next() keeps returning the same cell until reward() credits it.
      if (score > bestScore) {
        bestScore = score;
        best = c;
      }
    }
    current = best;
    return best;
  }

  /** Credit the last dwell with a reward, clamped to [0,1]. */
  public synchronized void reward(Cell cell, double reward) {
    if (cell == null) return;
    cell.pulls++;
    cell.sumReward += reward < 0 ? 0 : (reward > 1 ? 1 : reward);
    // Counts rewards for any cell passed in, so it matches the sum of pulls only when the cells
    // come from this scanner.
    totalPulls++;
  }

  /** All cells sorted by mean reward, highest first. */
  public synchronized List<Cell> ranking() {
    List<Cell> r = new ArrayList<>(cells);
    // List.sort is stable, so equal means keep insertion order. Unpulled cells rank with mean 0.
    r.sort((Comparator<Cell>) (a, b) -> Double.compare(b.mean(), a.mean()));
    return r;
  }

  private void addDefaultCells() {
    // Named bands of interest.
    addCell(100_100_000, "FM");
    addCell(161_975_000, "162 AIS");
    addCell(315_000_000, "315 ISM");
    addCell(433_920_000, "433 ISM");
    addCell(868_000_000, "868 ISM");
    addCell(915_000_000, "915 ISM");
    addCell(1_090_000_000, "1090 ADS-B");
    // Coarse 100 MHz grid from 200 MHz to 1.7 GHz.
    for (long f = 200_000_000L; f <= 1_700_000_000L; f += 100_000_000L) {
      addCell(f, String.format(Locale.US, "%.0f", f / 1e6));
    }
  }
}
