/*
 * Enumerates four period lengths, from DAY up to YEAR.
 */
package app.sync;

public enum Period {
   DAY,
   WEEK,
   MONTH,
   YEAR;

   private Period() {
   }
}
