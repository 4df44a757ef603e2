/*
 * Redraws a countdown text on every draw pass of the view tree it is registered with. While the
 * deadline lies ahead, the text shows two resource strings, the allowed status and the remaining
 * time as hh:mm:ss. Once the deadline has passed, the text becomes prefix and suffix joined by a
 * single space.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.RuleTableRow;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class CountdownDrawListener implements ViewTreeObserver.OnDrawListener {

    public final RuleTableRow row;
    public final Date date;
    public final TextView textView;
    public final String prefix;
    public final String suffix;

    public CountdownDrawListener(
            final RuleTableRow row,
            final Date date,
            final TextView textView,
            final String prefix,
            final String suffix) {
        this.row = row;
        this.date = date;
        this.textView = textView;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public void onDraw() {
        Date now = new Date();
        // Negative once the deadline has passed; exactly zero still takes the countdown branch and
        // shows 00:00:00.
        long remaining = date.getTime() - now.getTime();
        if (remaining >= 0L) {
            // Remaining time as hh:mm:ss
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(remaining);
            // Example: 3725 s gives 1 hour with rest 125, then 2 minutes and 5 seconds, shown as
            // 01:02:05; hours are not wrapped at 24.
            long hours = totalSeconds / 3600L;
            long rest = totalSeconds % 3600L;
            long minutes = rest / 60L;
            long seconds = rest % 60L;
            String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            textView.setText(row.getResources().getString(R.string.ruleTableView_description1) + " "
                    + row.getResources().getString(R.string.common_status_allowed) + "\n"
                    + row.getResources().getString(R.string.ruleTableView_description2) + " " + time);
        } else {
            textView.setText(prefix + " " + suffix);
        }
    }
}
