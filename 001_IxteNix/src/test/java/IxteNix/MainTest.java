package IxteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the program through Main.main under Xvfb with no reader: the pom points PC/SC at a
 * service socket that does not exist, and no card hotel is on a serial port.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
public class MainTest {

    @Test
    public void windowOpensAndSaysThatNoReaderIsFound() throws Exception {
        Main.main(new String[0]);

        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = Main.MainWindow.information.getText());
        assertTrue(Main.MainWindow.isShowing());
        assertEquals(Main.messages.getString("NoSmartCardReader"), text[0]);
        assertTrue(SmartCardReaders.isNoreader());
        Main.MainWindow.dispose();
    }
}
