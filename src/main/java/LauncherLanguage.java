/*
 * The launcher's interface languages. UK and EN carry their texts in the code itself; the others
 * read theirs from a bundled table with one column per language, in declaration order. Each
 * language also names Swing's own dialog buttons, so option panes and file choosers follow it.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/** Interface language: table column, locale and the texts of Swing's own buttons. */
enum LauncherLanguage {
    UK("Українська", "Гаразд", "Скасувати", "Так", "Ні", "Відкрити", "Зберегти"),
    EN("English", "OK", "Cancel", "Yes", "No", "Open", "Save"),
    PL("Polski", "OK", "Anuluj", "Tak", "Nie", "Otwórz", "Zapisz"),
    DE("Deutsch", "OK", "Abbrechen", "Ja", "Nein", "Öffnen", "Speichern"),
    FR("Français", "OK", "Annuler", "Oui", "Non", "Ouvrir", "Enregistrer"),
    ES("Español", "Aceptar", "Cancelar", "Sí", "No", "Abrir", "Guardar"),
    PT("Português", "OK", "Cancelar", "Sim", "Não", "Abrir", "Salvar"),
    IT("Italiano", "OK", "Annulla", "Sì", "No", "Apri", "Salva"),
    CS("Čeština", "OK", "Zrušit", "Ano", "Ne", "Otevřít", "Uložit");

    /**
     * UIManager keys in the order of the constructor's button texts; the file chooser's cancel
     * button reuses the option pane's cancel text.
     */
    private static final String[] SWING_KEYS = { "OptionPane.okButtonText", "OptionPane.cancelButtonText",
        "OptionPane.yesButtonText", "OptionPane.noButtonText", "FileChooser.openButtonText", "FileChooser.saveButtonText" };
    /** The language's own name, as the menu lists it. */
    final String title;
    private final String[] swing;

    LauncherLanguage(String title, String... swing) { this.title = title; this.swing = swing; }

    /**
     * Reads a UTF-8 table whose first line is a header; every other line with exactly columns
     * tab-separated cells becomes a row keyed by its English cell.
     */
    static Map<String, String[]> load(String resource, int columns) {
        Map<String, String[]> rows = new HashMap<>();
        try (InputStream input = LauncherLanguage.class.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("Missing language table " + resource);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            reader.readLine();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] row = line.split("\t", -1);
                if (row.length == columns) rows.put(row[EN.ordinal()], row);
            }
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
        return Map.copyOf(rows);
    }

    String text(String ukrainian, String english) { return this == UK ? ukrainian : english; }

    String translation(String[] row) { return row[ordinal()]; }

    Locale locale() { return Locale.forLanguageTag(name().toLowerCase(Locale.ROOT)); }

    /** Swing reads these defaults whenever it builds a dialog, so later dialogs follow at once. */
    void applyToSwing() {
        JComponent.setDefaultLocale(locale());
        for (int i = 0; i < SWING_KEYS.length; i++) UIManager.put(SWING_KEYS[i], swing[i]);
        UIManager.put("FileChooser.cancelButtonText", swing[1]);
    }

    /**
     * Lists every language under the anchor, the current one checked; dark gives the menu the
     * launcher's dark palette instead of the look and feel's own.
     */
    void showMenu(JButton anchor, Consumer<LauncherLanguage> chosen, boolean dark) {
        JPopupMenu menu = new JPopupMenu();
        for (LauncherLanguage language : values()) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(language.title, language == this);
            if (dark) { item.setBackground(new Color(24, 33, 44)); item.setForeground(new Color(235, 239, 239)); }
            item.addActionListener(event -> chosen.accept(language));
            menu.add(item);
        }
        menu.show(anchor, 0, anchor.getHeight());
    }
}
