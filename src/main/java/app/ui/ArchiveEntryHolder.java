package app.ui;

import com.valletra.mobiwall.view.InfoActivity;

import java.util.List;

/**
 * Holds an archive list, an index into it and the adapter that owns them, all fixed at
 * construction.
 */
public final class ArchiveEntryHolder {

    public final List items;
    public final int position;

    public final InfoActivity.ArchiveAdapter owner;
    public ArchiveEntryHolder(InfoActivity.ArchiveAdapter owner, List list, int position) {
        this.owner = owner;
        this.items = list;
        this.position = position;
    }
}
