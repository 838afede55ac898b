/*
 * Takes a web address or local path from typed input, a history entry or a QR scan, and routes it.
 * Strings that look like web addresses go to the WebDoorManager callback. Any other string is
 * treated as a file path and opened in a viewer fragment that fits the file type. onViewCreated
 * wires the input, buttons and history list, and every entry path funnels into doSearch. Scanning
 * needs camera permission first, and a successful scan result comes back through onActivityResult
 * into doSearch.
 */
package com.didichuxing.doraemonkit.kit.webdoor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didichuxing.doraemonkit.DoKit;
import com.didichuxing.doraemonkit.R;
import com.didichuxing.doraemonkit.kit.core.BaseFragment;
import com.didichuxing.doraemonkit.kit.fileexplorer.DatabaseDetailFragment;
import com.didichuxing.doraemonkit.kit.fileexplorer.FileInfo;
import com.didichuxing.doraemonkit.kit.fileexplorer.ImageDetailFragment;
import com.didichuxing.doraemonkit.kit.fileexplorer.SpFragment;
import com.didichuxing.doraemonkit.kit.fileexplorer.TSFileExplorerFragment;
import com.didichuxing.doraemonkit.kit.fileexplorer.TextDetailFragment;
import com.didichuxing.doraemonkit.kit.fileexplorer.VideoPlayFragment;
import com.didichuxing.doraemonkit.util.DoKitFileUtil;
import com.didichuxing.doraemonkit.util.ToastUtils;
import com.didichuxing.doraemonkit.widget.recyclerview.DividerItemDecoration;
import com.didichuxing.doraemonkit.widget.titlebar.HomeTitleBar;
import com.didichuxing.doraemonkit.zxing.activity.CaptureActivity;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea;

import java.io.File;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;

/**
 * webDoor kit fragment
 */

public class TSWebDoorFragment extends BaseFragment {

    private TextView mUrlExplore;
    private EditText mWebAddressInput;
    private WebDoorHistoryAdapter mWebDoorHistoryAdapter;
    private RecyclerView mHistoryList;

    /**
     * Request code for the camera permission request, matched in onRequestPermissionsResult;
     * REQUEST_QR_CODE is matched separately in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 2;
    private static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    private static final int REQUEST_QR_CODE = 3;

    @Override
    public int onRequestLayout() {
        return R.layout.dk_fragment_web_door;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        DokitSafeArea.INSTANCE.applyRootInsets(rootView);
        HomeTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.dk_kit_file_explorer);
        titleBar.setListener(new HomeTitleBar.OnTitleBarClickListener() {

            @Override
            public void onRightClick() {
                finish();
            }
        });
        mWebAddressInput = findViewById(R.id.web_address_input);

        mWebAddressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the explore button only while the input is non-empty; this relies on
                // mUrlExplore being assigned below before the user edits any text.
                if (checkInput()) {
                    mUrlExplore.setEnabled(true);
                } else {
                    mUrlExplore.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mUrlExplore = findViewById(R.id.url_explore);
        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the stored history and the adapter so the visible list and the
                // manager stay in step.
                WebDoorManager.getInstance().clearHistory();
                mWebDoorHistoryAdapter.clear();
            }
        });
        findViewById(R.id.qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCode();
            }
        });
        mUrlExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is passed on untrimmed; the button is enabled for any non-empty
                // text, so a lone space still reaches doSearch.
                String url = mWebAddressInput.getText().toString();
                doSearch(url);
            }
        });


        mHistoryList = findViewById(R.id.history_list);
        mHistoryList.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mHistoryList.setLayoutManager(layoutManager);
        // History is loaded once here; after that, doSearch replaces the adapter data after each
        // search.
        ArrayList<String> historyData = WebDoorManager.getInstance().getHistory();
        mWebDoorHistoryAdapter = new WebDoorHistoryAdapter(getContext());
        mWebDoorHistoryAdapter.setData(historyData);
        mWebDoorHistoryAdapter.setOnItemClickListener(new WebDoorHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, String data) {
                doSearch(data);
            }
        });
        mHistoryList.setAdapter(mWebDoorHistoryAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(1);
        Drawable draw = getResources().getDrawable(R.drawable.dk_divider);
        dividerItemDecoration.setDrawable(draw);
        mHistoryList.addItemDecoration(dividerItemDecoration);
    }


    private boolean checkInput() {
        // TextUtils.isEmpty is true only for null or zero length, so whitespace-only input counts
        // as valid.
        return !TextUtils.isEmpty(mWebAddressInput.getText());
    }

    private void doSearch(String url) {
        WebDoorManager.getInstance().saveHistory(url);
        if (isNetworkUrl(url)) {
            // The web address is handed to the manager's callback together with the context; how
            // it is loaded is up to that callback.
            WebDoorManager.getInstance().getWebDoorCallback().overrideUrlLoading(getContext(), url);
        } else {
            loadLocalFile(url);
        }
        mWebDoorHistoryAdapter.setData(WebDoorManager.getInstance().getHistory());
    }

    private boolean isNetworkUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("www")) {
            return true;
        }
        return false;
    }

    private void loadLocalFile(String url) {
        // A relative path is resolved by java.io.File against the process working directory, not
        // against any app folder.
        File localFile = new File(url);
        if (localFile.exists()) {
            onViewClick(new FileInfo(localFile));
        } else {
            ToastUtils.showShort("路径不存在");
        }
    }

    private void onViewClick(FileInfo fileInfo) {
        // The path is known to exist here, so anything that is not a regular file is handled as a
        // directory.
        if (fileInfo.file.isFile()) {
            //查看文件详情
            Bundle bundle = new Bundle();
            bundle.putSerializable("file_key", fileInfo.file);
            // Type checks run in this order: image, database, video, then shared preferences; the
            // first match wins and anything unmatched opens as text.
            if (DoKitFileUtil.isImage(fileInfo.file)) {
                //查看图片
                showContent(ImageDetailFragment.class, bundle);
            } else if (DoKitFileUtil.isDB(fileInfo.file)) {
                //查看数据库
                showContent(DatabaseDetailFragment.class, bundle);
            } else if (DoKitFileUtil.isVideo(fileInfo.file)) {
                //查看视频
                showContent(VideoPlayFragment.class, bundle);
            } else if (DoKitFileUtil.isSp(fileInfo.file)) {
                //查看sp文件
                showContent(SpFragment.class, bundle);
            } else {
                //查看TEXT
                showContent(TextDetailFragment.class, bundle);
            }
        } else {
            //查看文件夹
            TSFileExplorerFragment fragment = new TSFileExplorerFragment();
            Bundle bundle = new Bundle();
            // The explorer receives the absolute directory path under "dir_key" and opens at that
            // folder through the full-screen launch below.
            bundle.putString("dir_key", fileInfo.file.getAbsolutePath());
            fragment.setArguments(bundle);
            DoKit.launchFullScreen(TSFileExplorerFragment.class, null, bundle);
        }
    }

    private boolean ownPermissionCheck() {
        // Only the camera permission is checked, against the hosting activity.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void qrCode() {
        // When permission is missing, only the request is made; the permission callback does not
        // start the scanner, so the user must tap the QR button again after granting.
        if (ownPermissionCheck()) {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivityForResult(intent, REQUEST_QR_CODE);
        } else {
            requestPermissions(PERMISSIONS_CAMERA, REQUEST_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored; only RESULT_OK is processed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_QR_CODE:
                    Bundle bundle = data.getExtras();
                    // The scanner returns its decoded text under the "result" extra; missing or
                    // empty text is skipped rather than searched.
                    String scanResult = bundle.getString("result");
                    if (!TextUtils.isEmpty(scanResult)) {
                        doSearch(scanResult);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // A toast is shown for each denied entry; with the single camera permission, that
                // is at most one toast.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        ToastUtils.showShort(R.string.dk_error_tips_permissions_less);
                    }
                }
                break;
            default:
                break;
        }

        // The superclass is notified after this fragment has handled the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
