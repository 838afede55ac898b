/*
 * Shows the text file passed in the arguments under "file_key", reads it as strict UTF-8 on a
 * worker thread, and lets the user edit it and save it from the title bar's right action. The
 * editor and save action start disabled and are enabled only after a successful read, or when
 * saved state says the file was already loaded. Saving disables them again until the background
 * write ends. Worker results reach the UI through mContentEditor.post and are dropped if the
 * fragment is no longer added.
 */
package com.didichuxing.doraemonkit.kit.fileexplorer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.didichuxing.doraemonkit.kit.core.BaseFragment;
import com.didichuxing.doraemonkit.util.ToastUtils;
import com.didichuxing.doraemonkit.widget.titlebar.TitleBar;
import com.example.flutter_garvira_plugin_impl.R;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * 内置文本文件内容编辑器。
 */
public class TSTextFileEditorFragment extends BaseFragment {

    private static final String TAG = "TSTextFileEditor";
    private static final String STATE_FILE_LOADED = "text_file_loaded";
    /**
     * Number of chars decoded per read call.
     */
    private static final int READ_BUFFER_SIZE = 8192;

    private EditText mContentEditor;
    private TitleBar mTitleBar;
    private View mSaveActionView;
    private File mFile;
    /**
     * Gate for saving: set only after a successful read or when restored from saved state, so an
     * unread file is never overwritten.
     */
    private boolean mFileLoaded;
    /**
     * Blocks a second save while a write is still running.
     */
    private boolean mSaving;

    @Override
    public int onRequestLayout() {
        return R.layout.fragment_text_file_editor;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FILE_LOADED, mFileLoaded);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        DokitSafeArea.INSTANCE.applyRootInsets(rootView);

        mContentEditor = (EditText) findViewById(R.id.text_file_content);
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        // The parent of the right text is the save action's view; it is enabled and disabled
        // together with the editor.
        mSaveActionView = (View) mTitleBar.getRightText().getParent();
        mSaveActionView.setContentDescription(getString(R.string.file_explorer_save_file));
        mTitleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                saveFileContent();
            }
        });

        Bundle bundle = getArguments();
        // A missing or non-File argument leaves mFile null, which loadFileContent reports as a
        // load failure.
        Serializable serializable = bundle == null ? null : bundle.getSerializable("file_key");
        if (serializable instanceof File) {
            mFile = (File) serializable;
            mTitleBar.setTitle(mFile.getName());
        }
        // 默认禁用操作按钮，必须在读取成功后才允许保存，避免覆盖原文件。
        setEditorEnabled(false);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onViewCreated. When the file was already loaded, rereading is skipped so
        // the text now in the editor is not replaced by the file's content.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_FILE_LOADED)) {
            mFileLoaded = true;
            setEditorEnabled(true);
            return;
        }
        loadFileContent();
    }

    private void loadFileContent() {
        final File file = mFile;
        if (file == null) {
            showLoadFailed(null);
            return;
        }
        // The file is captured in a local before the worker thread starts, so the thread reads a
        // fixed reference.
        new Thread(() -> {
            try {
                String content = readUtf8Text(file);
                mContentEditor.post(() -> {
                    // The fragment may have been detached during the read; nothing is touched
                    // then.
                    if (!isAdded()) {
                        return;
                    }
                    mContentEditor.setText(content);
                    mFileLoaded = true;
                    setEditorEnabled(true);
                });
            } catch (IOException exception) {
                // Called on the worker thread; the editor stays disabled, so a failed read can
                // never be saved over the file.
                showLoadFailed(exception);
            }
        }, "garvira-text-file-read").start();
    }

    private String readUtf8Text(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        // With REPORT, malformed or unmappable bytes throw an IOException instead of becoming
        // replacement chars, so a non-UTF-8 file fails to load rather than being saved back
        // altered.
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(file),
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT))) {
            char[] buffer = new char[READ_BUFFER_SIZE];
            int readLength;
            while ((readLength = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, readLength);
            }
        }
        return builder.toString();
    }

    private void saveFileContent() {
        if (!mFileLoaded || mSaving || mFile == null) {
            return;
        }
        // The text is read on the UI thread before the worker starts.
        final String content = mContentEditor.getText().toString();
        mSaving = true;
        // Disabling during the write keeps the text fixed and the save action unclickable until
        // the result is posted.
        setEditorEnabled(false);
        new Thread(() -> {
            boolean success;
            try {
                TSFileReplacement.replaceText(content, mFile);
                success = true;
            } catch (IOException exception) {
                Log.e(TAG, "保存文本文件失败: " + mFile, exception);
                success = false;
            }
            boolean finalSuccess = success;
            mContentEditor.post(() -> {
                if (!isAdded()) {
                    return;
                }
                mSaving = false;
                setEditorEnabled(true);
                // The toast reports the outcome only after the editor is enabled again.
                ToastUtils.showShort(getString(finalSuccess
                        ? R.string.file_explorer_text_save_success
                        : R.string.file_explorer_text_save_failed));
            });
        }, "garvira-text-file-save").start();
    }

    private void setEditorEnabled(boolean enabled) {
        mContentEditor.setEnabled(enabled);
        mSaveActionView.setEnabled(enabled);
        // Dims the right text to half opacity while disabled.
        mTitleBar.getRightText().setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * May be called from any thread: logging happens in place, and the toast is posted to the UI
     * thread. A null exception (no file) shows the toast without logging.
     */
    private void showLoadFailed(@Nullable Exception exception) {
        if (exception != null) {
            Log.e(TAG, "读取文本文件失败: " + mFile, exception);
        }
        mContentEditor.post(() -> {
            if (!isAdded()) {
                return;
            }
            ToastUtils.showShort(getString(R.string.file_explorer_text_load_failed));
        });
    }
}
