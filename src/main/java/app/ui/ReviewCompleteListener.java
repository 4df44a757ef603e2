package app.ui;

/**
 * Shared listener that does nothing with the finished review flow task.
 */
public final class ReviewCompleteListener implements e.d.a.b.a.g.a {
    public static final ReviewCompleteListener INSTANCE = new ReviewCompleteListener();

    @Override
    public void a(final e.d.a.b.a.g.r task) {
        // Nothing to do once the review flow has finished
    }
}
