/*
 * Shows a pull-to-refresh list of plugins, keeps it in step with plugin state changes, and can
 * download and install one plugin from a link passed in the launching intent. onCreate wires the
 * views and adapter, registers the activity as a state listener, seeds the list from every known
 * plugin, asks for storage permissions and then starts the intent download. Download callbacks and
 * the refresh timeout do their view work through one shared handler. onDestroy removes the
 * listener and clears the installed-package and pending-path values that a successful download
 * sets.
 */
package com.ss.android.dynamicart.homepage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.http.PluginConfigManager;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;
import com.bytedance.flutter.dynamicart.manage.PluginRegistry;
import com.bytedance.flutter.dynamicart.state.StateListener;
import com.bytedance.flutter.dynamicart.state.StateMessage;
import com.bytedance.flutter.dynamicart.util.StoragePaths;
import com.ss.android.lark.plugin.flutter_meego.R;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.util.List;

public class HomepageActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, StateListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private HomepageAdapter adapter;
    private View downloadingView;

    /**
     * Built with no Looper argument, so it is bound to the thread that constructs the activity;
     * posting through it keeps view changes from download callbacks on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamicart_activity_homepage);
        setTitle(R.string.actionbar_title);

        downloadingView = findViewById(R.id.qrcode_downloading);
        recyclerView = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new HomepageAdapter(this, layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.reload();
        // Registered before loadPackageStates runs and removed in onDestroy; every incoming
        // message goes through updateState.
        DynamicArt.addStateListener(this);

        loadPackageStates();


        requestStoragePermissions();

        // Runs after the adapter exists, because a successful download calls
        // adapter.notifyDataSetChanged.
        startQrcodeDownload();
    }

    /**
     * Does nothing unless the intent carries a non-empty qrcode_download_url; the
     * qrcode_package_name extra is used as given.
     */
    private void startQrcodeDownload() {
        String url = getIntent().getStringExtra("qrcode_download_url");
        final String packageName = getIntent().getStringExtra("qrcode_package_name");
        if (!TextUtils.isEmpty(url)) {
            System.out.println("download url:" + url);
            // A null path tags the download as version 1; otherwise the version comes from the
            // registered PluginInfo, which this branch dereferences without a null check.
            final String filePath = PluginRegistry.getInstance().markUsedAndGetPath(packageName);
            final int fileVersion;

            if (filePath == null) {
                fileVersion = 1;
            } else {
                PluginInfo info = PluginRegistry.getInstance().getPlugin(packageName);
                fileVersion = info.getPluginVersion();
            }
            // filePath, packageName and fileVersion are final because this anonymous listener
            // captures them and uses them again after the download completes.
            DynamicArt.getDownloadService().getDownloader().startDownload(url, packageName, fileVersion, new AbsDownloadListener(){
                @Override
                public void onStart(DownloadInfo downloadInfo) {
                    super.onStart(downloadInfo);
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            downloadingView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onSuccessed(DownloadInfo downloadInfo) {
                    super.onSuccessed(downloadInfo);
                    System.out.println("download success");
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            downloadingView.setVisibility(View.GONE);
                            HomepageAdapter.InstallListener listener = HomepageAdapter.getInstallListener();
                            if (listener != null) {
                                // Only an earlier file whose name starts with the package name
                                // plus an underscore is deleted, so for package "demo" a file
                                // "demo_3" goes but "demo3" stays.
                                File old = (filePath == null ? null : new File(filePath));
                                if (old != null && old.getName().startsWith(packageName + "_")) {
                                    old.delete();
                                    System.out.println("deleted saveuPackage");
                                }
                                // The download file name is rebuilt from the same package name and
                                // version passed to startDownload, then copied under the same name
                                // into the install directory before the downloaded copy is
                                // removed.
                                File downloadFile = new File(StoragePaths.getDownloadDir(), StoragePaths.getPluginFileName(packageName, fileVersion));
                                File installFile = new File(StoragePaths.getInstallDir(), downloadFile.getName());
                                System.out.println("download:" + downloadFile.getAbsolutePath());
                                System.out.println("Install:" + installFile.getAbsolutePath());

                                IOUtils.copyFile(downloadFile, installFile);
                                IOUtils.deleteFile(downloadFile.getAbsolutePath());

                                // The installed package and pending path set here stay in effect
                                // until onDestroy resets both to null; the list is refreshed
                                // before the install listener receives the install path.
                                DynamicArt.onPluginInstalled(packageName);
                                DynamicArt.setPendingPath(installFile.getAbsolutePath());
                                adapter.notifyDataSetChanged();
                                listener.onInstall(HomepageActivity.this, packageName, "", installFile.getAbsolutePath());
                            } else {
                                System.out.println("download success listener is null");
                            }
                        }
                    });
                }

                @Override
                public void onFailed(DownloadInfo downloadInfo, final BaseException e) {
                    super.onFailed(downloadInfo, e);
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            // On failure the progress view is hidden and a long toast is shown;
                            // the download is not retried here.
                            downloadingView.setVisibility(View.GONE);
                            Toast.makeText(HomepageActivity.this, R.string.qrcode_download_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStateChanged(final StateMessage msg) {
        // State messages are handled only by updateState, which also stops any refresh spinner.
        updateState(msg);
    }

    /**
     * Sends one message per known plugin to the adapter so the list shows a state for each plugin
     * before any change arrives; an empty plugin list leaves the list untouched.
     */
    private void loadPackageStates() {
        List<PluginInfo> allPlugins = DynamicArt.getAllPlugins();
        for (PluginInfo plugin : allPlugins) {
            StateMessage state = StateMessage.create(plugin, 5);
            updateState(state);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dynamicart_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the hint item opens a dialog, and every item, including this one, still falls
        // through to the superclass.
        if (id == R.id.menu_hint) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_hint)
                    .setMessage(R.string.debug_hint)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any state update ends a running pull-to-refresh, so the spinner may stop before the
     * one-second timeout in onRefresh.
     */
    private void updateState(final StateMessage msg) {
        adapter.update(msg);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Starts the automatic download and then clears the spinner after one second, so the
        // spinner still stops when no state message arrives.
        PluginConfigManager.getInstance().autoDownload();

        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DynamicArt.removeStateListener(this);
        // Clears the installed package and pending path that a successful download set, so they do
        // not outlive this screen.
        DynamicArt.onPluginInstalled(null);
        DynamicArt.setPendingPath(null);
    }

    /**
     * Asks for both read and write access if either is missing; the request code 0 is not checked
     * anywhere, since this class does not override onRequestPermissionsResult.
     */
    private void requestStoragePermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        }
    }

}
