/*
 * Enumerates three match positions: PREFIX, CONTAINED and SUFFIX.
 */
package app.sync;

public enum MatchType {
   PREFIX,
   CONTAINED,
   SUFFIX;

   private MatchType() {
   }
}
