/*
 * Runs the app's update check against a local server that publishes a version file and a package
 * under android/. A version of 2 must end with the package saved in Downloads and an install
 * screen started. A version of 1, or one that is not a number, must leave both absent. With
 * LazyApplication on, the application is first created inside start, after the server and external
 * storage are prepared, so its check finds them ready.
 */
package com.brivimex.scanApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.brivimex.scanApp.domain.AppSingleton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import scanserver.ScanServer;

// The update check at start. The update host's name points at this machine through src/test/hosts,
// and its URL has no port: the stand-in listens on 127.0.0.1:80.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateTest extends AppTest {

    /**
     * Content of the published package; the download test compares the saved file with it byte for
     * byte.
     */
    static final byte[] APK = {'P', 'K', 3, 4, 1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ScanServer server;
    /**
     * A field rather than a local, because the request listener lambda has to change it. It is set
     * once any queued request finishes and polled by waitFor.
     */
    private boolean checked;

    // publishes the version, then starts the app, which checks it
    private Application start(String version) throws Exception {
        // newFolder creates android under the temporary root, and the server is given that root,
        // so the two files are served from its android subfolder.
        Path android = folder.newFolder("android").toPath();
        Files.write(android.resolve("SCANNER_VERSION"), version.getBytes());
        Files.write(android.resolve("scanner.apk"), APK);
        // The port is fixed at 80 to match the update URL. If that port cannot be bound, the
        // constructor throws and the test fails before the app starts.
        server = new ScanServer(80, folder.getRoot().toPath());
        // External storage is marked mounted and the Downloads folder is created beforehand, so a
        // downloaded package has somewhere to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        // This first access creates the lazily loaded application, and its update check is
        // expected to be under way from here.
        Application app = RuntimeEnvironment.getApplication();
        // The flag turns true on any REQUEST_FINISHED event, so start returns once the first
        // request has finished, whatever the server answered.
        AppSingleton.getInstance(app).getRequestQueue().addRequestEventListener((request, event) ->
                checked |= event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        waitFor(() -> checked);
        return app;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Application app = start("2\n");
        // The download and the installer start come after the version answer, so the test waits
        // for a started activity as a separate step.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent installer = shadowOf(app).getNextStartedActivity();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "scanner.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        assertNothingDownloaded(start("1"));
    }

    @Test
    public void versionThatIsNoNumberDownloadsNothing() throws Exception {
        assertNothingDownloaded(start("nieuw"));
    }

    private static void assertNothingDownloaded(Application app) {
        // getNextStartedActivity gives null when nothing was started. These checks run right after
        // the version request finished, with no wait for a later download.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "scanner.apk").exists());
    }
}
