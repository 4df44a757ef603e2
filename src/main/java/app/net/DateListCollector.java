/*
 * Adds every date passed to onSuccess, null included, to the shared list and counts the latch down
 * on every result. Failures add nothing, so the list can be shorter than the number of fetches
 * when the latch reaches zero.
 */
package app.net;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DateListCollector implements ResultCallback<Date> {

    public final List<Date> dates;

    public final CountDownLatch latch;

    public DateListCollector(DateClient client, List<Date> dates,
        CountDownLatch latch) {
        this.dates = dates;
        this.latch = latch;
    }

    @Override public void onSuccess(Date result) {
        this.dates.add(result);
        this.latch.countDown();
    }

    @Override public void onFailure(Throwable throwable) {
        this.latch.countDown();
    }
}
