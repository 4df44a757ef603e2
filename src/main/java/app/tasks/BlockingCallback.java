/*
 * Releases its one-count latch on the first success or failure, so a thread awaiting the latch
 * wakes either way; later calls change nothing.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

public final class BlockingCallback implements OnSuccessListener<Object>, OnFailureListener {
    public final CountDownLatch latch = new CountDownLatch(1);

    public BlockingCallback(byte[] unused) {}

    @Override
    public final void onSuccess(Object result) {
        this.latch.countDown();
    }

    @Override
    public final void onFailure(Exception exception) {
        this.latch.countDown();
    }
}
