/*
 * Selects which totals a StatisticsCalculator run computes.
 */
package app.statistics;

public enum StatisticsType {
  CATEGORY,
  RULE,
  DOMAIN
}
