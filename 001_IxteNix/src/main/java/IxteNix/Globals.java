/*
 * Helpers shared by the window classes.
 */
package IxteNix;

import java.net.URL;

import javax.swing.ImageIcon;

public class Globals {
    /**
     * Loads an image that lies beside this class, or returns null when it is missing.
     */
    public static ImageIcon createImageIcon(String path) {
        URL url = Globals.class.getResource(path);
        if (url == null) {
            Main.getLogger().error("Image not found: " + path);
            return null;
        }
        return new ImageIcon(url);
    }

    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
