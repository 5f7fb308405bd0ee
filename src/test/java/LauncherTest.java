/*
 * Drives each page of the launcher window as a user would, with settings reset to English before
 * every test and the window closed after it. Each test seeds settings, such as stored server
 * lines, save and game folders or a project file, and then starts the launcher. It then checks the
 * texts shown, the settings written back, the links handed on and the files written. The check
 * test instead runs main with --check and expects a printed summary and no window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the launcher's window, run as a user runs it. */
class LauncherTest {
    @TempDir Path temp;

    /**
     * Clearing first drops anything an earlier test stored; the language key holds the lower-case
     * code that DesktopGameLanguage.save writes.
     */
    @BeforeEach void english() throws Exception { Ui.settings().clear(); Ui.settings().put("language", "en"); }

    @AfterEach void close() throws Exception { Ui.close(); }

    /**
     * One player, one world and a text file that is not a save; later tests expect the text file
     * to be neither listed nor zipped.
     */
    private Path saves() throws Exception {
        Path saves = temp.resolve("saves");
        Files.createDirectories(saves.resolve("Players"));
        Files.createDirectories(saves.resolve("Worlds"));
        Files.writeString(saves.resolve("Players/Hero.plr"), "hero");
        Files.writeString(saves.resolve("Players/notes.txt"), "not a save");
        Files.writeString(saves.resolve("Worlds/Land.wld"), "land");
        return saves;
    }

    /**
     * One server per line, with name, address and edition separated by tabs and a closing newline:
     * the same shape the add-server test reads back.
     */
    private static void manual(String... lines) { Ui.settings().put("manualServers", String.join("\n", lines) + "\n"); }

    /**
     * Without a project file the project is unconfigured, so demo news and servers appear.
     */
    @Test void unconfiguredStartShowsDemoContent() throws Exception {
        Ui.start();
        Ui.waitText("STARFALL · TERRARIA · tMODLOADER");
        Ui.waitText("Martian Madness · sample announcement");
        Ui.click("Servers");
        Ui.waitText("⚔  STARFALL · Aetheria Co-op #1 (Calamity + QoL)");
    }

    @Test void configuredStartShowsTheProject() throws Exception {
        Path folder = Files.createDirectories(temp.resolve("config"));
        Path workshop = Files.createDirectories(temp.resolve("workshop/123456/2024"));
        Files.writeString(workshop.resolve("Calamity.tmod"), "mod");
        Ui.settings().put("workshopFolder", temp.resolve("workshop").toString());
        // Fields left out of the file must not stop the start: a server without address is dropped.
        List<String> news = new ArrayList<>(List.of("{\"detail\": \"Unnamed\"}"));
        for (int i = 1; i <= 4; i++) news.add("{\"name\": \"Post " + i + "\", \"category\": \"EVENT\"}");
        // Broken has an underscore in its host and Unaddressed has no address at all, so only
        // Realm One may be listed. The mod ids trim to 123456, abc, 123456 and 654321; abc is not
        // a number and the second 123456 is a duplicate, which leaves two.
        Files.writeString(folder.resolve("desktop-project.json"), """
            {"title": "Test Realm", "forum": "https://forum.test/",
             "servers": [{"name": "Realm One", "address": "realm.test:7777", "mods": " 123456, abc,123456,654321"},
                         {"name": "Broken", "address": "bad_host:7777"}, {"name": "Unaddressed"}],
             "products": [{"name": "Gold VIP", "detail": "30 days", "category": "VIP", "url": "https://shop.test/vip"}],
             "news": [%s]}""".formatted(String.join(",", news)));
        Ui.startConfigured(folder);
        Ui.waitText("Test Realm");
        Ui.click("Servers");
        Ui.waitText("⚔  Realm One");
        assertFalse(Ui.texts().contains("Broken") || Ui.texts().contains("Unaddressed") || Ui.texts().contains("Aetheria"));
        // Mod ids are filtered and de-duplicated; the Workshop folder holds only the first.
        Ui.click("tModLoader mods");
        Ui.waitText("Workshop · 654321");
        // Splitting on the text gives one more piece than it has occurrences, so 2 pieces mean it
        // appears exactly once.
        assertEquals(1, Ui.texts().split("Workshop · 123456", -1).length - 1);
        Ui.click("✓ Check");
        // Only 123456 has a .tmod file in its Workshop folder, so one of the two is found and
        // 654321 is reported missing.
        Ui.waitText("Mods found 1/2");
        Ui.waitText(".tmod file missing");
        Ui.click("IC5 store");
        Ui.click("Buy");
        Ui.opened("https://shop.test/vip");
        Ui.click("News");
        Ui.waitText("Post 1");
        Ui.click("›");
        Ui.waitText("Post 4");
        // No news entry has a url, so reading it opens the configured forum, as
        // DesktopProject.Entry allows.
        Ui.click("Read on the forum ↗");
        Ui.opened("https://forum.test/");
    }

    @Test void checkPrintsCountsAndLaunchLinks() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Output is captured as UTF-8 to keep the middle dot intact.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try { TerrariaLauncher.main(new String[] { "--check" }); } finally { System.setOut(original); }
        // The 9 language choices match LauncherLanguage's nine constants, and with no project file
        // there are 0 project servers. Line separators are turned into \n so that one expected
        // text fits every platform.
        assertEquals("Terraria Launcher: 6 pages, 16 illustrations, 9 language choices, 0 project servers\n"
            + "steam://run/1281930 / steam://run/105600\n", output.toString("UTF-8").replace(System.lineSeparator(), "\n"));
        assertTrue(Ui.windows().isEmpty());
    }

    @Test void editionSwitchKeepsFoldersAndServersApart() throws Exception {
        // The unsuffixed gameFolder and saveFolder keys are the single-edition form. gameFolder
        // must move to the modded key and vanish, while saveFolder must not replace the modded
        // save folder that is already set.
        Ui.settings().put("gameFolder", "/old/game");
        Ui.settings().put("saveFolder", "/old/saves");
        Ui.settings().put("saveFolder-MODDED", "/kept/saves");
        Ui.settings().put("saveFolder-VANILLA", saves().toString());
        Ui.settings().put("server-VANILLA", "vanilla.test:7778");
        manual("Modded\tmodded.test:7777\tMODDED", "Plain\tvanilla.test:7778\tVANILLA");
        Ui.start();
        assertEquals("/old/game", Ui.settings().get("gameFolder-MODDED", ""));
        assertEquals("/kept/saves", Ui.settings().get("saveFolder-MODDED", ""));
        assertEquals("", Ui.settings().get("gameFolder", ""));
        Ui.waitText("modded.test:7777");
        // Two buttons read Vanilla, so the edition switch is told apart by its vertical position.
        Ui.click(button -> "Vanilla".equals(button.getText()) && button.getY() == 356);
        Ui.until(() -> Ui.components().stream().anyMatch(c -> c instanceof JComboBox<?> box && box.getSelectedIndex() == 1));
        Ui.waitText("vanilla.test:7778 · Terraria");
        assertEquals("VANILLA", Ui.settings().get("edition", ""));
        Ui.click("Worlds & characters");
        Ui.waitText("Land.wld");
    }

    @Test void addServerDialogChecksItsInput() throws Exception {
        // 8180 characters plus the 27-character line that adding Home.Test:7777 stores come to
        // 8207. That passes the 8192 that Preferences.MAX_VALUE_LENGTH allows in one value.
        Ui.settings().put("manualServers", "x".repeat(8180));
        Ui.start();
        Ui.click("Servers");
        Ui.click("Add");
        Ui.until(() -> Ui.components().stream().anyMatch(c -> c instanceof JTextComponent field
            && field.getText().equals("terraria.starfall.example:7777")));
        Ui.click("Cancel");
        Ui.click("＋ Add IP");
        // A space and no port make the address invalid, so the dialog's error text appears.
        Ui.type("Home", "bad address");
        Ui.click("OK");
        Ui.waitText("Enter a name up to 60 characters and a valid host:port.");
        Ui.click("OK");
        Ui.click("＋ Add IP");
        Ui.type("Home", "Home.Test:7777");
        Ui.click("OK");
        Ui.waitText("The saved server list is full.");
        Ui.click("OK");
        Ui.settings().remove("manualServers");
        Ui.click("＋ Add IP");
        Ui.type("Home", "Home.Test:7777");
        Ui.click("OK");
        Ui.waitText("✓ Selected");
        // The host is stored in lower case, and the new server becomes the modded edition's
        // selection.
        assertEquals("Home\thome.test:7777\tMODDED\n", Ui.settings().get("manualServers", ""));
        assertEquals("home.test:7777", Ui.settings().get("server-MODDED", ""));
        Ui.click("＋ Add IP");
        // Addresses are compared without regard to case, so this repeats the saved entry.
        Ui.type("Again", "HOME.test:7777");
        Ui.click("OK");
        Ui.waitText("This address is already in the list.");
    }

    @Test void serverListFiltersPagesAndRemembers() throws Exception {
        // Damaged names no known edition and Copy repeats One's address in other case, so both are
        // dropped and four servers remain.
        manual("One\tone.test:1\tMODDED", "Two\ttwo.test:2\tMODDED", "Three\tthree.test:3\tMODDED",
            "Four\tfour.test:4\tVANILLA", "Damaged\tfive.test:5\tNOPE", "Copy\tONE.test:1\tMODDED");
        Ui.start();
        Ui.click("Servers");
        Ui.waitText("All servers (4)");
        assertFalse(Ui.texts().contains("Four"));
        Ui.click("›");
        // The second page shows item 4 of 4, so the first page held three, which is why Four was
        // hidden before ›.
        Ui.waitText("4–4 / 4");
        Ui.waitText("⚔  Four");
        Ui.click(button -> "Vanilla".equals(button.getText()) && button.getY() == 175);
        Ui.until(() -> !Ui.texts().contains("⚔  One") && Ui.texts().contains("⚔  Four"));
        Ui.click("Select");
        Ui.waitText("✓ Selected");
        // The selection is kept per edition, here under the vanilla key.
        assertEquals("four.test:4", Ui.settings().get("server-VANILLA", ""));
    }

    @Test void pingAndCopyAddress() throws Exception {
        int closed;
        // Binding port 0 and closing it gives a port with nothing listening, while the open socket
        // stays bound for the whole check.
        try (ServerSocket unused = new ServerSocket(0)) { closed = unused.getLocalPort(); }
        try (ServerSocket open = new ServerSocket(0)) {
            manual("Local\t127.0.0.1:" + open.getLocalPort() + "\tMODDED", "Gone\t127.0.0.1:" + closed + "\tMODDED");
            Ui.start();
            Ui.click("Copy IP");
            Ui.waitText("Address copied.");
            assertEquals("127.0.0.1:" + open.getLocalPort(),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            Ui.click("Servers");
            Ui.click("Refresh ping ⟳");
            Ui.waitText("Connection check complete.");
            Ui.waitText(":" + closed + " · tModLoader · Port unavailable");
            // (?s) lets the dot match line breaks, so the open port's latency is found anywhere in
            // the texts.
            assertTrue(Ui.texts().matches("(?s).*:" + open.getLocalPort() + " · tModLoader · \\d+ ms.*"));
        }
    }

    @Test void playAndAppearanceLaunchTheEdition() throws Exception {
        manual("Home\thome.test:7777\tMODDED");
        Ui.start();
        Ui.click("▶  PLAY TERRARIA");
        // Playing modded with a server set first shows a hint to join by IP, and the Steam link
        // opens only after OK.
        Ui.waitText("Multiplayer → Join via IP");
        Ui.click("OK");
        Ui.opened("steam://run/1281930");
        Ui.click(button -> "Vanilla".equals(button.getText()) && button.getY() == 356);
        Ui.click("Appearance");
        // Appearance asks for confirmation, and Yes opens the vanilla Steam link.
        Ui.click("Yes");
        Ui.opened("steam://run/105600");
    }

    @Test void gameFolderIsChosenThenOpened() throws Exception {
        Path game = Files.createDirectories(temp.resolve("tModLoader"));
        Ui.start();
        Ui.click("Game folder");
        Ui.choose(game);
        Ui.opened(game.toString());
        // The folder is stored under the modded key, the edition in use when no edition is set.
        assertEquals(game.toString(), Ui.settings().get("gameFolder-MODDED", ""));
    }

    @Test void modsPageOpensTheWorkshop() throws Exception {
        Ui.start();
        Ui.click("Check mods");
        Ui.opened("https://steamcommunity.com/app/1281930/workshop/");
        Ui.click("tModLoader mods");
        Ui.click("Workshop ↗");
        Ui.opened("https://steamcommunity.com/workshop/browse/?appid=1281930&searchtext=Calamity+Mod");
    }

    @Test void worldsPageListsTheChosenSaves() throws Exception {
        Path saves = saves();
        Ui.start();
        Ui.click("Worlds & characters");
        // Before a folder is chosen, the page lists a sample save.
        Ui.waitText("Solaris_UA.plr");
        Ui.click("Select save folder");
        Ui.choose(saves);
        Ui.waitText("Land.wld");
        assertFalse(Ui.texts().contains("notes.txt"));
        Ui.click("Select");
        Ui.waitText("✓ Selected");
        Ui.waitText("Hero.plr\n");
        Ui.click("Worlds (.wld)");
        // Changing to the worlds tab clears the selection, while the chosen folder stays saved.
        Ui.until(() -> !Ui.texts().contains("✓ Selected"));
        assertEquals(saves.toString(), Ui.settings().get("saveFolder-MODDED", ""));
    }

    @Test void localBackupZipsTheSavesOutsideTheirFolder() throws Exception {
        Path saves = saves();
        Ui.settings().put("saveFolder-MODDED", saves.toString());
        Ui.start();
        Ui.click("Worlds & characters");
        Ui.click("＋ New backup");
        Ui.click("Local ZIP");
        Ui.choose(saves.resolve("Players/inside.zip"));
        // A target inside the saves folder is refused, as the ZIP would then sit among the files
        // it packs.
        Ui.waitText("Choose a location outside the saves folder.");
        Ui.click("＋ New backup");
        Ui.click("Local ZIP");
        Ui.choose(temp.resolve("backup.zip"));
        Ui.waitText("Local ZIP created. backup.zip");
        try (ZipFile zip = new ZipFile(temp.resolve("backup.zip").toFile())) {
            // Entries come players first, then worlds, and notes.txt is left out.
            assertEquals(List.of("Players/Hero.plr", "Worlds/Land.wld"), zip.stream().map(e -> e.getName()).toList());
        }
    }

    @Test void storeAndNewsShowDemoCards() throws Exception {
        Ui.start();
        Ui.click("IC5 store");
        Ui.waitText("Hallow Guardian Pack");
        Ui.click("VIP & privileges");
        Ui.until(() -> !Ui.texts().contains("Hallow Guardian Pack") && Ui.texts().contains("Explorer VIP (30 days)"));
        Ui.click("Open store");
        Ui.opened("https://starfall.example/store/");
        Ui.click("News");
        Ui.click("Contests");
        Ui.waitText("Underground base contest");
        Ui.click("Details ↗");
        Ui.opened("https://starfall.example/");
    }

    @Test void languageMenuSwitchesAndIsRemembered() throws Exception {
        Ui.settings().remove("language");
        Ui.start();
        // With no language stored, the launcher starts in Ukrainian, and the header button shows
        // the code UK from DesktopGameLanguage.code.
        Ui.waitText("Огляд");
        Ui.click("UK");
        Ui.click("English");
        Ui.waitText("Overview");
        // applyToSwing has set Swing's own cancel text to English.
        assertEquals("Cancel", UIManager.getString("OptionPane.cancelButtonText"));
        Ui.close();
        // A fresh start must read EN back from settings.
        Ui.start();
        Ui.waitText("Overview");
        Ui.click("EN");
        Ui.click("Polski");
        Ui.waitText("Przegląd");
        // A text without a row in the table falls back to English.
        Ui.waitText("Community launcher · tModLoader and custom builds");
        assertEquals("Anuluj", UIManager.getString("OptionPane.cancelButtonText"));
        assertEquals("pl", Ui.settings().get("language", ""));
    }

    @Test void sponsoredButtonFollowsTheLanguage() throws Exception {
        Ui.settings().put("language", "uk");
        Ui.start();
        Ui.click("Сервери");
        Ui.click("Реклама");
        Ui.waitText("Тут з'являться пропозиції партнерів спільноти для terraria.");
        Ui.click("Гаразд");
        Ui.click("UK");
        Ui.click("English");
        // The promotion text goes through the translator each time the button is clicked, so after
        // the switch the same button answers in English.
        Ui.click("Sponsored");
        Ui.waitText("Community partner offers for terraria appear here.");
    }
}
