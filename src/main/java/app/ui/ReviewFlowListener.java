/*
 * Bridges the two steps of the Play in-app review API. It receives the task that asked for a
 * ReviewInfo and then starts the review flow on the given activity with the same ReviewManager. A
 * failed request is dropped with no logging or retry.
 */
package app.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.valletra.mobiwall.view.VPNMainActivity;

// Launches the in-app review flow once the review info request has succeeded.
public final class ReviewFlowListener implements OnCompleteListener<ReviewInfo> {
    public final VPNMainActivity activity;
    public final ReviewManager reviewManager;

    public ReviewFlowListener(VPNMainActivity activity, ReviewManager reviewManager) {
        this.activity = activity;
        this.reviewManager = reviewManager;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // getResult() is called only on success, because on a failed task it throws instead of
        // returning.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            // ReviewCompleteListener ignores the result.
            Task<Void> flowTask = reviewManager.launchReviewFlow(activity, reviewInfo);
            flowTask.addOnCompleteListener(ReviewCompleteListener.INSTANCE);
        }
    }
}
