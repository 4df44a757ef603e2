package app.ui;

import com.valletra.mobiwall.view.InfoActivity;

import java.util.List;

import org.zeroturnaround.zip.NameMapper;

/**
 * Names the entries of the log archive: each file keeps its name and is recorded in the list. Holds
 * the list, the number of log files and the sender that owns them, all fixed at construction.
 */
public final class ArchiveEntryHolder implements NameMapper {

    public final List items;
    public final int position;

    public final InfoActivity.LogSender owner;
    public ArchiveEntryHolder(InfoActivity.LogSender owner, List list, int position) {
        this.owner = owner;
        this.items = list;
        this.position = position;
    }

    @Override
    public String map(String name) {
        items.add(name);
        return name;
    }
}
