/*
 * Hands links and folders to the desktop's own programs: the browser, Steam (steam:// links) and
 * the file manager.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Opens links and folders outside the launcher. */
final class SystemOpen {
    private static final boolean LINUX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");

    private SystemOpen() {}

    /** Only web and Steam links are passed on, so a configured address cannot start another handler. */
    static void browse(URI uri) throws IOException {
        String scheme = Objects.toString(uri.getScheme(), "").toLowerCase(Locale.ROOT);
        if (!List.of("http", "https", "steam").contains(scheme)) throw new IllegalArgumentException("Unsupported link " + uri);
        if (LINUX) start(uri.toString());
        else Desktop.getDesktop().browse(uri);
    }

    static void folder(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) throw new IOException("Missing folder " + folder);
        if (LINUX) start(folder.toAbsolutePath().toString());
        else Desktop.getDesktop().open(folder.toFile());
    }

    /**
     * java.awt.Desktop cannot hand steam:// links to Steam on Linux, so xdg-open is asked directly;
     * a missing xdg-open fails here with an IOException.
     */
    private static void start(String target) throws IOException {
        new ProcessBuilder("xdg-open", target).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
