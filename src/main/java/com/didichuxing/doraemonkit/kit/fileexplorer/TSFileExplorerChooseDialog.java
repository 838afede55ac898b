/*
 * A long-press action dialog for one File. The rows depend on whether the path is a regular file,
 * and each tapped row is routed to the listener by the string resource it was built with.
 * findViews must run before bindData, since bindData appends to the adapter that findViews
 * creates. The listener is read at tap time, so it may be set at any point before the user taps.
 */
package com.didichuxing.doraemonkit.kit.fileexplorer;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didichuxing.doraemonkit.R;
import com.didichuxing.doraemonkit.kit.core.SettingItem;
import com.didichuxing.doraemonkit.kit.core.SettingItemAdapter;
import com.didichuxing.doraemonkit.widget.dialog.DialogListener;
import com.didichuxing.doraemonkit.widget.dialog.DialogProvider;

import java.io.File;

/**
 * Long-press menu of the file explorer: share and delete as in DoKit's own menu, plus replacing a
 * file with a picked one and opening a file in the text editor. Directories offer delete only.
 */
public class TSFileExplorerChooseDialog extends DialogProvider<File> {
    /**
     * Created in findViews; null until then.
     */
    private RecyclerView mChooseList;
    private SettingItemAdapter mAdapter;
    /**
     * Null until setOnButtonClickListener; while null, taps on rows are ignored.
     */
    private OnButtonClickListener onButtonClickListener;

    public TSFileExplorerChooseDialog(File data, DialogListener listener) {
        super(data, listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dk_dialog_file_explorer_choose;
    }

    @Override
    protected void findViews(View view) {
        mChooseList = view.findViewById(R.id.choose_list);
        // The adapter is made here and filled later by bindData.
        mAdapter = new SettingItemAdapter(getContext());
        mChooseList.setAdapter(mAdapter);
        mChooseList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    protected void bindData(File file) {
        // A file lists share, delete, replace, open-as-text in that order; a directory, or a path
        // that is not a regular file, lists delete alone.
        if (file.isFile()) {
            mAdapter.append(new SettingItem(R.string.dk_share));
        }
        mAdapter.append(new SettingItem(R.string.dk_delete));
        if (file.isFile()) {
            // These two labels come from the plugin module's resources, not DoKit's, and are
            // matched against the same ids below.
            mAdapter.append(new SettingItem(com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace_file));
            mAdapter.append(new SettingItem(com.example.flutter_garvira_plugin_impl.R.string.file_explorer_open_as_text));
        }
        // The field is read on each click, so a listener set after bindData still receives taps.
        mAdapter.setOnSettingItemClickListener(new SettingItemAdapter.OnSettingItemClickListener() {
            @Override
            public void onSettingItemClick(View view, SettingItem data) {
                if (onButtonClickListener == null) {
                    return;
                }
                // Rows are told apart by desc against the resource ids used in bindData; a row
                // matching none of the four does nothing.
                if (data.desc == R.string.dk_delete) {
                    onButtonClickListener.onDeleteClick(TSFileExplorerChooseDialog.this);
                } else if (data.desc == R.string.dk_share) {
                    onButtonClickListener.onShareClick(TSFileExplorerChooseDialog.this);
                } else if (data.desc == com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace_file) {
                    onButtonClickListener.onReplaceClick(TSFileExplorerChooseDialog.this);
                } else if (data.desc == com.example.flutter_garvira_plugin_impl.R.string.file_explorer_open_as_text) {
                    onButtonClickListener.onOpenAsTextClick(TSFileExplorerChooseDialog.this);
                }
            }
        });
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * Each callback receives the dialog itself, so one listener can serve several dialogs and tell
     * which one was tapped.
     */
    public interface OnButtonClickListener {
        void onDeleteClick(TSFileExplorerChooseDialog dialog);

        void onShareClick(TSFileExplorerChooseDialog dialog);

        void onReplaceClick(TSFileExplorerChooseDialog dialog);

        void onOpenAsTextClick(TSFileExplorerChooseDialog dialog);
    }
}
