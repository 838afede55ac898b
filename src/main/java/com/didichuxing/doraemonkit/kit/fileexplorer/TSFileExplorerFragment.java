/*
 * Lets the user browse directories, open files in a viewer chosen by type, and delete, share,
 * replace or open any entry as text. The starting point is a directory passed under "dir_key" as a
 * File or a non-empty String; without one, mCurDir stays null and a list of three app directories
 * is shown. mCurDir holds the directory on screen, and tapping a directory, pressing back and
 * refreshing after an action all relist from it. Replacing a file takes four steps: remember the
 * target in mPendingReplacementFile, pick a document in the system picker, confirm, then copy on a
 * background thread through TSFileReplacement.replace and refresh on the UI thread.
 */
package com.didichuxing.doraemonkit.kit.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didichuxing.doraemonkit.R;
import com.didichuxing.doraemonkit.kit.core.BaseFragment;
import com.didichuxing.doraemonkit.util.DoKitFileUtil;
import com.didichuxing.doraemonkit.widget.titlebar.TitleBar;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TSFileExplorerFragment extends BaseFragment {
    private static final String TAG = "TSFileExplorerFragment";
    /**
     * Request code that onActivityResult checks, so only the replacement picker's result is
     * handled here.
     */
    private static final int REQUEST_REPLACEMENT_FILE = 1001;
    private static final String STATE_PENDING_REPLACEMENT_PATH = "pending_replacement_path";
    /**
     * Null when no start directory was passed; onBackPressed then returns to the root list from a
     * root directory instead of finishing.
     */
    private File mStartDir;
    /**
     * Null means the root list is showing rather than a directory's contents.
     */
    public File mCurDir;

    private TitleBar mTitleBar;

    private RecyclerView mFileList;
    private FileInfoAdapter mFileInfoAdapter;
    /**
     * Target chosen for replacement, kept while the picker activity is open; it is written to the
     * saved state so a recreated fragment still knows the target when the result arrives.
     */
    private File mPendingReplacementFile;

    @Override
    public int onRequestLayout() {
        return R.layout.dk_fragment_file_explorer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DokitSafeArea.INSTANCE.applyRootInsets(view);
        Bundle args = getArguments();
        // The argument may arrive as a File or a path String; any other type, or an empty String,
        // leaves mStartDir null.
        Object rawStartDir = args == null ? null : args.get("dir_key");
        if (rawStartDir instanceof File) {
            mStartDir = (File) rawStartDir;
        } else if (rawStartDir instanceof String && !((String) rawStartDir).isEmpty()) {
            mStartDir = new File((String) rawStartDir);
        }
        // Restored before any result is delivered, so onActivityResult after recreation still
        // finds the target.
        if (savedInstanceState != null) {
            String pendingPath = savedInstanceState.getString(STATE_PENDING_REPLACEMENT_PATH);
            if (pendingPath != null && !pendingPath.isEmpty()) {
                mPendingReplacementFile = new File(pendingPath);
            }
        }
        // A null start directory makes initFileInfoList show the root list instead of a directory
        // listing.
        mCurDir = mStartDir;
        initFileInfoList();
    }

    private boolean isRootFile(Context context, File file) {
        if (file == null) {
            return false;
        }
        // File.equals compares paths, so only these exact directories count; a subdirectory such
        // as the external files dir's child returns false.
        return file.equals(context.getExternalCacheDir())
                || file.equals(context.getExternalFilesDir(null))
                || file.equals(context.getFilesDir().getParentFile());
    }

    private List<FileInfo> initRootFileInfos(Context context) {
        return initDefaultRootFileInfos(context);
    }


    /**
     * 根目录列表：应用数据目录、外部缓存目录、外部文件目录
     *
     * @param context
     * @return
     */
    private List<FileInfo> initDefaultRootFileInfos(Context context) {
        // Order shown: the app data directory (parent of getFilesDir), then the external cache and
        // external files directories.
        List<FileInfo> fileInfos = new ArrayList<>();
        File dataDir = context.getFilesDir().getParentFile();
        fileInfos.add(new FileInfo(dataDir));

        fileInfos.add(new FileInfo(context.getExternalCacheDir()));

        File file = context.getExternalFilesDir(null);
        fileInfos.add(new FileInfo(file));

        return fileInfos;
    }

    /**
     * 初始化列表
     */
    private void initFileInfoList() {
        mTitleBar = findViewById(R.id.title_bar);
        mTitleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onRightClick() {
            }
        });

        mFileList = findViewById(R.id.file_list);
        mFileList.setLayoutManager(new LinearLayoutManager(getContext()));

        mFileInfoAdapter = new FileInfoAdapter(getContext());

        mFileInfoAdapter.setOnViewClickListener(new FileInfoAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View view, FileInfo fileInfo) {
                // Type checks run in order and the first match wins; a file matching none of them
                // opens in the text viewer.
                if (fileInfo.file.isFile()) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("file_key", fileInfo.file);
                    if (DoKitFileUtil.isImage(fileInfo.file)) {
                        showContent(ImageDetailFragment.class, arguments);
                    } else if (DoKitFileUtil.isDB(fileInfo.file)) {
                        showContent(DatabaseDetailFragment.class, arguments);
                    } else if (DoKitFileUtil.isVideo(fileInfo.file)) {
                        showContent(VideoPlayFragment.class, arguments);
                    } else if (DoKitFileUtil.isSp(fileInfo.file)) {
                        showContent(SpFragment.class, arguments);
                    } else {
                        showContent(TextDetailFragment.class, arguments);
                    }
                } else {
                    // Tapping a directory descends into it and makes it the new current directory
                    // for back navigation.
                    mCurDir = fileInfo.file;
                    mTitleBar.setTitle(mCurDir.getName());
                    setAdapterData(getFileInfos(mCurDir));
                }
            }
        });

        //文件列表长按效果
        mFileInfoAdapter.setOnViewLongClickListener(new FileInfoAdapter.OnViewLongClickListener() {
            @Override
            public boolean onViewLongClick(View view, FileInfo fileInfo) {
                TSFileExplorerChooseDialog chooseDialog = new TSFileExplorerChooseDialog(fileInfo.file, null);
                chooseDialog.setOnButtonClickListener(new TSFileExplorerChooseDialog.OnButtonClickListener() {

                    @Override
                    public void onDeleteClick(TSFileExplorerChooseDialog dialog) {
                        // After deletion the current directory is relisted; when the root list is
                        // showing (mCurDir null) the list is left as it was.
                        DoKitFileUtil.deleteDirectory(fileInfo.file);
                        dialog.dismiss();
                        if (mCurDir != null) {
                            mTitleBar.setTitle(mCurDir.getName());
                            setAdapterData(getFileInfos(mCurDir));
                        }
                    }


                    @Override
                    public void onShareClick(TSFileExplorerChooseDialog dialog) {
                        DoKitFileUtil.systemShare(getContext(), fileInfo.file);
                        dialog.dismiss();
                    }

                    @Override
                    public void onReplaceClick(TSFileExplorerChooseDialog dialog) {
                        // Stores the target before launching the picker, because the choice comes
                        // back later through onActivityResult.
                        chooseReplacementFile(fileInfo.file);
                        dialog.dismiss();
                    }

                    @Override
                    public void onOpenAsTextClick(TSFileExplorerChooseDialog dialog) {
                        openFileAsText(fileInfo.file);
                        dialog.dismiss();
                    }
                });
                showDialog(chooseDialog);
                return true;
            }
        });

        // Initial listing: the root list when no start directory was given, otherwise the start
        // directory's entries.
        if (mCurDir == null) {
            setAdapterData(initRootFileInfos(getContext()));
        } else {
            mTitleBar.setTitle(mCurDir.getName());
            setAdapterData(getFileInfos(mCurDir));
        }

        mFileList.setAdapter(mFileInfoAdapter);
    }

    private void openFileAsText(File file) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("file_key", file);
        showContent(TSTextFileEditorFragment.class, arguments);
    }

    private void chooseReplacementFile(File targetFile) {
        // Must be set before starting the activity; onActivityResult reads and clears it.
        mPendingReplacementFile = targetFile;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any MIME type, so the replacement can be any openable document.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_REPLACEMENT_FILE);
    }

    private void showReplaceConfirmation(Uri sourceUri, File targetFile) {
        Context context = getContext();
        // Context is null once the fragment is detached; the replacement is then dropped without a
        // dialog.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace_confirm_title)
                .setMessage(getString(com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace_confirm_message, targetFile.getName()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace, (dialog, which) -> replaceFile(sourceUri, targetFile))
                .show();
    }

    private void replaceFile(Uri sourceUri, File targetFile) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The copy runs on its own thread so file I/O stays off the main thread; it uses the
        // context captured above.
        new Thread(() -> {
            boolean replaced = false;
            try (InputStream stream = context.getContentResolver().openInputStream(sourceUri)) {
                // openInputStream may return null; treating that as an IOException sends it down
                // the same failure path.
                if (stream == null) {
                    throw new IOException("Unable to open selected file");
                }
                TSFileReplacement.replace(stream, targetFile);
                replaced = true;
            } catch (Exception e) {
                Log.e(TAG, "替换文件失败: " + targetFile.getAbsolutePath(), e);
            }
            // If the fragment was detached while copying, no toast or refresh is posted.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            boolean finalReplaced = replaced;
            activity.runOnUiThread(() -> {
                // Checked before requireContext, which throws when the fragment is no longer
                // added.
                if (!isAdded()) {
                    return;
                }
                int messageResId = finalReplaced
                        ? com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace_success
                        : com.example.flutter_garvira_plugin_impl.R.string.file_explorer_replace_failed;
                Toast.makeText(requireContext(), messageResId, Toast.LENGTH_SHORT).show();
                if (finalReplaced && mCurDir != null) {
                    setAdapterData(getFileInfos(mCurDir));
                }
            });
        }, "garvira-file-replace").start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_REPLACEMENT_FILE) {
            return;
        }
        // The pending target is cleared before the result is checked, so a cancelled or empty pick
        // never leaves a stale target for a later request.
        File targetFile = mPendingReplacementFile;
        mPendingReplacementFile = null;
        Uri sourceUri = data == null ? null : data.getData();
        // A confirmation is shown only when the pick succeeded, a URI came back and a target was
        // remembered.
        if (resultCode == Activity.RESULT_OK && sourceUri != null && targetFile != null) {
            showReplaceConfirmation(sourceUri, targetFile);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPendingReplacementFile != null) {
            outState.putString(STATE_PENDING_REPLACEMENT_PATH, mPendingReplacementFile.getAbsolutePath());
        }
    }

    private List<FileInfo> getFileInfos(File dir) {
        List<FileInfo> fileInfos = new ArrayList<>();
        // listFiles returns null for a non-directory or on an I/O error, which gives an empty list
        // here.
        if (dir != null && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                FileInfo fileInfo = new FileInfo(file);
                fileInfos.add(fileInfo);
            }
        }
        return fileInfos;
    }

    private void setAdapterData(List<FileInfo> fileInfos) {
        // An empty list goes through clear instead of setData.
        if (fileInfos.isEmpty()) {
            mFileInfoAdapter.clear();
        } else {
            mFileInfoAdapter.setData(fileInfos);
        }
    }

    /**
     * Always consumes the back press, either by finishing or by moving up one level.
     */
    @Override
    public boolean onBackPressed() {
        //注入参数的文件等于当前文件，点击返回时直接关闭即可，否者会进入其父目录进行查找
        if (mCurDir == null || (mStartDir != null && mStartDir.equals(mCurDir))) {
            finish();
            return true;
        }
        //mStartDir == null 表示未指定起始目录，根目录返回时回到根目录列表
        if (mStartDir == null && isRootFile(getContext(), mCurDir)) {
            mTitleBar.setTitle(R.string.dk_kit_file_explorer);
            mCurDir = null;
            setAdapterData(initRootFileInfos(getContext()));
            return true;
        }
        // Otherwise move to the parent, e.g. from a start directory's child back to the start
        // directory, whose next back press finishes.
        File parentFile = mCurDir.getParentFile();
        if (parentFile == null) {
            //说明没有父目录了
            finish();
            return true;
        }
        mCurDir = parentFile;
        mTitleBar.setTitle(mCurDir.getName());
        setAdapterData(getFileInfos(mCurDir));
        return true;
    }
}
