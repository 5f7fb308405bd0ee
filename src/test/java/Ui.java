import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the launcher's real window: finds components by their text and clicks them on the event thread. */
final class Ui {
    /** Where stubs/xdg-open, first on the tests' PATH, writes what it was asked to open. */
    static final Path OPENED = Path.of(System.getenv("XDG_OPEN_LOG"));

    private Ui() {}

    /** The node the launcher keeps its settings in; cleared before every start. */
    static Preferences settings() { return Preferences.userRoot().node("<unnamed>/terraria"); }

    /** Starts the launcher through main, as a user does, and waits for its window. */
    static void start() throws Exception {
        Files.deleteIfExists(OPENED);
        TerrariaLauncher.main(new String[0]);
        until(() -> texts().contains("STARFALL"));
    }

    /** Starts a second copy of the launcher whose classpath also holds the folder with the project file. */
    static void startConfigured(Path folder) throws Exception {
        Files.deleteIfExists(OPENED);
        URL[] path = { folder.toUri().toURL(), location(TerrariaLauncher.class), location(com.google.gson.Gson.class) };
        Class<?> launcher = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()).loadClass("TerrariaLauncher");
        try { launcher.getMethod("main", String[].class).invoke(null, (Object) new String[0]); }
        catch (InvocationTargetException exception) { throw (Exception) exception.getCause(); }
        until(() -> !windows().isEmpty());
    }

    private static URL location(Class<?> type) { return type.getProtectionDomain().getCodeSource().getLocation(); }

    static void close() throws Exception {
        edt(() -> { for (Window window : Window.getWindows()) window.dispose(); return null; });
    }

    static <T> T edt(Callable<T> task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> { try { result[0] = task.call(); } catch (Exception e) { throw new IllegalStateException(e); } });
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100))
            if (edt(condition)) return;
        fail("Timed out; the window shows: " + texts());
    }

    static List<Window> windows() {
        return List.of(Window.getWindows()).stream().filter(Window::isShowing).toList();
    }

    static List<Component> components() {
        List<Component> found = new ArrayList<>();
        for (Window window : windows()) collect(window, found);
        return found;
    }

    private static void collect(Component component, List<Component> found) {
        found.add(component);
        if (component instanceof Container container) for (Component child : container.getComponents()) collect(child, found);
    }

    /** Every visible text, tooltips included, so a cut label still counts. */
    static String texts() throws Exception {
        return edt(() -> {
            StringBuilder text = new StringBuilder();
            for (Window window : windows()) if (window instanceof Frame frame) text.append(frame.getTitle()).append('\n');
            for (Component component : components()) {
                if (component instanceof AbstractButton button) text.append(button.getText()).append('\n');
                if (component instanceof JLabel label) text.append(label.getText()).append('\n')
                    .append(label.getToolTipText()).append('\n');
                if (component instanceof JTextComponent area) text.append(area.getText()).append('\n');
            }
            return text.toString();
        });
    }

    static void waitText(String text) throws Exception { until(() -> texts().contains(text)); }

    /** Clicks the first showing button whose text matches, once one appears. */
    static void click(String text) throws Exception { click(button -> text.equals(button.getText())); }

    static void click(Predicate<AbstractButton> which) throws Exception {
        AbstractButton[] button = new AbstractButton[1];
        until(() -> (button[0] = components().stream().filter(c -> c instanceof AbstractButton b && b.isShowing()
            && which.test(b)).map(AbstractButton.class::cast).findFirst().orElse(null)) != null);
        SwingUtilities.invokeLater(button[0]::doClick);
    }

    /** Types into the text fields of the open dialog, in order. */
    static void type(String... values) throws Exception {
        until(() -> windows().stream().anyMatch(JDialog.class::isInstance));
        edt(() -> {
            List<JTextComponent> fields = components().stream().filter(JTextComponent.class::isInstance)
                .map(JTextComponent.class::cast).filter(JTextComponent::isEditable).toList();
            for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
            return null;
        });
    }

    /** Answers the open file chooser with the given file or folder. */
    static void choose(Path file) throws Exception {
        until(() -> components().stream().anyMatch(JFileChooser.class::isInstance));
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = (JFileChooser) components().stream().filter(JFileChooser.class::isInstance).findFirst().get();
            chooser.setSelectedFile(new File(file.toString()));
            chooser.approveSelection();
        });
    }

    /** Waits until stubs/xdg-open was asked to open the target. */
    static void opened(String target) throws Exception {
        until(() -> Files.exists(OPENED) && Files.readAllLines(OPENED).contains(target));
    }
}
