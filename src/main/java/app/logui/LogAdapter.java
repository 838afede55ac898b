/*
 * Feeds a recycler list of LogEntry rows while keeping two lists: allLogs holds every entry
 * received, and the inherited items list holds only the entries that pass the level threshold and
 * match the text. addLog files each new entry into both lists, LogFilter rebuilds items from
 * allLogs through performFiltering and publishResults, and trimLogs drops the oldest entries from
 * both. LogViewHolder draws each row collapsed or expanded, and after a row is toggled a long
 * press copies the entry's full text to the system clipboard.
 */
package app.logui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import res.R;

import com.didichuxing.doraemonkit.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import recycler.BaseViewHolder2;
import recycler.RecyclerAdapter;
import logutil.LogColors;
import logutil.LogMatcher;

/**
 * @desc log列表显示
 */
public class LogAdapter
        extends RecyclerAdapter<BaseViewHolder2<LogEntry>, LogEntry>
        implements Filterable {
    public ArrayList<LogEntry> allLogs = new ArrayList<>();
    public LogFilter filter = new LogFilter();
    /**
     * Minimum level shown. Log.VERBOSE is the lowest android.util.Log priority, so by default no
     * entry is hidden by level.
     */
    public int logLevel = Log.VERBOSE;
    public ClipboardManager clipboardManager;

    public LogAdapter(Context context) {
        super(context);
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public View createItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return inflater.inflate(R.layout.l_item_log, parent, false);
    }

    @Override
    public BaseViewHolder2<LogEntry> createViewHolder(View view, int viewType) {
        return new LogViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Runs the new entry through the same level and text tests as a full filter pass, always
     * stores it in allLogs, and appends it to items only if it passed. With smooth set, the
     * notified range starts at the old end of items: 10 visible rows and one match insert one row
     * at position 10, while a non-matching entry notifies a range of zero. With smooth clear
     * nothing is notified, so the caller must refresh.
     */
    public void addLog(LogEntry log, CharSequence filterText, boolean smooth) {
        if (allLogs != null) {
            List<LogEntry> filterd = filter.filterLogs(Collections.singletonList(log), filterText);
            allLogs.add(log);
            items.addAll(filterd);
            if (smooth) {
                notifyItemRangeInserted(items.size() - filterd.size(), filterd.size());
            }
        } else {
            items.add(log);
            if (smooth) {
                notifyItemInserted(items.size());
            }
        }
    }

    public void clearLogs() {
        if (null != allLogs && allLogs.size() > 0) {
            allLogs.clear();
        }
        clearData();
        notifyDataSetChanged();
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the full allLogs, including entries the filter hides, whenever that list exists;
     * items is returned only when allLogs is null.
     */
    public List<LogEntry> getDisplayedLogs() {
        return allLogs == null ? items : allLogs;
    }

    /**
     * Drops the n oldest entries, where n must not exceed allLogs.size() or subList throws
     * IndexOutOfBoundsException. With 500 entries and n = 100, entries 0 to 99 are removed from
     * items and entries 100 to 499 remain in allLogs.
     */
    public void trimLogs(int n) {
        if (allLogs != null) {
            List<LogEntry> subList = allLogs.subList(n, allLogs.size());
            for (int i = 0; i < n; i++) {
                // This reads allLogs before it is replaced. remove takes out the first equal
                // entry, and an entry that was filtered out is simply not found.
                items.remove(allLogs.get(i));
            }
            // subList is only a view of the old list, so the survivors are copied into a new
            // ArrayList.
            allLogs = new ArrayList<>(subList);
        }
        notifyDataSetChanged();
    }

    /**
     * Takes effect only on the next filter pass or addLog; rows already shown are not re-filtered
     * here.
     */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    public class LogFilter extends Filter {

        /**
         * Works in two passes over a copy of the given list. The first keeps non-null entries
         * whose level is at least the adapter's logLevel. The second, skipped when the matcher
         * built from the text is empty, keeps only the entries the matcher accepts.
         */
        public ArrayList<LogEntry> filterLogs(List<LogEntry> allLogs, CharSequence filter) {
            LogMatcher matcher = new LogMatcher(filter);
            ArrayList<LogEntry> logEntries = new ArrayList<>();
            for (LogEntry logEntry : new ArrayList<>(allLogs)) {
                if (logEntry != null) {
                    if (logEntry.getLevel() >= getLogLevelOf(LogAdapter.this)) {
                        logEntries.add(logEntry);
                    }
                }
            }
            ArrayList<LogEntry> filteredList;
            if (matcher.isEmpty()) {
                filteredList = logEntries;
            } else {
                final int count = logEntries.size();
                filteredList = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    LogEntry log = logEntries.get(i);
                    if (matcher.matches(log)) {
                        filteredList.add(log);
                    }
                }
            }
            return filteredList;
        }

        @Override
        public FilterResults performFiltering(CharSequence filter) {
            FilterResults results = new FilterResults();
            ArrayList<LogEntry> filteredList = filterLogs(getAllLogs(LogAdapter.this), filter);
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // The result list itself becomes items, so later addLog calls append to it. Both count
            // branches refresh the whole list.
            setVisibleItems(LogAdapter.this, (List<LogEntry>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }


    public class LogViewHolder extends BaseViewHolder2<LogEntry> {
        public TextView titleView;
        public TextView idView;
        public TextView timeView;
        public TextView detailView;
        public TextView levelView;
        private LogEntry boundLog;

        public LogViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews() {
            this.titleView = (TextView) getView(R.id.log_title);
            this.levelView = (TextView) getView(R.id.log_level);
            this.idView = (TextView) getView(R.id.log_id);
            this.timeView = (TextView) getView(R.id.log_time);
            this.detailView = (TextView) getView(R.id.log_detail);
        }

        @Override
        public void bindItem(LogEntry log) {
            // Remembered so the long-press listener copies whatever entry the row shows now, not
            // the entry it showed when the listener was attached.
            boundLog = log;
            levelView.setText(log.getLevelName());
            levelView.setTextColor(LogColors.getLevelTextColor(getContext(), log.getLevel()));
            levelView.setBackgroundColor(LogColors.getLevelBackgroundColor(getContext(), log.getLevel()));
            idView.setText(String.valueOf(log.getId()));
            timeView.setText(log.getTime());
            titleView.setText(log.getTitle());
            detailView.setText(log.getDetail());

            // Rows are recycled, so each branch sets every property the other one changes. An
            // entry with id -1 is always drawn collapsed, even when it is marked expanded.
            if (log.isExpanded() && log.getId() != -1) {
                titleView.setSingleLine(false);
                timeView.setVisibility(View.VISIBLE);
                idView.setVisibility(View.VISIBLE);
                titleView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), true));
                detailView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), true));
                itemView.setBackgroundColor(0xff000000);
                return;
            }

            titleView.setSingleLine(true);
            timeView.setVisibility(View.GONE);
            idView.setVisibility(View.GONE);
            itemView.setBackgroundColor(0xffffffff);
            titleView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), false));
            detailView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), false));
        }

        @Override
        public void toggleExpanded(View view, final LogEntry log) {
            // The flag is flipped first, then the row is restyled from the new state by the same
            // rule bindItem uses, so a later rebind looks the same.
            super.toggleExpanded(view, log);
            log.setExpanded(!log.isExpanded());
            if (log.isExpanded() && log.getId() != -1) {
                titleView.setSingleLine(false);
                timeView.setVisibility(View.VISIBLE);
                idView.setVisibility(View.VISIBLE);
                view.setBackgroundColor(0xff000000);
                titleView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), true));
                detailView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), true));
            } else {
                titleView.setSingleLine(true);
                timeView.setVisibility(View.GONE);
                idView.setVisibility(View.GONE);
                view.setBackgroundColor(0xffffffff);
                titleView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), false));
                detailView.setTextColor(LogColors.getTextColor(getContext(), log.getLevel(), false));
            }
            // The copy-on-long-press listener is attached only here, so a row offers copying after
            // it has been toggled. It copies the entry currently bound to the row.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View hhh) {

                    ClipData clip = ClipData.newPlainText("Label", boundLog.getFullText());

                    getClipboardManager(LogAdapter.this).setPrimaryClip(clip);
                    // Returning true consumes the long press so no click follows it.
                    ToastUtils.V("copy success");
                    return true;
                }
            });
        }
    }

    public static ClipboardManager getClipboardManager(LogAdapter logAdapter) {
        return logAdapter.clipboardManager;
    }

    public static ArrayList<LogEntry> getAllLogs(LogAdapter logAdapter) {
        return logAdapter.allLogs;
    }

    /**
     * Replaces the reference rather than the contents, so the adapter and the caller then share
     * one list.
     */
    public static List<LogEntry> setVisibleItems(LogAdapter logAdapter, List<LogEntry> logEntries) {
        logAdapter.items = logEntries;
        return logEntries;
    }

    public static int getLogLevelOf(LogAdapter logAdapter) {
        return logAdapter.logLevel;
    }
}
