/*
 * Each test gets its own running server over a fresh temporary data folder, plus the scan URL to
 * reach it. The server is stopped after every test, so no server or data carries over into the
 * next test.
 */
package com.brivimex.scanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;

import scanserver.ScanServer;

// the scan server's stand-in on a free loopback port, knowing the activation key K1
public abstract class ServerTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ScanServer server;
    Path data;
    String url;

    @Before
    public void startServer() throws Exception {
        data = folder.getRoot().toPath();
        Files.write(data.resolve("keys"), "K1\n".getBytes());
        // Port 0 lets the system pick the port, which is why the URL reads it back through getPort
        // instead of using a fixed number.
        server = new ScanServer(0, data);
        url = "http://127.0.0.1:" + server.getPort() + "/scan/";
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
