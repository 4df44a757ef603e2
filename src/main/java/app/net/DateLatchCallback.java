/*
 * Counts its latch down once on each result, success or failure, and ignores the value, so a
 * caller waiting on the latch learns only that each fetch has finished.
 */
package app.net;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class DateLatchCallback implements ResultCallback<Date> {

    public final CountDownLatch latch;

    public DateLatchCallback(DateClient client, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override public void onSuccess(Date result) {
        this.latch.countDown();
    }

    @Override public void onFailure(Throwable throwable) {
        this.latch.countDown();
    }
}
