/*
 * Runs sign-in and cloud-save checks against a separate Java process started from
 * stubs/Ic5StandIn.java on a free loopback port. Both launcher.forum and launcher.cloud point at
 * it, so ForumIdentity sends every request there. Before each test a fresh sign-in is made and
 * every archive of the account is deleted, because the child process keeps its state across tests.
 * The UI tests drive the launcher's cloud page, and the last two call the client directly and
 * expect it to refuse answers that disagree with what it asked for.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in and cloud saves against the stand-in of stubs/, started as a user starts it. */
class CloudTest {
    private static Process standIn;
    private static String forum;
    @TempDir Path temp;

    @BeforeAll static void startStandIn() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the child process
        // can bind that number.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The child runs under the same JDK's java launcher, which runs a single source file
        // directly. Its arguments are the port and 1 << 20, that is 1,048,576 bytes, which agrees
        // with the 1 MiB that the quota texts below show.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/Ic5StandIn.java", String.valueOf(port), String.valueOf(1 << 20)).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, with its error output merged in, so no
        // request is sent before it has started.
        new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
        forum = "http://127.0.0.1:" + port + "/";
        // ForumIdentity reads this property on every call, so sign-in goes to the child rather
        // than to the project's forum.
        System.setProperty("launcher.forum", forum);
        System.setProperty("launcher.cloud", forum + "launcher-builder/");
    }

    @AfterAll static void stopStandIn() { standIn.destroy(); }

    /** Signs in as the stand-in browser does, and empties the account's cloud. */
    private static SaveCloudClient player() throws Exception {
        // A plain GET of the confirm page takes the place of the user confirming in a browser;
        // await then polls until the forum answers 200 with a session.
        ForumIdentity.Request request = ForumIdentity.request();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(request.browserUrl()).build(),
            HttpResponse.BodyHandlers.discarding());
        return new SaveCloudClient(SaveCloudClient.Game.TERRARIA, request.await());
    }

    @BeforeEach void emptyCloud() throws Exception {
        Ui.settings().clear();
        // The lower-case code is what DesktopGameLanguage.save writes, and read matches it to EN,
        // so every text matched below is English.
        Ui.settings().put("language", "en");
        SaveCloudClient client = player();
        // Deleting each listed archive gives every test an empty account, whatever earlier tests
        // uploaded.
        for (SaveCloudClient.Archive archive : client.list().archives()) client.delete(archive);
    }

    @AfterEach void close() throws Exception { Ui.close(); }

    private Path saves(int worldBytes) throws Exception {
        Path saves = temp.resolve("saves");
        Files.createDirectories(saves.resolve("Worlds"));
        byte[] world = new byte[worldBytes];
        // Seed 1 makes the world the same on every run, and random bytes barely compress, so the
        // backup stays close to worldBytes in size.
        new Random(1).nextBytes(world);
        Files.write(saves.resolve("Worlds/Land.wld"), world);
        Ui.settings().put("saveFolder-MODDED", saves.toString());
        return saves;
    }

    /** Without the setting, sign-in and the profile both go to the project's forum. */
    @Test void signInShowsTheMemberAndSignOutReturnsToGuest() throws Exception {
        Files.writeString(temp.resolve("desktop-project.json"), "{\"forum\": \"" + forum + "\"}");
        // With the property cleared, the forum address comes from the project configuration, and
        // the file above points that at the child. The finally block restores the property for the
        // tests that follow.
        System.clearProperty("launcher.forum");
        try {
            Ui.startConfigured(temp);
            Ui.click("Guest · Sign in to IC5");
            Ui.waitText("Confirm sign-in in your browser. Code ");
            Ui.waitText("Player · IC5");
            Ui.waitText("Signed in.");
            // The opened link must be the confirm page that request builds from the forum's
            // request id.
            assertTrue(Files.readString(Ui.OPENED).startsWith(forum + "launcher/confirm?request="));
            Ui.click("Player · IC5");
            Ui.click("Forum profile");
            Ui.opened(forum + "profile/1-member/");
            Ui.click("Player · IC5");
            Ui.click("Sign out");
            Ui.waitText("Guest · Sign in to IC5");
        } finally { System.setProperty("launcher.forum", forum); }
    }

    @Test void cloudBackupIsUploadedListedDownloadedAndDeleted() throws Exception {
        saves(1000);
        Ui.start();
        Ui.click("IC5 saves");
        Ui.waitText("No backups have been uploaded yet.");
        Ui.click("＋ New backup");
        Ui.click("IC5 cloud");
        Ui.waitText("Backup saved to IC5 cloud.");
        Ui.waitText("Terraria backup · ");
        // 1000 bytes are under 0.001 of the 1,048,576-byte quota, so usage shows as 0.0 MiB.
        Ui.waitText("0.0 / 1 MiB");
        Ui.click("Manage");
        Ui.click("Download ZIP");
        Ui.choose(temp.resolve("cloud.zip"));
        Ui.waitText("ZIP verified and saved. cloud.zip");
        try (ZipFile zip = new ZipFile(temp.resolve("cloud.zip").toFile())) {
            // The downloaded ZIP must hold the world at its full 1000 bytes.
            assertEquals(1000, zip.getEntry("Worlds/Land.wld").getSize());
        }
        Ui.click("Manage");
        Ui.click("Delete backup");
        Ui.click("Yes");
        Ui.waitText("No backups have been uploaded yet.");
        // Switching auto-backup on while a save folder is set uploads a backup, which the list
        // shows again, and the choice is kept in settings.
        Ui.click("Auto-backup: off");
        Ui.waitText("Auto-backup: on");
        Ui.waitText("Terraria backup · ");
        assertTrue(Ui.settings().getBoolean("autoBackup-1-MODDED", false));
    }

    /** A save folder with no saves yet can still be switched on, for the timer to upload later. */
    @Test void autoBackupSwitchesOnBeforeTheFirstSave() throws Exception {
        Path saves = Files.createDirectories(temp.resolve("empty/Worlds")).getParent();
        Ui.start();
        Ui.click("IC5 saves");
        Ui.waitText("No backups have been uploaded yet.");
        Ui.click("Auto-backup: off");
        Ui.choose(saves);
        Ui.waitText("Auto-backup: on");
    }

    @Test void fullQuotaIsShownInTheUsersLanguage() throws Exception {
        saves(600_000);
        Ui.start();
        Ui.click("IC5 saves");
        Ui.waitText("No backups have been uploaded yet.");
        // Each upload is 600,000 random bytes, and together they pass 1,048,576, so the second
        // upload must fail with the quota text. until waits for the Working… text to vanish before
        // the next click.
        for (int i = 0; i < 2; i++) {
            Ui.click("＋ New backup");
            Ui.click("IC5 cloud");
            Ui.until(() -> !Ui.texts().contains("Working…"));
        }
        Ui.waitText("Cloud quota reached. Delete old backups.");
    }

    @Test void clientRejectsAnswersThatDoNotMatch() throws Exception {
        SaveCloudClient client = player();
        Path zip = Files.write(temp.resolve("a.zip"), new byte[] { 1, 2, 3 });
        client.upload(zip, false);
        SaveCloudClient.Archive archive = client.list().archives().get(0);
        // The real archive is 3 bytes; sizes 2 and 4 lie on either side of it, and each must fail
        // with size_mismatch and leave no b.zip behind.
        for (long size : new long[] { 2, 4 }) {
            var wrong = new SaveCloudClient.Archive(archive.id(), size, archive.created());
            assertEquals("size_mismatch", assertThrows(IOException.class,
                () -> client.download(wrong, temp.resolve("b.zip"))).getMessage());
        }
        assertTrue(Files.notExists(temp.resolve("b.zip")));
        // A session this account was never given must be refused with session_required.
        var stranger = new SaveCloudClient(SaveCloudClient.Game.TERRARIA, URI.create(forum), "0".repeat(64));
        assertEquals("session_required", assertThrows(IOException.class, stranger::list).getMessage());
    }

    @Test void clientRejectsALyingServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every answer carries the same SHA-256 header, which is not the digest of the three bytes
        // sent, and a listing of 65 records that the client must reject as a whole.
        StringBuilder list = new StringBuilder("{\"used\":1,\"quota\":2,\"archives\":[");
        for (int i = 0; i < 65; i++) list.append(i == 0 ? "" : ",").append("{\"id\":\"").append("a".repeat(32))
            .append("\",\"size\":3,\"created\":1}");
        byte[] listing = list.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            // Requests whose query names download get the three bytes; any other request gets the
            // listing.
            boolean download = exchange.getRequestURI().getQuery().contains("download");
            byte[] body = download ? new byte[] { 1, 2, 3 } : listing;
            exchange.getResponseHeaders().set("X-Play-Game-SHA256", "f".repeat(64));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            var client = new SaveCloudClient(SaveCloudClient.Game.TERRARIA,
                URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "0".repeat(64));
            assertEquals("Invalid archive list", assertThrows(IOException.class, client::list).getMessage());
            var archive = new SaveCloudClient.Archive("a".repeat(32), 3, Instant.EPOCH);
            assertEquals("checksum_mismatch", assertThrows(IOException.class,
                () -> client.download(archive, temp.resolve("c.zip"))).getMessage());
            assertTrue(Files.notExists(temp.resolve("c.zip")));
        } finally { server.stop(0); }
    }
}
