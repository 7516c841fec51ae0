/*
 * The program's start. It opens the main window, then finds the smart card readers, and holds
 * what the other classes share: the logger, the messages bundle, the window, the readers and the
 * connection that company card changes are queued to.
 */
package IxteNix;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger logger = LoggerFactory.getLogger("IxteNix");
    public static final ResourceBundle messages = ResourceBundle.getBundle("messages");
    public static MainWindow MainWindow;
    public static SmartCardReaders CardReaders;
    public static final Connection Mainconnection = new Connection();

    public static void main(String[] args) {
        MainWindow = new MainWindow();
        MainWindow.setVisible(true);
        CardReaders = new SmartCardReaders();
        MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Logs the message at the level of its type and shows it as the main window's information
     * text.
     */
    public static void setMessage(Messages.MessageType type, String message) {
        if (type == Messages.MessageType.Warning) {
            logger.warn(message);
        }
        else {
            logger.error(type + ": " + message);
        }
        if (MainWindow != null) {
            MainWindow.SetInformationText(message);
        }
    }
}
