/*
 * Tests two static checks of TerrariaLauncher: server address validation and save backups. The
 * backup test builds a saves folder inside JUnit's temp directory through write. It first checks
 * that createBackup refuses a folder with no .plr or .wld file and leaves no archive behind. It
 * then checks which files end up in the zip and in what order. Last, it checks that backing up
 * onto an existing archive fails without adding a file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the server list and the backups rest on. */
class RulesTest {
    @TempDir Path temp;

    @Test void serverAddressesNeedAHostAndAPortInRange() {
        for (String good : List.of("127.0.0.1:7777", "a:1", "play-game.example:65535"))
            assertTrue(TerrariaLauncher.validAddress(good), good);
        // These cases show that ports outside 1 to 65535, a missing port, a leading hyphen, an
        // underscore and a space are all rejected.
        for (String bad : List.of("host:0", "host:65536", "host:123456", "host", "-host:1", "invalid_host:7777", "host :1"))
            assertFalse(TerrariaLauncher.validAddress(bad), bad);
    }

    /**
     * Writes a file under temp/saves whose content is its own name, creating any missing parent
     * folders first.
     */
    private Path write(String name) throws IOException {
        Path file = temp.resolve("saves").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, name);
    }

    @Test void backupKeepsOnlySavesAndNeedsAPrimaryOne() throws Exception {
        write("Players/Hero.tplr");
        write("Players/Hero/map.map");
        write("Worlds/Land.twld");
        Path saves = temp.resolve("saves");
        // So far only .tplr, .twld and map files exist, which is not enough for a backup.
        assertEquals("terraria_save_required", assertThrows(IOException.class,
            () -> TerrariaLauncher.createBackup(saves, temp.resolve("a.zip"))).getMessage());
        // The failed backup must not leave a partial a.zip; temp still holds only the saves
        // folder.
        assertEquals(List.of("saves"), Files.list(temp).map(path -> path.getFileName().toString()).toList());
        write("Players/Hero.plr");
        write("Players/Hero/deep/old.map");
        write("Worlds/Land.WLD");
        write("Worlds/readme.txt");
        TerrariaLauncher.createBackup(saves, temp.resolve("a.zip"));
        try (ZipFile zip = new ZipFile(temp.resolve("a.zip").toFile())) {
            // Entry names are relative to saves and use slashes. Land.WLD is kept despite its
            // case, while readme.txt and the map two levels deep are left out.
            assertEquals(List.of("Players/Hero.plr", "Players/Hero.tplr", "Players/Hero/map.map", "Worlds/Land.WLD",
                "Worlds/Land.twld"), zip.stream().map(entry -> entry.getName()).toList());
        }
        assertThrows(FileAlreadyExistsException.class, () -> TerrariaLauncher.createBackup(saves, temp.resolve("a.zip")));
        // Two entries are the saves folder and the first a.zip, so the failed call created no
        // other file.
        assertEquals(2, Files.list(temp).count());
    }
}
