package app.ui;

import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.valletra.mobiwall.view.VPNMainActivity;

import java.util.concurrent.Executor;

// Launches the in-app review flow once the review info request has succeeded.
public final class ReviewFlowListener implements e.d.a.b.a.g.a {
    public final VPNMainActivity activity;
    public final e.d.a.b.a.e.d_2 reviewManager;

    public ReviewFlowListener(VPNMainActivity activity, e.d.a.b.a.e.d_2 reviewManager) {
        this.activity = activity;
        this.reviewManager = reviewManager;
    }

    @Override
    public void a(e.d.a.b.a.g.r task) {
        if (task.e()) {
            e.d.a.b.a.e.a reviewInfo = (e.d.a.b.a.e.a) task.d();
            // The wrapper activity gets the review intent and a receiver tied to completionSource
            // in these exact extra keys.
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.f());
            e.d.a.b.a.g.n completionSource = new e.d.a.b.a.g.n<>();
            intent.putExtra("result_receiver", new e.d.a.b.a.e.c_2(reviewManager.b, completionSource));
            activity.startActivity(intent);
            // The listener is attached after the activity starts. ReviewCompleteListener ignores
            // the result.
            e.d.a.b.a.g.r flowTask = completionSource.a;
            Executor executor = e.d.a.b.a.g.e_2.a;
            flowTask.b.a(new e.d.a.b.a.g.g_2<>(executor, ReviewCompleteListener.INSTANCE));
            flowTask.c();
        }
    }
}
