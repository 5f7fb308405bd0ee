/*
 * The project's configuration: one JSON resource, /desktop-project.json, on the launcher's
 * classpath. It names the title, the forum and store addresses, the servers, and the store
 * (products) and news entries. Without it the project is unconfigured: the lists are empty, the
 * callers' defaults are returned, and the launcher shows its demo content instead.
 */
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

/** Reads the bundled project configuration once, when the launcher is built. */
final class DesktopProject {
    static final String RESOURCE = "/desktop-project.json";

    /**
     * address is host:port; category VANILLA picks the vanilla edition; mods lists Workshop ids,
     * comma-separated. An absent address reads as blank, which the launcher drops as invalid.
     */
    record Server(String name, String address, String category, String mods) {
        Server { name = Objects.requireNonNullElse(name, ""); address = Objects.requireNonNullElse(address, "");
            category = Objects.requireNonNullElse(category, ""); mods = Objects.requireNonNullElse(mods, ""); }
    }
    /** A store or news entry; url may be null, and the caller then opens the store or the forum. */
    record Entry(String name, String detail, String category, URI url) {
        Entry { name = Objects.requireNonNullElse(name, ""); detail = Objects.requireNonNullElse(detail, ""); category = Objects.requireNonNullElse(category, ""); }
    }
    /** The file's shape; Gson leaves absent fields null. */
    private record Config(String title, URI forum, URI store, List<Server> servers, List<Entry> products, List<Entry> news) {}

    private final Config config;

    DesktopProject(Class<?> owner) {
        try (InputStream input = owner.getResourceAsStream(RESOURCE)) {
            config = input == null ? null
                : new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), Config.class);
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    /** Every launcher keeps its settings in its own node under the owner's package. */
    Preferences preferences(Class<?> owner, String name) { return Preferences.userNodeForPackage(owner).node(name); }

    boolean configured() { return config != null; }

    String title() { return configured() ? Objects.requireNonNullElse(config.title(), "") : ""; }

    URI forum(URI fallback) { return configured() && config.forum() != null ? config.forum() : fallback; }

    URI store(URI fallback) { return configured() && config.store() != null ? config.store() : fallback; }

    List<Server> servers() { return configured() ? list(config.servers()) : List.of(); }

    /** store true gives the products, false the news. */
    List<Entry> entries(boolean store) {
        return configured() ? list(store ? config.products() : config.news()) : List.of();
    }

    private static <T> List<T> list(List<T> items) { return items == null ? List.of() : List.copyOf(items); }
}
