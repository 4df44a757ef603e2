package app.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Shared listener that does nothing with the finished review flow task.
 */
public final class ReviewCompleteListener implements OnCompleteListener<Void> {
    public static final ReviewCompleteListener INSTANCE = new ReviewCompleteListener();

    @Override
    public void onComplete(final Task<Void> task) {
        // Nothing to do once the review flow has finished
    }
}
