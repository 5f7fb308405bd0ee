/*
 * Stand-in for the advertising service behind the launcher's Sponsored button. The real service
 * is not part of this program; this plain replacement shows a house promotion for the game in the
 * launcher's current language and calls no network.
 */
import java.util.function.BinaryOperator;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/** Shows a promotion when its button is clicked. */
final class LauncherPromotions {
    private final String game;
    /** The launcher's translator, given Ukrainian then English, so the promotion follows the language. */
    private final BinaryOperator<String> text;

    LauncherPromotions(String game, BinaryOperator<String> text) { this.game = game; this.text = text; }

    void attach(JButton button) {
        button.addActionListener(event -> JOptionPane.showMessageDialog(button,
            text.apply("Тут з'являться пропозиції партнерів спільноти для " + game + ".",
                "Community partner offers for " + game + " appear here."),
            text.apply("Реклама", "Sponsored"), JOptionPane.PLAIN_MESSAGE));
    }
}
