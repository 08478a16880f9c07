/*
 * Runs a local HTTP server that answers with a JSON list of versions, points update-check at it
 * and follows the notices. It checks the startup warning, the operator-only join message, and vsb
 * update when a newer version exists, when none does and when the API is down. A second server
 * uses the bundled config to show that a failure is reported without a stack trace. The last test
 * checks version comparison and latest-version extraction directly.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {
    @TempDir Path folder;

    @Test
    void updateCommandAndNoticesAgainstLoopbackApi() throws Exception {
        // Kept in a one-element array so the handler reads whatever body the test puts there
        // later.
        String[] versions = {"[{\"version_number\":\"1.0.0\"},{\"version_number\":\"1.2.0\"},{\"version_number\":\"1.1.0\"}]"};
        // Port 0 lets the system pick a free port, which is then written into config.yml.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/v", exchange -> {
            byte[] body = versions[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try (StandIn server = StandIn.with(folder,
                "config.yml", "config-version: 4\nupdate-check:\n  api-url: http://127.0.0.1:" + api.getAddress().getPort() + "/v\n  download-url: http://dl.test/x\n",
                "messages.yml", "messages:\n  prefix: ''\n  update-available: '{latest} at {url}'\n")) {
            // 1.2.0 is listed second yet chosen, so the highest version wins, not the last one.
            assertTrue(server.waitFor("[WARNING] VScoreboard 1.2.0 is available: http://dl.test/x").contains("[WARNING] VScoreboard 1.2.0"));
            String joined = server.run("join Alex op", "join Bob");
            // Only the operator Alex is told; Bob gets nothing.
            assertTrue(joined.contains("[Alex] 1.2.0 at http://dl.test/x") && !joined.contains("[Bob]"), joined);
            server.run("vsb update");
            // The check runs in the background, hence waitFor rather than reading run's output.
            assertTrue(server.waitFor("[console] 1.2.0 at http://dl.test/x").contains("[console] 1.2.0 at"));
            versions[0] = "[{\"version_number\":\"1.0.0\"}]";
            server.run("vsb update");
            // With only 1.0.0 offered, the plugin reports it is current.
            assertTrue(server.waitFor("[console] You are running the latest version 1.0.0. Modrinth: 1.0.0").contains("Modrinth: 1.0.0"));
            api.stop(0);
            server.run("vsb update");
            // With the API stopped, the check is expected to fail with a ConnectException in the
            // message.
            assertTrue(server.waitFor("[console] Update check failed: ").contains("failed: java.net.ConnectException"), server.all());
        } finally {
            api.stop(0);
        }
        // A fresh folder with no data files, so the bundled config and its update URL are used;
        // the test expects that connection to fail.
        try (StandIn server = new StandIn(folder.resolve("bundled"))) {
            server.run("vsb update");
            String all = server.waitFor("Update check failed: ");
            assertTrue(all.contains("[console] VScoreboard » Update check failed: java.net.ConnectException"), all);
            // The failure must show up as a single message, with no stack trace lines and no
            // severe entry.
            assertFalse(all.contains("\tat ") || all.contains("[SEVERE]"), all);
        }
    }

    @Test
    void comparesVersionGroupsAndPicksTheHighest() {
        // Missing groups count as zero, so 1.2 equals 1.2.0.
        assertEquals(0, ModrinthUpdateChecker.compareVersions("1.2", "1.2.0"));
        assertTrue(ModrinthUpdateChecker.compareVersions("1.2.1", "1.2") > 0);
        // Groups compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertTrue(ModrinthUpdateChecker.compareVersions("1.10", "1.9") > 0);
        assertTrue(ModrinthUpdateChecker.compareVersions("1.9", "1.10") < 0);
        // The leading v and the -beta suffix are ignored when comparing.
        assertEquals(0, ModrinthUpdateChecker.compareVersions("v1.2-beta", "1.2"));
        // A space after the colon is accepted, and 1.10 beats both 1.9 and 1.2.
        assertEquals("1.10", ModrinthUpdateChecker.extractLatestVersion(
                "[{\"version_number\":\"1.9\"},{\"version_number\": \"1.10\"},{\"version_number\":\"1.2\"}]"));
        // Entries without version_number give null, as does null input.
        assertNull(ModrinthUpdateChecker.extractLatestVersion("[{\"name\":\"1.0\"}]"));
        assertNull(ModrinthUpdateChecker.extractLatestVersion(null));
    }
}
