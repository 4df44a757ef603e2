/*
 * Checks that a completion listener which throws lets the exception out of setResult, yet the task
 * can still notify listeners again afterwards: both the remaining listener and one added later
 * hear the result, each exactly once.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The completion listeners of a task (the review flow's task API). */
public class TaskTest {

    @Test
    public void aListenerThatThrowsDoesNotStopLaterFlushes() {
        Task<String> task = new Task<>();
        List<String> heard = new ArrayList<>();
        task.listeners.addListener(t -> {
            throw new IllegalStateException("listener failed");
        });
        task.listeners.addListener(t -> heard.add((String) t.getResult()));
        assertThrows(IllegalStateException.class, () -> task.setResult("done"));

        // The list's final content shows that the result is kept after the failed call and that
        // each surviving listener is called once across the two flushes.
        task.notifyListeners();
        task.listeners.addListener(t -> heard.add(t.getResult() + " again"));
        task.notifyListeners();
        assertEquals(List.of("done", "done again"), heard);
    }
}
