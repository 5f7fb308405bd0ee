/*
 * Runs a single-window Swing launcher for a modded and a vanilla edition of the game. It keeps a
 * server list, checks Workshop mod files, backs up local saves to a ZIP or to a signed-in cloud
 * account, and shows store and news pages. All UI sits on one Canvas with absolute positions: each
 * render call clears it and rebuilds the header, sidebar and current Page from the launcher's
 * fields, so every state change must end with render. Preferences hold per-edition folders, the
 * remembered server, manually added servers and the auto-backup switch. Slow work goes through
 * runAsync, which runs one task at a time and reports back on the event thread through the message
 * field.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Compact Swing launcher for Terraria and tModLoader communities. */
public final class TerrariaLauncher {
    enum Edition {
        MODDED("tModLoader", 1281930), VANILLA("Terraria", 105600);
        final String label; final int app;
        Edition(String label, int app) { this.label = label; this.app = app; }
        URI launch() { return URI.create("steam://run/" + app); }
    }
    /**
     * Declaration order sets the header tab order, and header indexes its labels and widths arrays
     * by ordinal, so a new page needs an entry in both arrays.
     */
    enum Page { HOME, SERVERS, MODS, WORLDS, STORE, NEWS }
    /**
     * Picks a button's gradient, outline and text colour in button; GOLD looks different when the
     * button is taller than 40 pixels.
     */
    enum Tone { NORMAL, GOLD, GREEN, PLAY }
    /**
     * sample marks built-in demo entries that appear only while no real servers exist; selecting
     * one opens the add dialog prefilled instead of selecting it. mods holds digit-only Workshop
     * ids that verifyMods checks.
     */
    record Server(String name, String address, Edition edition, List<String> mods, boolean sample) {}
    /**
     * One row or tile for list or showcase. category is compared with filter, an action starting
     * with ✓ highlights the row, and image is a key into art or null for a text-only row.
     */
    record Card(String title, String detail, String image, String category, String action, Runnable run) {}
    /**
     * An image queued together with the rectangle Canvas scales and clips it into.
     */
    record Art(BufferedImage image, Rectangle area) {}

    /**
     * Fixed layout in content pixels: the main column starts at LEFT and is MAIN wide (ending at
     * 767), and the sidebar starts at SIDE and is ASIDE wide (ending at 1132 inside the 1150
     * window).
     */
    private static final int WIDTH = 1150, HEIGHT = 590, LEFT = 20, MAIN = 747, SIDE = 784, ASIDE = 348;
    /**
     * Shared palette; MINT marks active or selected items and GOLD marks store and call-to-action
     * elements.
     */
    private static final Color BACK = new Color(16, 21, 29), PANEL = new Color(24, 33, 44), EDGE = new Color(49, 63, 75),
        TEXT = new Color(235, 239, 239), MUTED = new Color(157, 174, 187), MINT = new Color(53, 212, 164),
        GOLD = new Color(245, 183, 73);
    private static final URI FORUM = URI.create("https://starfall.example/");
    private static final URI WORKSHOP = URI.create("https://steamcommunity.com/app/1281930/workshop/");
    /**
     * Translation table loaded once at class initialisation and keyed by the English source text;
     * t consults it only for languages other than Ukrainian and English.
     */
    private static final Map<String, String[]> TERRARIA_TEXT = LauncherLanguage.load("/locales/terraria.tsv", LauncherLanguage.values().length);
    /**
     * Every name must exist as a bundled resource, because main refuses to start if any is missing
     * or unreadable; picture and Card.image refer to these names.
     */
    private static final List<String> PICTURES = List.of(
        "cave", "cave-lower", "tree", "raid", "update", "contest", "hallow", "badge",
        "chest", "calamity", "qol", "ukrainian", "player", "world", "builder", "vine");

    /**
     * Project configuration source; its servers, entries, title and configured flag decide whether
     * demo content is shown anywhere.
     */
    private final DesktopProject project = new DesktopProject(TerrariaLauncher.class);
    private final Preferences settings = project.preferences(TerrariaLauncher.class, "terraria");
    /**
     * Forum and store addresses come from the project, given the built-in forum address (and its
     * store/ child) as the default argument.
     */
    private final URI forum = project.forum(FORUM);
    private final URI store = project.store(FORUM.resolve("store/"));
    private final JFrame frame = new JFrame("STARFALL · TERRARIA (tModLoader)");
    private final Canvas canvas = new Canvas();
    /**
     * Images decoded once in main and passed in, keyed by picture name; the launcher only reads
     * from this map.
     */
    private final Map<String, BufferedImage> art;
    /**
     * Latency in milliseconds per server address; -1 means the connection failed, and a missing
     * key means the address has not been checked yet.
     */
    private final Map<String, Integer> pings = new HashMap<>();
    /**
     * Real servers, project entries first and then manual ones from preferences; a manual entry is
     * skipped when its address already exists, compared case-insensitively.
     */
    private final List<Server> servers = new ArrayList<>();
    /**
     * Demo servers used only when the project is not configured and no real server exists;
     * visibleServer and serverPage fall back to them.
     */
    private final List<Server> samples = List.of(
        new Server("STARFALL · Aetheria Co-op #1 (Calamity + QoL)", "terraria.starfall.example:7777", Edition.MODDED, List.of(), true),
        new Server("STARFALL · Hallow Vanilla #2", "vanilla.starfall.example:7778", Edition.VANILLA, List.of(), true),
        new Server("STARFALL · Abyss Hardcore #3", "hc.starfall.example:7779", Edition.MODDED, List.of(), true)
    );
    /**
     * Current UI language, read from preferences with Ukrainian as the default; header replaces it
     * when the user picks another one.
     */
    private LauncherLanguage language = DesktopGameLanguage.read(settings, "uk");
    /**
     * Receives t so promotional text follows the current language.
     */
    private final LauncherPromotions promotions = new LauncherPromotions("terraria", this::t);
    private Edition edition = Edition.MODDED;
    private Page page = Page.HOME;
    private Server selected;
    /**
     * message overrides the sidebar status note while non-empty; filter holds the active chip's
     * text, with "" meaning all; selectedSave is a bare file name chosen on the Worlds page.
     */
    private String message = "", filter = "", selectedSave = "";
    /**
     * Index of the first card on the current page; pager moves it in steps of 3, and list and
     * showcase clamp it to the last page.
     */
    private int offset;
    /**
     * Each is null until found by discoverFolders or picked by the user; gameFolder and saveFolder
     * are remembered per edition, workshopFolder once for both.
     */
    private Path gameFolder, saveFolder, workshopFolder;
    /**
     * Workshop id mapped to whether a .tmod file was found; reset to empty whenever the server or
     * edition changes so results from another server never show.
     */
    private Map<String, Boolean> installedMods = Map.of();
    private ForumIdentity identity;
    /**
     * Last cloud listing fetched for the current identity; cleared on sign-out so the cloud page
     * shows nothing stale.
     */
    private SaveCloudClient.Listing cloudListing;
    /**
     * Set when showCloud had to start sign-in, so the sign-in worker opens the cloud page once it
     * succeeds.
     */
    private boolean cloudAfterSignIn;
    /**
     * True while a runAsync task is in flight; runAsync ignores new tasks until it clears, and the
     * timer skips its run.
     */
    private boolean working;
    // Periodic cloud backup; skipped while another task is running.
    private final javax.swing.Timer autoBackup = new javax.swing.Timer(15 * 60 * 1000, event -> {
        // Runs every 15 × 60 × 1000 = 900,000 ms on the event thread and uploads only when signed
        // in, auto-backup is on for this identity and edition, a save folder is known and no other
        // task is running.
        if (identity != null && autoBackupEnabled() && saveFolder != null && !working) uploadCloud(true);
    });
    /**
     * Non-null while a browser sign-in is pending; signIn refuses to start a second one and
     * windowClosed cancels it.
     */
    private SwingWorker<ForumIdentity, Void> signIn;

    /**
     * Decodes every picture before any window exists, so a broken resource stops startup with an
     * IOException instead of failing later while painting.
     */
    public static void main(String[] arguments) throws IOException {
        Map<String, BufferedImage> art = new HashMap<>();
        for (String name : PICTURES) {
            // Only the vine picture is stored as PNG; all other names load as JPEG.
            String extension = name.equals("vine") ? ".png" : ".jpg";
            try (InputStream input = TerrariaLauncher.class.getResourceAsStream("/terraria/" + name + extension)) {
                // getResourceAsStream gives null for a missing resource, and ImageIO.read gives
                // null for an undecodable one; each case gets its own message naming the picture.
                if (input == null) throw new IOException("Missing Terraria image " + name);
                art.put(name, ImageIO.read(input));
                if (art.get(name) == null) throw new IOException("Invalid Terraria image " + name);
            }
        }
        // With --check the program runs headless self-checks, prints counts and both launch links,
        // then exits without creating the window.
        if (Arrays.asList(arguments).contains("--check")) {
            DesktopProject project = new DesktopProject(TerrariaLauncher.class);
            // Expected results: a loopback address with a port passes, port 65536 is above the
            // valid range, and an underscore does not match the host pattern.
            if (!validAddress("127.0.0.1:7777") || validAddress("host:65536") || validAddress("invalid_host:7777"))
                throw new IllegalStateException("Server validation failed");
            System.out.printf("Terraria Launcher: %d pages, %d illustrations, %d language choices, %d project servers%n",
                Page.values().length, art.size(), LauncherLanguage.values().length, project.servers().size());
            System.out.println(Edition.MODDED.launch() + " / " + Edition.VANILLA.launch());
            return;
        }
        // The launcher is built and shown on the Swing event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new TerrariaLauncher(art).frame.setVisible(true));
    }

    /**
     * Set-up order matters: the edition is read first because folder discovery, the remembered
     * server and migrated keys all depend on it, and servers must be loaded before preferredServer
     * picks one.
     */
    private TerrariaLauncher(Map<String, BufferedImage> art) {
        this.art = art;
        // An unknown stored edition name makes valueOf throw, which falls back to MODDED.
        try { edition = Edition.valueOf(settings.get("edition", "MODDED")); }
        catch (IllegalArgumentException unused) { edition = Edition.MODDED; }
        // Migration example: an old gameFolder value with edition MODDED is copied to
        // gameFolder-MODDED only if that key is blank, and the old key is then removed, so an
        // existing per-edition value always wins.
        for (String key : List.of("gameFolder", "saveFolder")) {
            String value = settings.get(key, "");
            if (!value.isBlank()) {
                // Migrate old global folders without mixing tModLoader and Vanilla paths.
                String editionKey = key + "-" + edition;
                if (settings.get(editionKey, "").isBlank()) settings.put(editionKey, value);
                settings.remove(key);
            }
        }
        discoverFolders();
        // Project servers with an invalid address are dropped. Category VANILLA selects the
        // vanilla edition, anything else the modded one. Mod ids are split on commas, stripped,
        // kept only when 5 to 20 digits long, and de-duplicated; for example " 123456, abc,123456"
        // becomes [123456].
        for (var entry : project.servers()) if (validAddress(entry.address()))
            servers.add(new Server(entry.name(), entry.address(),
                "VANILLA".equals(entry.category()) ? Edition.VANILLA : Edition.MODDED,
                Arrays.stream(entry.mods().split(",")).map(String::strip)
                    .filter(id -> id.matches("[0-9]{5,20}")).distinct().toList(),
                false));
        // Stored format is one line per server: name, tab, address, tab, edition name. An empty
        // preference splits into one empty string, which has a single part and is skipped.
        for (String stored : settings.get("manualServers", "").split("\n")) {
            // The limit -1 keeps trailing empty fields, so a line still counts as three parts when
            // its last field is empty; valueOf then rejects it.
            String[] parts = stored.split("\t", -1);
            if (parts.length == 3 && validAddress(parts[1]) &&
                servers.stream().noneMatch(server -> server.address().equalsIgnoreCase(parts[1]))) {
                // A damaged edition name throws IllegalArgumentException, and that line alone is
                // skipped.
                try { servers.add(new Server(parts[0], parts[1], Edition.valueOf(parts[2]), List.of(), false)); }
                catch (IllegalArgumentException unused) { /* Ignore damaged preferences. */ }
            }
        }
        selected = preferredServer();
        language.applyToSwing();
        // Disposing rather than exiting lets windowClosed run, which cancels a pending sign-in and
        // stops the auto-backup timer so no upload starts after the window is gone.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) {
            if (signIn != null) signIn.cancel(true);
            autoBackup.stop();
        }});
        frame.setIconImage(art.get("tree"));
        frame.setContentPane(canvas);
        // pack makes the frame displayable so getInsets reports real decoration sizes; the frame
        // is then sized so the content area is exactly WIDTH by HEIGHT, which the fixed layout
        // assumes.
        frame.pack();
        Insets insets = frame.getInsets();
        frame.setSize(WIDTH + insets.left + insets.right, HEIGHT + insets.top + insets.bottom);
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        // The first timer tick comes after one full 15-minute interval, not at start-up.
        autoBackup.start();
        render();
    }

    /**
     * Ukrainian and English choose between the two given strings. Other languages look up the
     * English text in the table, and if there is no row they fall back to
     * DesktopGameLanguage.text.
     */
    private String t(String ukrainian, String english) {
        if (language == LauncherLanguage.UK || language == LauncherLanguage.EN) return language.text(ukrainian, english);
        String[] translations = TERRARIA_TEXT.get(english);
        return translations == null ? DesktopGameLanguage.text(language, ukrainian, english)
            : language.translation(translations);
    }

    /**
     * A blank or missing preference yields null, which callers treat as "not known yet".
     */
    private Path savedPath(String key) {
        String value = settings.get(key, "");
        return value.isBlank() ? null : Path.of(value);
    }

    /**
     * Remembered paths win; otherwise each folder is the first existing candidate in a fixed
     * search order. The modded edition looks for a tModLoader subfolder of each save root, and the
     * game folder is common/ plus the edition label under a steamapps root.
     */
    private void discoverFolders() {
        Path home = Path.of(System.getProperty("user.home"));
        workshopFolder = savedPath("workshopFolder");
        gameFolder = savedPath("gameFolder-" + edition);
        saveFolder = savedPath("saveFolder-" + edition);
        List<Path> saveRoots = new ArrayList<>(List.of(
            home.resolve("Documents/My Games/Terraria"),
            home.resolve("Library/Application Support/Terraria"),
            home.resolve(".local/share/Terraria")));
        String oneDrive = System.getenv("OneDrive");
        // An extra Documents location from an environment variable is probed last, after the
        // home-relative roots.
        if (oneDrive != null && !oneDrive.isBlank()) saveRoots.add(Path.of(oneDrive).resolve("Documents/My Games/Terraria"));
        if (saveFolder == null) saveFolder = saveRoots.stream()
            .map(root -> edition == Edition.MODDED ? root.resolve("tModLoader") : root)
            .filter(TerrariaLauncher::hasSaveFolders).findFirst().orElse(null);
        List<Path> steamRoots = new ArrayList<>(List.of(
            home.resolve(".local/share/Steam/steamapps"),
            home.resolve(".steam/steam/steamapps"),
            home.resolve("Library/Application Support/Steam/steamapps"),
            home.resolve(".var/app/com.valvesoftware.Steam/.local/share/Steam/steamapps")));
        String programFiles = System.getenv("ProgramFiles(x86)");
        if (programFiles != null && !programFiles.isBlank())
            steamRoots.add(Path.of(programFiles).resolve("Steam/steamapps"));
        if (gameFolder == null) gameFolder = steamRoots.stream()
            .map(root -> root.resolve("common").resolve(edition.label))
            .filter(Files::isDirectory).findFirst().orElse(null);
        // The Workshop folder is one shared path for both editions, so switching edition keeps an
        // already found one.
        if (workshopFolder == null) workshopFolder = steamRoots.stream()
            .map(root -> root.resolve("workshop/content/1281930"))
            .filter(Files::isDirectory).findFirst().orElse(null);
    }

    /**
     * A folder counts as a save folder when it has a Players or Worlds subdirectory;
     * NOFOLLOW_LINKS means a symbolic link in that place does not count.
     */
    private static boolean hasSaveFolders(Path folder) {
        return Files.isDirectory(folder.resolve("Players"), LinkOption.NOFOLLOW_LINKS)
            || Files.isDirectory(folder.resolve("Worlds"), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Returns the remembered server for this edition if it is still listed, else the first server
     * of this edition, else null.
     */
    private Server preferredServer() {
        String remembered = settings.get("server-" + edition, "");
        return servers.stream().filter(server -> server.edition() == edition && server.address().equalsIgnoreCase(remembered))
            .findFirst()
            .orElseGet(() -> servers.stream().filter(server -> server.edition() == edition).findFirst().orElse(null));
    }

    /**
     * What the overview card shows: the selected server; otherwise null when the project is
     * configured or any real server exists; otherwise the first demo server of the current
     * edition.
     */
    private Server visibleServer() {
        if (selected != null) return selected;
        if (project.configured() || !servers.isEmpty()) return null;
        return samples.stream().filter(server -> server.edition() == edition).findFirst().orElse(null);
    }

    /**
     * A demo server opens the add dialog prefilled with its values. chooseEdition runs before
     * selected is set because it resets selected through preferredServer, and the address is then
     * remembered under the new edition's key.
     */
    private void select(Server server) {
        if (server.sample()) { addServer(server); return; }
        chooseEdition(server.edition());
        selected = server;
        settings.put("server-" + edition, server.address());
        installedMods = Map.of();
        render();
    }

    /**
     * Does nothing when the edition is unchanged. Otherwise it rediscovers folders, clears the
     * chosen save and mod results, and reselects the remembered server for the new edition.
     */
    private void chooseEdition(Edition next) {
        if (next == edition) return;
        edition = next;
        discoverFolders();
        selectedSave = "";
        settings.put("edition", edition.name());
        selected = preferredServer();
        installedMods = Map.of();
        render();
    }

    /**
     * existing prefills the fields when non-null, as when a demo server is picked. On success the
     * entry is appended to the manualServers preference and to servers, then selected.
     */
    private void addServer(Server existing) {
        JTextField name = new JTextField(existing == null ? "" : existing.name(), 32);
        JTextField address = new JTextField(existing == null ? "" : existing.address(), 32);
        JComboBox<String> edition = new JComboBox<>(new String[] { "tModLoader", "Terraria Vanilla" });
        // The combo box items follow Edition declaration order, so the ordinal is also the item
        // index.
        edition.setSelectedIndex((existing == null ? this.edition : existing.edition()).ordinal());
        Object[] body = {
            t("Назва сервера", "Server name"), name, "host:port", address,
            t("Версія", "Version"), edition
        };
        if (JOptionPane.showConfirmDialog(frame, body, t("Додати IP", "Add IP"),
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // The address is lowercased before validation and duplicate checks, so the stored form is
        // always lowercase.
        String title = name.getText().strip(), destination = address.getText().strip().toLowerCase(Locale.ROOT);
        // Rejecting ISO control characters keeps tabs and newlines out of the name, since those
        // separate fields and lines in the stored format.
        if (title.isBlank() || title.length() > 60 || title.chars().anyMatch(Character::isISOControl) ||
            !validAddress(destination)) {
            notifyUser(t("Вкажи назву до 60 символів і коректну адресу host:port.",
                "Enter a name up to 60 characters and a valid host:port."));
            return;
        }
        // Duplicates are rejected case-insensitively against every listed server, project ones
        // included.
        if (servers.stream().anyMatch(server -> server.address().equalsIgnoreCase(destination))) {
            notifyUser(t("Цю адресу вже додано.", "This address is already in the list."));
            return;
        }
        String stored = settings.get("manualServers", "");
        Edition chosen = Edition.values()[edition.getSelectedIndex()];
        // Example line appended: a name Home with address host:7777 becomes "Home", tab,
        // "host:7777", tab, "MODDED", newline.
        String value = stored + title + "\t" + destination + "\t" + chosen + "\n";
        // Past the Preferences maximum value length the append is refused rather than let put
        // throw.
        if (value.length() > Preferences.MAX_VALUE_LENGTH) {
            notifyUser(t("Список доданих серверів заповнений.", "The saved server list is full."));
            return;
        }
        settings.put("manualServers", value);
        Server server = new Server(title, destination, chosen, List.of(), false);
        servers.add(server);
        // Clearing the filter and offset makes sure the new server is visible on the first page of
        // the list.
        filter = ""; offset = 0; select(server);
    }

    /**
     * The pattern requires a host that starts with a letter or digit, then up to 252 letters,
     * digits, dots or hyphens, a colon and 1 to 5 digits. The digit limit makes parseInt safe from
     * overflow. The range check then rejects 0 and anything above 65535, for example 99999.
     */
    static boolean validAddress(String address) {
        if (!address.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,252}:[0-9]{1,5}")) return false;
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        return port > 0 && port <= 65535;
    }

    /**
     * Measures a plain TCP connect with a 900 ms timeout. The host is everything before the last
     * colon, which validAddress guarantees exists.
     */
    static int ping(Server server) {
        int split = server.address().lastIndexOf(':');
        try (Socket socket = new Socket()) {
            long started = System.nanoTime();
            socket.connect(new InetSocketAddress(server.address().substring(0, split),
                Integer.parseInt(server.address().substring(split + 1))), 900);
            // A connect faster than 1 ms would round to 0; clamping to 1 keeps every success
            // positive and distinct from the -1 failure value.
            return Math.max(1, (int) ((System.nanoTime() - started) / 1_000_000L));
        } catch (IOException unused) { return -1; }
    }

    private void checkServers() {
        // The background task works on a copy, so the event thread can keep changing servers while
        // pings run.
        List<Server> snapshot = List.copyOf(servers);
        if (snapshot.isEmpty()) {
            notifyUser(t("Спершу додай сервер для перевірки.", "Add a server to check its connection."));
            return;
        }
        runAsync(() -> {
            Map<String, Integer> result = new HashMap<>();
            // Servers are pinged concurrently on the common pool; the shared HashMap is not
            // thread-safe, so each put is synchronized on it.
            snapshot.parallelStream().forEach(server -> {
                int latency = ping(server);
                synchronized (result) { result.put(server.address(), latency); }
            });
            return result;
        }, result -> {
            // Merged on the event thread; addresses missing from this check keep their previous
            // results.
            pings.putAll(result);
            message = t("Перевірку підключення завершено.", "Connection check complete.");
        });
    }

    /**
     * When signed in, this offers the forum profile or sign-out. Otherwise it starts a browser
     * confirmation: it opens the request's URL, shows its code in the status line, and waits for
     * the confirmation in a SwingWorker.
     */
    private void signIn() {
        if (identity != null) {
            String[] options = { t("Профіль форуму", "Forum profile"), t("Вийти", "Sign out") };
            int answer = JOptionPane.showOptionDialog(frame, identity.name(), "IC5",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (answer == 0) open(forum.resolve("profile/" + identity.id() + "-member/"));
            // Sign-out also drops the cloud listing so another account's backups are not shown.
            if (answer == 1) { identity.signOut(); identity = null; cloudListing = null; render(); }
            return;
        }
        // A confirmation is already pending; a second request would replace the running worker.
        if (signIn != null) {
            return;
        }
        try {
            ForumIdentity.Request request = ForumIdentity.request();
            SystemOpen.browse(request.browserUrl());
            message = t("Підтвердь вхід у браузері. Код ", "Confirm sign-in in your browser. Code ")
                + request.displayCode();
            signIn = new SwingWorker<>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    return request.await();
                }

                @Override protected void done() {
                    // Cleared first so a new attempt is possible even if the window is gone or
                    // confirmation failed.
                    signIn = null;
                    if (!frame.isDisplayable()) return;
                    // get rethrows any failure from await, including cancellation, and identity
                    // then stays null.
                    try { identity = get();
                        message = t("Вхід підтверджено.", "Signed in."); }
                    catch (Exception unused) {
                        message = t("Не вдалося підтвердити вхід.", "Sign-in could not be confirmed.");
                    }
                    // The cloud page opens only when sign-in was started by showCloud and
                    // succeeded; the flag is reset either way.
                    boolean cloud = cloudAfterSignIn && identity != null;
                    cloudAfterSignIn = false;
                    if (cloud) showCloud();
                    else render();
                }
            };
            signIn.execute();
            render();
        } catch (Exception unused) {
            notifyUser(t("Не вдалося відкрити вхід IC5.", "Could not open IC5 sign-in."));
        }
    }

    /**
     * Browser and steam: links both go through SystemOpen.browse; a failure is reported in a
     * dialog instead of being thrown.
     */
    private void open(URI uri) {
        try { SystemOpen.browse(uri); }
        catch (IOException | IllegalArgumentException unused) {
            notifyUser(t("Не вдалося відкрити посилання. Перевір браузер або Steam.",
                "Could not open the link. Check your browser or Steam."));
        }
    }

    /**
     * With no real server, the button takes the user to the Servers page instead of copying.
     */
    private void copy(Server server) {
        if (server == null || server.sample()) {
            go(Page.SERVERS);
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(server.address()), null);
        message = t("Адресу скопійовано.", "Address copied.");
        render();
    }

    /**
     * With a selected server, its address is copied and the join steps shown before the game
     * starts; without one the game just starts.
     */
    private void launch() {
        if (selected != null) {
            copy(selected);
            JOptionPane.showMessageDialog(frame,
                t("Адресу скопійовано. У грі відкрий Multiplayer → Join via IP та введи адресу й порт.",
                    "Address copied. In game, open Multiplayer → Join via IP and enter the address and port.")
                    + "\n" + selected.address(),
                edition.label, JOptionPane.INFORMATION_MESSAGE);
        }
        open(edition.launch());
    }

    /**
     * Returns null when the dialog is cancelled; current seeds the starting folder when known.
     */
    private Path directory(String title, Path current) {
        JFileChooser chooser = new JFileChooser(current == null ? null : current.toFile());
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION
            ? chooser.getSelectedFile().toPath() : null;
    }

    /**
     * When the folder is unknown or gone, the user picks one, it is saved for this edition, and
     * the method calls itself to open it; cancelling ends the loop.
     */
    private void openGameFolder() {
        if (gameFolder == null || !Files.isDirectory(gameFolder)) {
            Path chosen = directory(t("Вибери папку Terraria або tModLoader", "Choose the Terraria or tModLoader folder"),
                gameFolder);
            if (chosen == null) return;
            gameFolder = chosen;
            settings.put("gameFolder-" + edition, chosen.toString());
            openGameFolder();
            return;
        }
        try { SystemOpen.folder(gameFolder); }
        catch (IOException unused) { notifyUser(t("Не вдалося відкрити папку.", "Could not open the folder.")); }
    }

    /**
     * Only a selected modded server has mods to check; otherwise the Workshop page opens.
     */
    private void verifyMods() {
        List<String> mods = selected == null || edition != Edition.MODDED ? List.of() : selected.mods();
        if (mods.isEmpty()) {
            open(WORKSHOP);
            return;
        }
        if (workshopFolder == null || !Files.isDirectory(workshopFolder)) {
            Path chosen = directory(
                t("Вибери папку Steam Workshop · content/1281930", "Choose the Steam Workshop folder · content/1281930"),
                workshopFolder);
            if (chosen == null) return;
            workshopFolder = chosen;
            settings.put("workshopFolder", chosen.toString());
        }
        // Copied to a local so the background task uses the folder chosen now, even if the field
        // changes later.
        Path workshopFolder = this.workshopFolder;
        runAsync(() -> {
            Map<String, Boolean> result = new HashMap<>();
            for (String id : mods) {
                Path folder = workshopFolder.resolve(id);
                // A missing id folder means not installed; otherwise the whole tree is searched
                // for a regular .tmod file. An IOException from walk fails the whole task and
                // shows the generic error.
                if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) result.put(id, false);
                else try (Stream<Path> files = Files.walk(folder)) {
                    // Only a .tmod package counts as an installed mod.
                    result.put(id, files.anyMatch(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && path.getFileName().toString().endsWith(".tmod")));
                }
            }
            return result;
        }, result -> {
            // Results are applied only if the selected server still has the same mod list, so a
            // check that ends after switching servers is dropped.
            if (selected != null && selected.mods().equals(mods)) installedMods = result;
        });
    }

    /**
     * Lists top-level .plr files in Players and .wld files in Worlds, sorted by path within each
     * folder, Players first; an unreadable folder is skipped and an unknown save folder gives an
     * empty list.
     */
    private List<Path> saves() {
        if (saveFolder == null) return List.of();
        ArrayList<Path> result = new ArrayList<>();
        for (String folder : List.of("Players", "Worlds")) {
            Path directory = saveFolder.resolve(folder);
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) continue;
            try (Stream<Path> files = Files.list(directory)) {
                files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.toString().endsWith(folder.equals("Players") ? ".plr" : ".wld"))
                    .sorted().forEach(result::add);
            } catch (IOException ignored) {}
        }
        return result;
    }

    /**
     * Returns true only when a folder with Players or Worlds was chosen; that folder is then
     * remembered for the current edition and the page reset to its first card.
     */
    private boolean chooseSaves() {
        Path chosen = directory(t("Вибери папку сейвів із Players та Worlds",
            "Choose the save folder with Players and Worlds"), saveFolder);
        if (chosen == null) return false;
        if (!hasSaveFolders(chosen)) {
            notifyUser(t("У цій папці немає Players або Worlds.", "This folder has neither Players nor Worlds."));
            return false;
        }
        saveFolder = chosen;
        settings.put("saveFolder-" + edition, chosen.toString());
        selectedSave = ""; offset = 0; render();
        return true;
    }

    /**
     * Asks for a save folder first if none is known or it has no saves, then asks where to write
     * the ZIP, defaulting to a name with today's ISO date such as Terraria-backup-2024-01-31.zip.
     */
    private void backup() {
        if (saveFolder == null || saves().isEmpty()) {
            if (!chooseSaves()) return;
        }
        if (saves().isEmpty()) {
            notifyUser(t("У вибраній папці ще немає сейвів.", "The selected folder does not contain any saves."));
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("Terraria-backup-" + LocalDate.now() + ".zip"));
        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        Path target = chooser.getSelectedFile().toPath().toAbsolutePath();
        Path root = saveFolder.toAbsolutePath();
        runAsync(() -> {
            // Both sides go through toRealPath so links cannot hide a target inside the saves
            // folder; the thrown code is turned into text by actionError.
            if (target.getParent().toRealPath().startsWith(root.toRealPath()))
                throw new IOException("backup_inside_saves");
            createBackup(root, target);
            return target;
        }, result -> message = t("Локальний ZIP створено. ", "Local ZIP created. ") + result.getFileName());
    }

    private static boolean isSaveEntry(Path relative) {
        if (relative.getNameCount() < 2 || relative.getNameCount() > 3) return false;
        String folder = relative.getName(0).toString(), name = relative.getFileName().toString().toLowerCase(Locale.ROOT);
        if (relative.getNameCount() == 3)
            return folder.equals("Players") && (name.endsWith(".map") || name.endsWith(".tmap"));
        return (folder.equals("Players") && (name.endsWith(".plr") || name.endsWith(".tplr")))
            || (folder.equals("Worlds") && (name.endsWith(".wld") || name.endsWith(".twld")));
    }

    /**
     * Writes to a temporary file beside the target and moves it into place only when complete, so
     * a failed run never leaves a partial ZIP at the target. The finally block removes the
     * temporary file, which is already gone after a successful move.
     */
    static void createBackup(Path saveRoot, Path target) throws IOException {
        Path temporary = Files.createTempFile(target.getParent(), ".terraria-backup-", ".tmp");
        try {
            // Only .plr and .wld files count as real saves.
            boolean hasPrimarySave = false;
            try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(temporary))) {
                for (String folder : List.of("Players", "Worlds")) {
                    Path directory = saveRoot.resolve(folder);
                    if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) continue;
                    try (Stream<Path> files = Files.walk(directory, 2)) {
                        for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                            .filter(path -> isSaveEntry(saveRoot.relativize(path))).sorted().toList()) {
                            // ZIP entry names use forward slashes whatever the platform separator
                            // is.
                            String name = saveRoot.relativize(file).toString().replace(File.separatorChar, '/');
                            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                            // Only .plr and .wld set this flag; a folder with just .tplr, .twld or
                            // map files is refused below.
                            hasPrimarySave |= extension.equals("plr") || extension.equals("wld");
                            BasicFileAttributes attributes = Files.readAttributes(file,
                                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                            ZipEntry entry = new ZipEntry(name);
                            // Each entry keeps the file's own modification time rather than the
                            // time of the backup.
                            entry.setTime(attributes.lastModifiedTime().toMillis());
                            output.putNextEntry(entry);
                            long copied;
                            try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                                copied = input.transferTo(output);
                            }
                            // The byte count is compared with the size read before copying, and
                            // the modification time is read again, so a save written during the
                            // copy aborts the whole archive with save_changed.
                            if (copied != attributes.size() || !attributes.lastModifiedTime()
                                .equals(Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS)))
                                throw new IOException("save_changed");
                            output.closeEntry();
                        }
                    }
                }
            }
            if (!hasPrimarySave) throw new IOException("terraria_save_required");
            // Files.move without REPLACE_EXISTING throws if the target already exists; the
            // temporary file is then deleted by the finally block.
            Files.move(temporary, target);
        } finally { Files.deleteIfExists(temporary); }
    }

    /**
     * This translated label is also used as the filter value for the cloud chip, so it changes
     * with the language; header resets the filter after a language change for this reason.
     */
    private String cloudTab() { return t("Хмарні сейви", "Cloud saves"); }

    /**
     * Switches to the cloud view of the Worlds page. Without an identity it sets cloudAfterSignIn
     * and starts sign-in; otherwise it fetches the listing and keeps it only if the same identity
     * is still signed in.
     */
    private void showCloud() {
        page = Page.WORLDS; filter = cloudTab(); offset = 0;
        if (identity == null) {
            cloudAfterSignIn = true;
            render();
            signIn();
            return;
        }
        render();
        ForumIdentity current = identity;
        runAsync(() -> new SaveCloudClient(SaveCloudClient.Game.TERRARIA, current).list(),
            result -> { if (identity == current) cloudListing = result; });
    }

    /**
     * The switch is stored per account id and edition, for example autoBackup-42-MODDED, so
     * another account or edition starts switched off.
     */
    private boolean autoBackupEnabled() {
        return identity != null && settings.getBoolean("autoBackup-" + identity.id() + "-" + edition, false);
    }

    /**
     * Turning it on may first ask for a save folder and then uploads at once; either way the page
     * re-renders, since that upload skips a folder without saves without rendering.
     */
    private void toggleAutoBackup() {
        if (identity == null) { showCloud(); return; }
        boolean enable = !autoBackupEnabled();
        if (enable && (saveFolder == null || saves().isEmpty()) && !chooseSaves()) return;
        settings.putBoolean("autoBackup-" + identity.id() + "-" + edition, enable);
        if (enable) uploadCloud(true);
        render();
    }

    /**
     * A closed dialog returns -1 and nothing happens.
     */
    private void backupOptions() {
        String[] options = { t("Локальний ZIP", "Local ZIP"), t("Хмара IC5", "IC5 cloud") };
        int answer = JOptionPane.showOptionDialog(frame,
            t("Де зберегти резервну копію?", "Where should this backup be saved?"),
            t("Новий бекап", "New backup"), JOptionPane.DEFAULT_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (answer == 0) backup();
        if (answer == 1) uploadCloud(false);
    }

    /**
     * scheduled uploads come from the timer or the switch and never open dialogs; manual ones may
     * ask for a save folder. Either way nothing is uploaded without saves.
     */
    private void uploadCloud(boolean scheduled) {
        if (identity == null) { showCloud(); return; }
        if (!scheduled && (saveFolder == null || saves().isEmpty()) && !chooseSaves()) return;
        if (saveFolder == null || saves().isEmpty()) return;
        // Only a manual upload switches the Worlds filter to the cloud view; a scheduled one
        // leaves the current view alone.
        if (!scheduled) { filter = cloudTab(); offset = 0; }
        // identity and saveFolder are captured now so the background task and the result check use
        // the values from when the upload started.
        ForumIdentity current = identity;
        Path root = saveFolder;
        runAsync(() -> {
            // The ZIP is built in a fresh temporary directory, uploaded, then deleted;
            // createBackup enforces the same save rules as local backups.
            Path temporary = Files.createTempDirectory("terraria-ic5-");
            Path archive = temporary.resolve("backup.zip");
            try {
                createBackup(root, archive);
                SaveCloudClient client = new SaveCloudClient(SaveCloudClient.Game.TERRARIA, current);
                client.upload(archive, scheduled);
                return client.list();
            } finally { Files.deleteIfExists(archive); Files.deleteIfExists(temporary); }
        }, result -> { if (identity == current) { cloudListing = result;
            message = t("Копію збережено в хмарі IC5.", "Backup saved to IC5 cloud."); } });
    }

    /**
     * Offers download or delete for one cloud archive; both run in the background with the
     * identity captured when the dialog opened.
     */
    private void manageArchive(SaveCloudClient.Archive archive) {
        if (identity == null) { showCloud(); return; }
        ForumIdentity current = identity;
        String[] options = { t("Завантажити ZIP", "Download ZIP"), t("Видалити копію", "Delete backup") };
        int answer = JOptionPane.showOptionDialog(frame, archive.created().toString(), cloudTab(),
            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (answer == 0) {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File("Terraria-" + archive.id() + ".zip"));
            if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
            Path destination = chooser.getSelectedFile().toPath().toAbsolutePath();
            runAsync(() -> { new SaveCloudClient(SaveCloudClient.Game.TERRARIA, current)
                .download(archive, destination); return destination; },
                result -> message = t("ZIP перевірено й збережено. ", "ZIP verified and saved. ")
                    + result.getFileName());
        } else if (answer == 1 && JOptionPane.showConfirmDialog(frame,
            t("Видалити цю резервну копію з хмари IC5?", "Delete this backup from IC5 cloud?"),
            cloudTab(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // A delete refetches the listing in the same task, so the page shows the archive gone
            // without a separate refresh.
            runAsync(() -> { SaveCloudClient client = new SaveCloudClient(
                SaveCloudClient.Game.TERRARIA, current); client.delete(archive); return client.list(); },
                result -> { if (identity == current) cloudListing = result; });
        }
    }

    /**
     * SwingWorker.get wraps task failures in an ExecutionException, so the short code thrown by
     * the task is the cause's message; no cause or an unknown code gives the generic text.
     */
    private String actionError(Exception exception) {
        String reason = exception.getCause() == null ? "" : Objects.toString(exception.getCause().getMessage(), "");
        return switch (reason) {
            case "backup_inside_saves" -> t("Вибери місце поза папкою сейвів.",
                "Choose a location outside the saves folder.");
            case "save_changed" -> t("Сейв змінився під час копіювання. Закрий гру й повтори.",
                "A save changed while copying. Close the game and retry.");
            case "session_required" -> t("Увійди в IC5 повторно.", "Sign in to IC5 again.");
            case "storage_unavailable", "storage_full" -> t("Хмара тимчасово недоступна.",
                "Cloud storage is temporarily unavailable.");
            case "quota_exceeded" -> t("Ліміт хмари вичерпано. Видали зайві копії.",
                "Cloud quota reached. Delete old backups.");
            case "archive_too_large" -> t("Максимальний розмір ZIP у хмарі — 128 МіБ.",
                "Cloud ZIP size limit is 128 MiB.");
            default -> t("Операцію не завершено. Перевір шлях або доступ.",
                "Operation failed. Check the path or permissions.");
        };
    }

    /**
     * Only one task runs at a time: a call made while working is dropped without notice. The
     * status line shows a waiting text until the task ends.
     */
    private <T> void runAsync(Callable<T> task, Consumer<T> done) {
        if (working) return;
        working = true; message = t("Зачекай…", "Working…"); render();
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return task.call(); }
            @Override protected void done() {
                // working is cleared before the displayability check, so the flag never stays set
                // after the window closes.
                working = false;
                if (!frame.isDisplayable()) return;
                // The message is cleared before the consumer runs, so the consumer can set its own
                // status and an empty status falls back to the default note.
                message = "";
                try { done.accept(get()); } catch (Exception exception) { message = actionError(exception); }
                render();
            }
        }.execute();
    }

    /**
     * Modal dialog centred on the launcher window.
     */
    private void notifyUser(String text) { JOptionPane.showMessageDialog(frame, text); }

    /**
     * Changing page always resets the filter, paging and status line.
     */
    private void go(Page next) { page = next; filter = ""; offset = 0; message = ""; render(); }

    /**
     * Rebuilds the whole UI: child components and both paint lists are cleared, then the header,
     * sidebar and current page add them again; revalidate and repaint show the new set.
     */
    private void render() {
        canvas.removeAll(); canvas.shapes.clear(); canvas.images.clear();
        header(); sidebar();
        switch (page) {
            case HOME -> overview();
            case SERVERS -> serverPage();
            case MODS -> modsPage();
            case WORLDS -> worldsPage();
            case STORE -> storePage();
            case NEWS -> newsPage();
        }
        canvas.revalidate(); canvas.repaint();
    }

    /**
     * The title comes from the project when configured. Tab widths 60+66+129+132+94+63 = 544 start
     * at x 327 and end at 871, before the language button at 919.
     */
    private void header() {
        box(0, 0, WIDTH, 59, 0, PANEL, EDGE);
        picture("tree", 18, 13, 30, 32);
        label(project.configured() ? project.title() : "STARFALL · TERRARIA · tMODLOADER",
            61, 10, 264, 24, 12, TEXT, true);
        label("STEAM · TERRARIA / tMODLOADER", 61, 31, 265, 16, 10, MUTED, false);
        String[] labels = {
            t("Огляд", "Overview"), t("Сервери", "Servers"), t("Моди tModLoader", "tModLoader mods"),
            t("Світи й персонажі", "Worlds & characters"), t("Магазин IC5", "IC5 store"), t("Новини", "News")
        };
        int[] widths = {60, 66, 129, 132, 94, 63};
        int x = 327;
        for (Page item : Page.values()) {
            int width = widths[item.ordinal()];
            JButton button = button(labels[item.ordinal()], x, 8, width, 44, Tone.NORMAL, () -> go(item));
            button.setContentAreaFilled(false); button.setBorderPainted(false);
            // The active tab gets mint text and a 3-pixel underline inset 4 pixels on each side.
            if (page == item) { button.setForeground(MINT); box(x + 4, 55, width - 8, 3, 2, MINT, MINT); }
            x += width;
        }
        // Built with an empty action; the real listener opens the language menu anchored to this
        // button.
        JButton language = button(DesktopGameLanguage.code(this.language), 919, 13, 41, 32, Tone.NORMAL, () -> {});
        language.addActionListener(event -> this.language.showMenu(language, result -> {
            // A new language is saved and applied to Swing, and the filter is reset because chip
            // values are translated strings that would no longer match.
            this.language = result; DesktopGameLanguage.save(settings, result); result.applyToSwing(); filter = ""; offset = 0; render();
        }, true));
        button(identity == null ? t("Гість · Увійти IC5", "Guest · Sign in to IC5") : identity.name() + " · IC5", 967, 13, 164, 32,
            Tone.NORMAL, this::signIn);
    }

    /**
     * Draws two panels: the character panel, and the launch panel with edition, build, server,
     * status, play and shortcut buttons.
     */
    private void sidebar() {
        box(SIDE, 79, ASIDE, 169, 12, PANEL, EDGE); picture("vine", SIDE + 286, 72, 67, 62);
        label(t("ПЕРСОНАЖ ТА СВІТ", "CHARACTER AND WORLD"), SIDE + 17, 93, 275, 24, 13, MUTED, true);
        label(identity == null ? t("Гість · Профіль IC5", "Guest · IC5 profile") : identity.name() + " · IC5",
            SIDE + 17, 122, 300, 24, 15, TEXT, true);
        // Fixed decorative hearts and stars; they do not come from any save data.
        label("♥♥♥♥♥♥♥♥", SIDE + 17, 146, 149, 26, 20, new Color(241, 96, 100), true);
        label("★★★★★★★", SIDE + 166, 145, 151, 26, 18, new Color(99, 173, 241), true);
        label(selectedSave.isEmpty() ? t("Вибери персонажа у вкладці «Світи»", "Choose a character on the Worlds tab")
            : selectedSave, SIDE + 17, 171, 310, 21, 12, MUTED, false);
        button(t("Зовнішність", "Appearance"), SIDE + 17, 203, 151, 29, Tone.NORMAL, () -> {
            if (JOptionPane.showConfirmDialog(frame, t("Зовнішність персонажа можна змінити у грі. Відкрити Terraria?",
                "Character appearance can be changed in game. Open Terraria?"),
                t("Зовнішність", "Appearance"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) open(edition.launch());
        });
        button(t("Сейви IC5", "IC5 saves"), SIDE + 177, 203, 153, 29, Tone.NORMAL, this::showCloud);
        box(SIDE, 265, ASIDE, 301, 12, PANEL, EDGE); picture("vine", SIDE + 286, 258, 67, 62);
        label(t("ЗАПУСК ТА ЗБІРКА", "LAUNCH AND BUILD"), SIDE + 17, 278, 250, 25, 13, MUTED, true);
        label(t("Версія:", "Version:"), SIDE + 25, 313, 48, 30, 12, MUTED, false);
        JComboBox<String> version = new JComboBox<>(new String[] { "tModLoader", "Terraria Vanilla" });
        // The index is set before the listener is attached, so building the combo box does not
        // call chooseEdition.
        version.setSelectedIndex(edition.ordinal()); version.setForeground(TEXT); version.setBackground(PANEL);
        version.setBounds(SIDE + 73, 313, 257, 30);
        version.addActionListener(event -> chooseEdition(Edition.values()[version.getSelectedIndex()]));
        canvas.add(version);
        label(t("Збірка:", "Build:"), SIDE + 25, 351, 48, 29, 12, MUTED, false);
        button(edition == Edition.VANILLA ? "Vanilla" : t("Моди tModLoader", "tModLoader mods"), SIDE + 73, 351, 257, 29,
            Tone.NORMAL, () -> go(Page.MODS));
        label(t("Сервер:", "Server:"), SIDE + 17, 389, 54, 29, 12, MUTED, false);
        button(selected == null ? t("Обрати сервер", "Choose server") : selected.address(), SIDE + 73, 389, 257, 29,
            Tone.NORMAL, () -> go(Page.SERVERS));
        // Without mod results the note says Steam is needed; with results it counts found mods,
        // for example two of three found gives "2/3".
        String note = installedMods.isEmpty() ? t("Для запуску потрібен Steam", "Steam is required to launch")
            : t("Модів знайдено ", "Mods found ") + installedMods.values().stream().filter(Boolean::booleanValue).count()
                + "/" + installedMods.size();
        label("●  " + (message.isEmpty() ? note : message), SIDE + 17, 425, 315, 26, 12, MINT, false);
        // The play button turns gold on the store, news and worlds pages and uses the play
        // gradient elsewhere.
        button(t("▶  ГРАТИ В TERRARIA", "▶  PLAY TERRARIA"), SIDE + 17, 459, 313, 51,
            page == Page.STORE || page == Page.NEWS || page == Page.WORLDS ? Tone.GOLD : Tone.PLAY, this::launch);
        button(t("Папка гри", "Game folder"), SIDE + 17, 524, 88, 28, Tone.NORMAL, this::openGameFolder);
        button(t("Перевірити моди", "Check mods"), SIDE + 113, 524, 126, 28, Tone.NORMAL, this::verifyMods);
        button(t("Магазин IC5", "IC5 store"), SIDE + 245, 524, 85, 28, Tone.GOLD, () -> go(Page.STORE));
    }

    /**
     * Hero panel: two images and two gradient fades are painted inside a clip matching the panel's
     * rounded outline, then labels and edition buttons sit on top.
     */
    private void overview() {
        box(LEFT, 79, MAIN, 349, 12, PANEL, EDGE);
        canvas.shapes.add(g -> {
            Graphics2D clipped = (Graphics2D) g.create();
            clipped.clip(new RoundRectangle2D.Float(LEFT + 1, 80, MAIN - 2, 347, 12, 12));
            clipped.drawImage(art.get("cave"), LEFT + 1, 80, MAIN - 2, 209, null);
            clipped.drawImage(art.get("cave-lower"), LEFT + 449, 287, 297, 139, null);
            // A horizontal fade from the panel colour to transparent over x 468 to 532 blends the
            // left edge of the lower image into the panel.
            clipped.setPaint(new GradientPaint(468, 320, PANEL, 532, 320, new Color(24, 33, 44, 0)));
            clipped.fillRect(468, 286, 70, 141);
            // A vertical overlay from y 235 to 427 darkens the lower part of the panel so the
            // title text stays readable.
            clipped.setPaint(new LinearGradientPaint(0, 235, 0, 427,
                new float[] { 0, .28f, .4f, 1 }, new Color[] {
                    new Color(15, 22, 31, 0), new Color(15, 22, 31, 115),
                    new Color(15, 22, 31, 88), new Color(15, 22, 31, 35) }));
            clipped.fillRect(LEFT + 1, 235, MAIN - 2, 192); clipped.dispose();
        });
        label("TERRARIA · tMODLOADER UA", LEFT + 20, 282, 540, 47, 30, GOLD, true);
        label(t("Клієнт спільноти · tModLoader та власні збірки", "Community launcher · tModLoader and custom builds"),
            LEFT + 20, 324, 540, 23, 14, TEXT, false);
        button("tModLoader", LEFT + 20, 356, 118, 27, Tone.NORMAL, () -> chooseEdition(Edition.MODDED));
        button("Vanilla", LEFT + 147, 356, 98, 27, Tone.GOLD, () -> chooseEdition(Edition.VANILLA));
        label(t("Кооператив · Steam Workshop · Українська локалізація", "Co-op · Steam Workshop · Ukrainian localization"),
            LEFT + 20, 386, 517, 25, 12, MUTED, false);
        box(LEFT, 444, 365, 122, 12, PANEL, EDGE); box(LEFT + 381, 444, 366, 122, 12, PANEL, EDGE);
        // May be null or a demo server; the card text and the copy button both handle those cases.
        Server server = visibleServer();
        label(t("ІГРОВИЙ СЕРВЕР", "GAME SERVER"), LEFT + 17, 458, 310, 20, 13, MUTED, true);
        label(server == null ? t("Обери сервер", "Choose a server") : server.name().replace("STARFALL · ", ""),
            LEFT + 17, 477, 330, 23, 14, TEXT, true);
        label(server == null ? t("Додай адресу host:port", "Add a host:port address") : serverDetail(server),
            LEFT + 17, 502, 330, 19, 12, MUTED, false);
        button(server == null || server.sample() ? t("Сервери", "Servers") : t("Копіювати IP", "Copy IP"),
            LEFT + 244, 527, 102, 24, Tone.GOLD, () -> copy(server));
        label(t("ПОДІЯ СВІТУ", "WORLD EVENT"), LEFT + 397, 458, 315, 20, 13, MUTED, true);
        // The world event card shows the first news entry, or a placeholder when there are none.
        List<DesktopProject.Entry> news = project.entries(false);
        label(news.isEmpty() ? t("Навала Марсіан · приклад оголошення", "Martian Madness · sample announcement")
            : news.get(0).name(), LEFT + 397, 479, 329, 23, 14, TEXT, true);
        button(t("Новини спільноти", "Community news"), LEFT + 397, 527, 151, 24, Tone.GOLD, () -> go(Page.NEWS));
    }

    /**
     * With an action, the title and detail are narrowed to leave room for the button at the right;
     * without one they span the panel.
     */
    private void heading(String title, String detail, String action, Runnable run) {
        box(LEFT, 79, MAIN, 81, 12, PANEL, EDGE);
        label(title, LEFT + 19, 91, action == null ? MAIN - 47 : 523, 33, 21, GOLD, true);
        label(detail, LEFT + 19, 124, action == null ? MAIN - 47 : 540, 21, 13, MUTED, false);
        if (action != null) button(action, LEFT + 580, 104, 147, 30, Tone.NORMAL, run);
    }
    /**
     * The first chip means "all" and sets filter to "". Every other chip filters by its own text,
     * so card categories must use exactly the same strings. Each chip is as wide as its bold
     * 11-point text plus 25 pixels.
     */
    private void chips(String... labels) {
        int x = LEFT + 20;
        for (int i = 0; i < labels.length; i++) {
            String item = labels[i]; String value = i == 0 ? "" : item;
            int width = canvas.getFontMetrics(new Font("Dialog", Font.BOLD, 11)).stringWidth(item) + 25;
            JButton button = button(item, x, 175, width, 29,
                filter.equals(value) ? (page == Page.STORE ? Tone.GOLD : Tone.GREEN) : Tone.NORMAL,
                () -> { if (page == Page.WORLDS && value.equals(cloudTab())) showCloud();
                    else { filter = value; offset = 0; render(); } });
            button.putClientProperty("pill", true); x += width + 8;
        }
    }

    /**
     * Demo servers show only their address. Real ones show address, edition label and ping state,
     * for example an address followed by the label and " · 42 ms", or a port-unavailable note for
     * -1, or nothing when unchecked.
     */
    private String serverDetail(Server server) {
        if (server.sample()) return t("Приклад · ", "Sample · ") + server.address();
        Integer latency = pings.get(server.address());
        String state = latency == null ? "" : latency < 0 ? t(" · Порт недоступний", " · Port unavailable") : " · " + latency + " ms";
        return server.address() + " · " + server.edition().label + state;
    }

    private void serverPage() {
        // Demo servers are listed only while the project is unconfigured and no real server
        // exists.
        List<Server> visible = servers.isEmpty() && !project.configured() ? samples : servers;
        heading(t("Сервери та світи · Terraria (tModLoader)", "Servers and worlds · Terraria (tModLoader)"),
            t("Обери кооперативний або модовий світ спільноти PLAY-GAME.org", "Choose a co-op or modded PLAY-GAME.org world"),
            t("＋ Додати IP", "＋ Add IP"), () -> addServer(null));
        chips(t("Усі сервери", "All servers") + " (" + visible.size() + ")", "tModLoader", "Vanilla");
        promotions.attach(button(t("Реклама", "Sponsored"), LEFT + 566, 175, 160, 29, Tone.GOLD, () -> {}));
        // "" shows everything, "Vanilla" keeps vanilla servers, and any other chip keeps
        // non-vanilla ones because the two booleans must match.
        list(visible.stream().filter(server -> filter.isEmpty()
            || filter.equals("Vanilla") == (server.edition() == Edition.VANILLA))
            .map(server -> new Card("⚔  " + server.name(), serverDetail(server), null,
                server.edition().label, server.equals(selected) ? t("✓ Обрано", "✓ Selected")
                    : server.sample() ? t("Додати", "Add") : t("Обрати", "Select"), () -> select(server))).toList(),
            219, t("Серверів у цій категорії ще немає.", "This category has no servers yet."));
        label(t("Адреса обраного сервера доступна для підключення через IP у грі.",
            "Use Join via IP in the game for the selected server."), LEFT + 19, 529, 497, 29, 12, MUTED, false);
        button(t("Оновити пінг ⟳", "Refresh ping ⟳"), LEFT + 580, 530, 146, 28, Tone.NORMAL, this::checkServers);
    }

    private void modsPage() {
        heading(t("Моди та збірки · tModLoader", "Mods and builds · tModLoader"),
            t("Steam Workshop і перевірка локальних файлів модів", "Steam Workshop and local mod file checks"),
            t("✓ Перевірити", "✓ Check"), this::verifyMods);
        String content = t("Глобальні моди", "Content mods"), qol = t("Інтерфейс / QoL", "Interface / QoL"),
            ukrainian = t("Українізатор", "Ukrainian translation");
        List<Card> cards = new ArrayList<>();
        // A card per Workshop id of the selected modded server: null means not checked yet, true
        // or false comes from verifyMods.
        if (selected != null && selected.edition() == Edition.MODDED) for (String id : selected.mods()) {
            Boolean found = installedMods.get(id);
            cards.add(new Card("Workshop · " + id, found == null ? t("Очікує перевірки", "Pending check")
                : found ? t("Файл .tmod знайдено", ".tmod file found") : t("Файл .tmod відсутній", ".tmod file missing"),
                "calamity", content, "Workshop ↗", () -> open(URI.create("https://steamcommunity.com/sharedfiles/filedetails/?id=" + id))));
        } else if (!project.configured() && servers.isEmpty() && edition == Edition.MODDED) {
            cards.add(new Card("Calamity Mod + Calamity Music", t("Нові біоми, боси, класи та саундтрек",
                "New biomes, bosses, classes and soundtrack"), "calamity", content, "Workshop ↗", () -> searchWorkshop("Calamity Mod")));
            cards.add(new Card("Magic Storage + Boss Checklist + Recipe Browser", t("Сховище ресурсів, трекер босів та рецептів",
                "Storage, boss tracker and recipes"), "qol", qol, "Workshop ↗", () -> searchWorkshop("Magic Storage")));
            cards.add(new Card(t("Terraria і Calamity · українська локалізація", "Terraria and Calamity · Ukrainian localization"),
                t("Збірки перекладів спільноти", "Community translations"), "ukrainian", ukrainian, "Workshop ↗", () -> searchWorkshop("Ukrainian")));
        }
        // The count in the first chip is taken before filtering.
        chips(t("Усі моди", "All mods") + " (" + cards.size() + ")", content, qol, ukrainian);
        list(cards.stream().filter(card -> filter.isEmpty() || filter.equals(card.category())).toList(), 219,
            t("Для цієї збірки ще не задано модів у конструкторі.", "No mods are configured for this build."));
        label(t("Керування підписками й оновленнями доступне у Steam Workshop.", "Manage subscriptions and updates in Steam Workshop."),
            LEFT, 529, 513, 28, 12, MUTED, false);
        button(t("Відкрити Workshop", "Open Workshop"), LEFT + 571, 529, 155, 28, Tone.NORMAL, () -> open(WORKSHOP));
    }

    /**
     * The query is URL-encoded so spaces and symbols survive in the search parameter.
     */
    private void searchWorkshop(String query) {
        open(URI.create("https://steamcommunity.com/workshop/browse/?appid=1281930&searchtext="
            + URLEncoder.encode(query, StandardCharsets.UTF_8)));
    }

    /**
     * The cloud chip switches the whole body to cloudPage; otherwise local saves are listed with
     * the parent folder name as detail.
     */
    private void worldsPage() {
        heading(t("☁ Світи та персонажі · Хмара IC5", "☁ Worlds and characters · IC5 cloud"),
            t("Резервні копії .plr та .wld локально й у хмарі Play-Game.org", "Back up .plr and .wld files locally and to Play-Game.org cloud"),
            t("＋ Новий бекап", "＋ New backup"), this::backupOptions);
        if (filter.equals(cloudTab())) { cloudPage(); return; }
        String characters = t("Персонажі (.plr)", "Characters (.plr)"), worlds = t("Світи (.wld)", "Worlds (.wld)");
        List<Card> local = new ArrayList<>();
        for (Path save : saves()) {
            // Any name ending in .wld counts as a world and everything else as a character; the
            // same rule picks the picture.
            String name = save.getFileName().toString(), kind = name.endsWith(".wld") ? worlds : characters;
            local.add(new Card(name, save.getParent().getFileName().toString(), name.endsWith(".wld") ? "world" : "player",
                kind, selectedSave.equals(name) ? t("✓ Обрано", "✓ Selected") : t("Обрати", "Select"),
                () -> { selectedSave = name; render(); }));
        }
        // Demo save cards, whose action asks for a save folder, appear only when none is known and
        // the project is unconfigured.
        if (saveFolder == null && !project.configured()) for (String name : List.of("Solaris_UA.plr", "Hallow_World_UA.wld", "Aetheria_Builder.plr")) {
            String kind = name.endsWith(".wld") ? worlds : characters;
            local.add(new Card(name, t("Приклад · вибери папку зі своїми сейвами", "Sample · choose your own save folder"),
                name.endsWith(".wld") ? "world" : name.startsWith("Aetheria") ? "builder" : "player", kind,
                t("Папка сейвів", "Save folder"), this::chooseSaves));
        }
        chips(t("Усі слоти", "All slots") + " (" + local.size() + ")", characters, worlds, cloudTab());
        list(local.stream().filter(card -> filter.isEmpty() || filter.equals(card.category())).toList(), 219,
            t("У цій категорії ще немає сейвів.", "There are no saves in this category yet."));
        label(t("Резервні копії зберігаються у вибраному ZIP на цьому ПК.", "Backups are saved to the selected ZIP on this computer."),
            LEFT, 530, 520, 28, 12, MUTED, false);
        button(t("Вибрати папку сейвів", "Select save folder"), LEFT + 555, 530, 171, 28, Tone.NORMAL, this::chooseSaves);
    }

    /**
     * Archive sizes are shown in MiB using 1,048,576 bytes, for example 3,670,016 bytes gives 3.5
     * MiB, with the decimal separator of the UI locale.
     */
    private void cloudPage() {
        chips(t("Усі слоти", "All slots"), t("Персонажі (.plr)", "Characters (.plr)"), t("Світи (.wld)", "Worlds (.wld)"), cloudTab());
        List<Card> cards = new ArrayList<>();
        if (cloudListing != null) {
            DateTimeFormatter time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withLocale(language.locale()).withZone(ZoneId.systemDefault());
            for (SaveCloudClient.Archive archive : cloudListing.archives()) cards.add(new Card(
                t("Копія Terraria", "Terraria backup") + " · " + time.format(archive.created()),
                String.format(language.locale(), "%.1f MiB", archive.size() / 1_048_576.0),
                "world", "", t("Керувати", "Manage"), () -> manageArchive(archive)));
        }
        // The empty text depends on whether the user is signed in, since a missing listing also
        // means not signed in.
        list(cards, 219, identity == null
            ? t("Увійди через Play-Game.org, щоб відкрити хмарні сейви.",
                "Sign in through Play-Game.org to open cloud saves.")
            : t("У хмарі поки немає завантажених копій.", "No backups have been uploaded yet."));
        // Shows used and quota in MiB, for example 52,428,800 of 524,288,000 bytes gives 50.0 /
        // 500 MiB.
        label(cloudListing == null ? "" : String.format(language.locale(), "%.1f / %.0f MiB",
            cloudListing.used() / 1_048_576.0, cloudListing.quota() / 1_048_576.0), LEFT, 530, 230, 28, 12, MUTED, false);
        button(t("Оновити", "Refresh"), LEFT + 377, 530, 110, 28, Tone.NORMAL, this::showCloud);
        button(autoBackupEnabled() ? t("Автобекап: увімкнено", "Auto-backup: on") : t("Автобекап: вимкнено", "Auto-backup: off"),
            LEFT + 495, 530, 231, 28, autoBackupEnabled() ? Tone.GREEN : Tone.NORMAL, this::toggleAutoBackup);
    }

    /**
     * Shows up to three cards from offset, 98 pixels apart, with the pager below. An empty list
     * shows one box with the empty message instead.
     */
    private void list(List<Card> cards, int top, String empty) {
        if (cards.isEmpty()) { box(LEFT + 20, top, MAIN - 41, 91, 11, PANEL, EDGE);
            label(empty, LEFT + 38, top + 22, MAIN - 77, 35, 14, MUTED, false); return; }
        // Clamps offset to the start of the last page: with 5 cards and offset 6, ((5 - 1) / 3) *
        // 3 = 3, so cards 4 and 5 show.
        int first = Math.min(offset, ((cards.size() - 1) / 3) * 3);
        for (int row = first; row < Math.min(first + 3, cards.size()); row++) {
            Card card = cards.get(row); int y = top + (row - first) * 98;
            // A row is highlighted when its action starts with ✓, and the first row is also
            // highlighted while nothing is configured, listed or chosen, to point new users at it.
            boolean active = card.action().startsWith("✓") || (row == 0 && servers.isEmpty() && !project.configured() && saveFolder == null);
            box(LEFT + 20, y, MAIN - 41, 88, 11, active ? new Color(23, 57, 59) : PANEL, active ? MINT : EDGE);
            if (card.image() != null) picture(card.image(), LEFT + 36, y + 14, 57, 58);
            int text = card.image() == null ? LEFT + 36 : LEFT + 105;
            label(card.title(), text, y + 16, LEFT + 548 - text, 27, 15, TEXT, true);
            label(card.detail(), text, y + 45, LEFT + 559 - text, 22, 12, MUTED, false);
            button(card.action(), LEFT + 571, y + 29, 136, 29, active ? Tone.GREEN : Tone.GOLD, card.run());
        }
        // The pager goes 291 pixels below the list top, under the third 98-pixel row.
        pager(cards.size(), first, top + 291);
    }

    /**
     * Hidden for three or fewer cards; otherwise the arrows move offset by 3 and the label shows a
     * range such as 4–5 / 5.
     */
    private void pager(int total, int first, int y) {
        if (total <= 3) return;
        if (first > 0) button("‹", LEFT + 20, y, 28, 22, Tone.NORMAL, () -> { offset = first - 3; render(); });
        label((first + 1) + "–" + Math.min(first + 3, total) + " / " + total, LEFT + 56, y, 89, 22, 11, MUTED, false);
        if (first + 3 < total) button("›", LEFT + 148, y, 28, 22, Tone.NORMAL, () -> { offset = first + 3; render(); });
    }

    /**
     * Project store entries map their category code to a chip label, and the label picks the
     * picture; an unknown code gets an empty category that only "all" shows.
     */
    private void storePage() {
        heading(t("Магазин спільноти IC5 · Terraria", "Community store IC5 · Terraria"),
            t("Спорядження, VIP-привілеї та декоративні набори PLAY-GAME.org",
                "Equipment, VIP privileges and decoration packs"), t("Відкрити IC5 ↗", "Open IC5 ↗"), () -> open(store));
        String vip = t("VIP та привілеї", "VIP & privileges"), cosmetics = t("Косметика та скіни", "Cosmetics & skins"),
            sets = t("Набори та блоки", "Packs & blocks"), services = t("Послуги", "Services");
        chips(t("Усі товари", "All products"), vip, cosmetics, sets, services);
        List<Card> cards = new ArrayList<>();
        for (var entry : project.entries(true)) {
            String category = switch (entry.category()) { case "VIP" -> vip; case "SKINS" -> cosmetics;
                case "KITS" -> sets; case "SERVICES" -> services; default -> ""; };
            cards.add(new Card(entry.name(), entry.detail(), category.equals(vip) ? "badge"
                : category.equals(cosmetics) ? "hallow" : "chest", category, t("Придбати", "Buy"),
                () -> open(entry.url() == null ? store : entry.url())));
        }
        // Demo products appear only when the project has no store entries and is not configured.
        if (cards.isEmpty() && !project.configured()) {
            cards.add(new Card(t("Набір «Хранитель Освячених Земель»", "Hallow Guardian Pack"),
                t("Косметичний сет кришталевої броні та крила", "Crystal armour cosmetics and wings"),
                "hallow", cosmetics, t("Магазин IC5 ↗", "IC5 store ↗"), () -> open(store)));
            cards.add(new Card(t("VIP-статус дослідника (30 днів)", "Explorer VIP (30 days)"),
                t("Пріоритетний вхід та префікс у чаті", "Priority access and chat prefix"),
                "badge", vip, t("До магазину", "Open store"), () -> open(store)));
            cards.add(new Card(t("Скриня будівельника та фарб", "Builder and Paint Chest"),
                t("Декоративні блоки та рідкісні барвники", "Decorative blocks and rare dyes"),
                "chest", sets, t("До магазину", "Open store"), () -> open(store)));
        }
        showcase(cards.stream().filter(card -> filter.isEmpty() || filter.equals(card.category())).toList(), true);
    }

    /**
     * Built like storePage from news entries; an entry without a URL opens the forum.
     */
    private void newsPage() {
        heading(t("Новини та події · PLAY-GAME.org", "News and events · PLAY-GAME.org"),
            t("Анонси, оновлення збірок та івенти спільноти", "Announcements, modpack updates and community events"),
            t("Читати на форумі IC5", "Read on the IC5 forum"), () -> open(forum));
        String mods = t("Оновлення модів", "Mod updates"), events = t("Івенти серверів", "Server events"),
            contests = t("Конкурси", "Contests");
        chips(t("Усі публікації", "All posts"), mods, events, contests);
        List<Card> cards = new ArrayList<>();
        for (var entry : project.entries(false)) {
            String category = switch (entry.category()) { case "MODS" -> mods; case "EVENT" -> events;
                case "CONTEST" -> contests; default -> ""; };
            cards.add(new Card(entry.name(), entry.detail(), category.equals(mods) ? "update"
                : category.equals(contests) ? "contest" : "raid", category,
                t("Читати на форумі ↗", "Read on the forum ↗"), () -> open(entry.url() == null ? forum : entry.url())));
        }
        if (cards.isEmpty() && !project.configured()) {
            cards.add(new Card(t("Спільний рейд на Мунлорда та «Навала Марсіан»", "Moon Lord raid and Martian Madness"),
                t("Кооперативна подія Aetheria Co-op · приклад анонсу", "Aetheria co-op event · sample announcement"),
                "raid", events, t("Форум IC5 ↗", "IC5 forum ↗"), () -> open(forum)));
            cards.add(new Card(t("Оновлення збірки Calamity & QoL UA", "Calamity & QoL UA modpack update"),
                t("Оптимізація FPS та український переклад", "FPS optimizations and Ukrainian translation"),
                "update", mods, t("Детальніше ↗", "Details ↗"), () -> open(forum)));
            cards.add(new Card(t("Конкурс найкращої підземної бази", "Underground base contest"),
                t("Ділися знімками поселень на форумі", "Share your build screenshots on the forum"),
                "contest", contests, t("Детальніше ↗", "Details ↗"), () -> open(forum)));
        }
        showcase(cards.stream().filter(card -> filter.isEmpty() || filter.equals(card.category())).toList(), false);
    }

    /**
     * The card at offset is drawn large, and the next two, if present, as tiles side by side below
     * it; the store layout uses a shorter feature and smaller pictures than news.
     */
    private void showcase(List<Card> cards, boolean store) {
        if (cards.isEmpty()) {
            label(store ? t("У цій категорії ще немає товарів.", "This category has no products yet.")
                : t("У цій категорії ще немає новин.", "This category has no news yet."),
                LEFT + 20, 236, MAIN - 47, 40, 15, MUTED, false);
            return;
        }
        // Clamped like list, so the featured card is always the first card of a valid page.
        int first = Math.min(offset, ((cards.size() - 1) / 3) * 3);
        Card featured = cards.get(first); int height = store ? 137 : 190;
        box(LEFT, 218, MAIN, height, 12, new Color(36, 44, 44), store ? GOLD : MINT);
        int art = store ? 218 : 291;
        picture(featured.image(), LEFT + 17, 233, art, height - 31);
        int text = 52 + art;
        paragraph(featured.title(), text, store ? 244 : 242, MAIN - 3 - text, 60, store ? 18 : 21, TEXT, true);
        paragraph(featured.detail(), text, store ? 302 : 310, store ? 295 : 382, store ? 36 : 58, 13, MUTED, false);
        button(featured.action(), LEFT + 558, 218 + height - 40, 170, 28, Tone.GOLD, featured.run());
        for (int index = 1; index <= 2 && first + index < cards.size(); index++) {
            Card card = cards.get(first + index); int x = index == 1 ? LEFT : LEFT + 381, y = 234 + height;
            box(x, y, 366, store ? 132 : 137, 11, PANEL, EDGE);
            picture(card.image(), x + 14, y + 14, store ? 83 : 123, store ? 83 : 109);
            int cardText = x + (store ? 115 : 151);
            paragraph(card.title(), cardText, y + 15, x + 347 - cardText, 40, 14, TEXT, true);
            paragraph(card.detail(), cardText, y + 58, x + 347 - cardText, 35, 12, MUTED, false);
            button(card.action(), cardText, y + 100, 128, 25, store ? Tone.GOLD : Tone.NORMAL, card.run());
        }
        int pagerY = store ? 529 : 567;
        // With more than three cards the pager replaces the footnote; the store also gets a
        // browser button on the same line.
        if (cards.size() > 3) pager(cards.size(), first, pagerY);
        else label(store ? t("Оплата та видача покупок через магазин проєкту",
                "Payments and delivery through the project store")
            : t("Новини та обговорення на форумі Play-Game.org",
                "News and discussions on the Play-Game.org forum"),
            LEFT, pagerY, 485, 22, 11, MUTED, false);
        if (store) button(t("Відкрити магазин у браузері ↗", "Open store in browser ↗"), LEFT + 493, pagerY, 235, 25, Tone.NORMAL, () -> open(this.store));
    }

    /**
     * HTML rendering is disabled so project or user text is shown literally. Text that is too wide
     * is cut one code point at a time until it fits with an ellipsis, and the full text goes to
     * the tooltip.
     */
    private void label(String text, int x, int y, int width, int height, int size, Color color, boolean bold) {
        JLabel label = new JLabel(); label.putClientProperty("html.disable", true);
        label.setFont(new Font("Dialog", bold ? Font.BOLD : Font.PLAIN, size)); label.setForeground(color);
        FontMetrics metrics = label.getFontMetrics(label.getFont()); String shown = text;
        if (metrics.stringWidth(shown) > width) {
            while (!shown.isEmpty() && metrics.stringWidth(shown + "…") > width)
                shown = shown.substring(0, shown.offsetByCodePoints(shown.length(), -1));
            label.setText(shown + "…"); label.setToolTipText(text);
        } else label.setText(text); label.setBounds(x, y, width, height); canvas.add(label);
    }
    /**
     * A word-wrapped, read-only, transparent text area; overflow beyond its fixed height is
     * clipped, and the tooltip shows the full text.
     */
    private void paragraph(String text, int x, int y, int width, int height, int size, Color color, boolean bold) {
        JTextArea area = new JTextArea(text); area.setFont(new Font("Dialog", bold ? Font.BOLD : Font.PLAIN, size));
        area.setForeground(color); area.setOpaque(false); area.setEditable(false); area.setFocusable(false);
        area.setLineWrap(true); area.setWrapStyleWord(true); area.setBounds(x, y, width, height);
        area.setToolTipText(text); canvas.add(area);
    }
    /**
     * Creates a button that paints itself: rounded fill by tone, outline, focus ring and centred,
     * ellipsised text. Its action runs on click, and it is added to the canvas before being
     * returned.
     */
    private JButton button(String text, int x, int y, int width, int height, Tone tone, Runnable action) {
        JButton button = new JButton(text) { @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Buttons marked with the pill property get fully rounded ends, since an arc equal to
            // the height makes semicircles.
            int arc = Boolean.TRUE.equals(getClientProperty("pill")) ? getHeight() : 11;
            if (isContentAreaFilled()) {
                // Tall GOLD buttons get the bright gold-to-orange gradient like PLAY; short ones
                // get a flat dark gold fill.
                Color start = switch (tone) { case NORMAL -> new Color(35, 47, 59); case GOLD -> height > 40 ? GOLD : new Color(61, 49, 31);
                    case GREEN -> new Color(21, 108, 87); case PLAY -> new Color(31, 200, 150); };
                Color end = switch (tone) { case PLAY -> new Color(255, 171, 35); case GOLD -> height > 40 ? new Color(255, 171, 35) : start; default -> start; };
                // Hovering brightens only the gradient start.
                if (getModel().isRollover()) start = start.brighter();
                g.setPaint(new GradientPaint(0, 0, start, getWidth(), getHeight(), end));
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
                g.setColor(tone == Tone.NORMAL ? EDGE : tone == Tone.GREEN ? MINT.darker() : GOLD.darker());
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            }
            if (isFocusOwner()) { g.setColor(MINT); g.drawRoundRect(2, 2, getWidth() - 5, getHeight() - 5, 9, 9); }
            g.setFont(getFont()); g.setColor(getForeground()); FontMetrics metrics = g.getFontMetrics(); String visible = getText();
            // The ellipsis is counted only once text has been removed, so text that already fits
            // keeps its full width; 8 pixels are left as padding.
            while (!visible.isEmpty() && metrics.stringWidth(visible + (visible.equals(getText()) ? "" : "…")) > getWidth() - 8)
                visible = visible.substring(0, visible.offsetByCodePoints(visible.length(), -1));
            if (!visible.equals(getText())) visible += "…"; g.drawString(visible,
                (getWidth() - metrics.stringWidth(visible)) / 2, (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent()); g.dispose(); } };
        button.putClientProperty("html.disable", true); button.setBounds(x, y, width, height); button.setBorderPainted(false); button.setFocusPainted(false);
        button.setOpaque(false); button.setRolloverEnabled(true); button.setFont(new Font("Dialog", Font.BOLD, height > 48 ? 15 : 11));
        // Dark text on the bright tall gold and PLAY fills, gold text on short gold buttons, light
        // text otherwise.
        button.setForeground(tone == Tone.GOLD && height > 40 || tone == Tone.PLAY ? BACK : tone == Tone.GOLD ? GOLD : TEXT);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); button.setToolTipText(text); button.addActionListener(event -> action.run());
        canvas.add(button); return button;
    }
    /**
     * Queues a rounded rectangle that Canvas paints under all components; the outline is one pixel
     * smaller so it stays inside the fill.
     */
    private void box(int x, int y, int width, int height, int arc, Color fill, Color stroke) {
        canvas.shapes.add(g -> { g.setColor(fill); g.fillRoundRect(x, y, width, height, arc, arc); g.setColor(stroke); g.drawRoundRect(x, y, width - 1, height - 1, arc, arc); });
    }
    /**
     * Queues a named image; an unknown name queues a null image.
     */
    private void picture(String name, int x, int y, int width, int height) { canvas.images.add(new Art(art.get(name), new Rectangle(x, y, width, height))); }

    /**
     * Uses a null layout so each component keeps the bounds set by the builders. Paint order is
     * background, then every queued shape, then every queued image, and Swing paints child
     * components afterwards on top.
     */
    private final class Canvas extends JPanel {
        final List<Consumer<Graphics2D>> shapes = new ArrayList<>();
        final List<Art> images = new ArrayList<>();
        Canvas() { setPreferredSize(new Dimension(WIDTH, HEIGHT)); setLayout(null); setBackground(BACK); }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            shapes.forEach(shape -> shape.accept(g));
            // Each image is clipped to 10-pixel rounded corners with its own Graphics copy, so the
            // clip does not carry over to the next image.
            for (Art item : images) { Rectangle area = item.area(); Graphics2D clipped = (Graphics2D) g.create();
                clipped.clip(new RoundRectangle2D.Float(area.x, area.y, area.width, area.height, 10, 10));
                clipped.drawImage(item.image(), area.x, area.y, area.width, area.height, null); clipped.dispose(); }
            g.dispose();
        }
    }
}
