/*
 * Runs the plugin-management screen HomepageActivity under Robolectric against a local
 * PluginConfigServer that serves package configs and archives. Before each test, DynamicArt is
 * initialised with a host version, the server's URL, a reporter that collects errors into reports,
 * and a thread pool. Because work finishes off the main thread, await polls while idling the main
 * looper. List contents are read back through rows after a forced layout. The tests cover
 * pull-to-refresh installs, QR-code downloads passed in as intent extras, and the hint menu.
 */
package com.ss.android.dynamicart.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.manage.PluginRegistry;
import com.bytedance.flutter.dynamicart.util.StoragePaths;
import com.example.host.ExampleApplication;
import com.ss.android.lark.plugin.flutter_meego.R;

import configserver.PluginConfigServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class HomepageActivityTest {
    private PluginConfigServer server;
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        server = new PluginConfigServer();
        DynamicArt.Config config = new DynamicArt.Config();
        config.hostVersion = 100;
        config.hostVersionCode = 100;
        config.configServer = server.baseUrl();
        config.errorReporter = reports::add;
        // Work handed to DynamicArt runs on this pool, so results arrive asynchronously and the
        // tests poll for them.
        config.executor = Executors.newCachedThreadPool();
        DynamicArt.init(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition is still false after 500 rounds of 20 ms.
        assertTrue(done.getAsBoolean());
    }

    /** The list's rows as shown: "name version: state". */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The RecyclerView creates its row views only on layout, so it is measured and laid out at
        // a fixed 1080 by 1920 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            rows.add(((TextView) item.findViewById(R.id.plugin_name)).getText() + ": "
                    + ((TextView) item.findViewById(R.id.plugin_state)).getText());
        }
        return rows;
    }

    @Test
    public void pullToRefreshInstallsTheNewPackagesForThisHost() throws Exception {
        server.addPackage("plugin_a", 1, 3, 1, 1000, 1, 1000);
        server.addPackage("plugin_new_host", 2, 1, 1, 1000, 200, 300);
        // Plants an archive holding only app.dill, with no manifest entry, in the install
        // directory; the refresh is expected to delete it.
        File noManifest = new File(StoragePaths.getInstallDir(), "plugin_x_1.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noManifest))) {
            zip.putNextEntry(new ZipEntry("app.dill"));
        }
        HomepageActivity screen = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Nothing is listed before a refresh.
        assertEquals(0, list.getAdapter().getItemCount());

        screen.onRefresh();
        // The count stops at 1 because plugin_new_host is left out.
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, server.queries());
        // plugin_new_host is refused for the host version and reported exactly once through the
        // error reporter, with its name and version 1 in the message.
        assertEquals(List.of("下发的配置不满足宿主版本号：plugin_new_host|1"), reports);
        assertEquals(List.of("plugin_a 3: installed"), rows(screen));
        assertTrue(new File(StoragePaths.getPluginFile(DynamicArt.getAllPlugins().get(0)).getPath()).exists());
        await(() -> !noManifest.exists());
    }

    @Test
    public void qrcodeDownloadShowsProgressAndHandsThePackageToTheInstaller() throws Exception {
        server.addPackage("plugin_b", 4, 1, 1, 1000, 1, 1000);
        server.addPackage("plugin_far", 5, 1, 500, 600, 1, 1000);
        // Delays each archive download by 300 ms, so the downloading view stays visible long
        // enough to be observed.
        server.setPackageDelay(300);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomepageActivity.class)
                .putExtra("qrcode_download_url", server.packageUrl("plugin_b", 1))
                .putExtra("qrcode_package_name", "plugin_b");
        HomepageActivity screen = Robolectric.buildActivity(HomepageActivity.class, intent).setup().get();
        View downloading = screen.findViewById(R.id.qrcode_downloading);
        await(() -> downloading.getVisibility() == View.VISIBLE);
        await(() -> rows(screen).contains("plugin_b 1: installed"));
        assertEquals(View.GONE, downloading.getVisibility());
        assertEquals("plugin_b", DynamicArt.getInstalledPluginName());
        assertTrue(StoragePaths.getPluginFile(PluginRegistry.getInstance().getPlugin("plugin_b")).exists());

        Intent far = new Intent(intent).putExtra("qrcode_download_url", server.packageUrl("plugin_far", 1))
                .putExtra("qrcode_package_name", "plugin_far");
        Robolectric.buildActivity(HomepageActivity.class, far).setup();
        // The row is looked for in the first screen, so that list reflects a download started by
        // the second activity.
        await(() -> rows(screen).contains("plugin_far 1: not for this host"));

        // The copied intent keeps qrcode_package_name as plugin_b. plugin_c was never added to the
        // server, so the download fails and a toast shows qrcode_download_error.
        Intent missing = new Intent(intent).putExtra("qrcode_download_url", server.packageUrl("plugin_c", 1));
        Robolectric.buildActivity(HomepageActivity.class, missing).setup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.qrcode_download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsTheHint() {
        HomepageActivity screen = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // The PopupMenu serves only as a source of an empty Menu for onCreateOptionsMenu to fill.
        android.view.Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler_view)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_hint));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.debug_hint), shadowOf(dialog).getMessage().toString());
        assertEquals(screen.getString(R.string.menu_hint), shadowOf(dialog).getTitle().toString());
    }
}
