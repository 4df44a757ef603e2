/*
 * Orders app items by label using String.compareTo, which is case-sensitive, so upper-case labels
 * sort before lower-case ones.
 */
package app.ui;

import java.util.Comparator;

public final class RuleComparator implements Comparator<AppsAdapter.AppItem> {

    public static final RuleComparator INSTANCE = new RuleComparator();

    @Override
    public final int compare(AppsAdapter.AppItem a, AppsAdapter.AppItem b) {
        return a.label.compareTo(b.label);
    }
}
