/*
 * Tests TelleRel.main inside this JVM. Two tests write a shell script into the parent of the class
 * location and poll for its effect: a file the script writes, or its error text on System.err. The
 * other two run main on a side thread and find the error dialog it shows. They read the
 * JOptionPane message, then close the dialog so main can return.
 */
package tellerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs TelleRel.main as a user runs it: the file to launch lies beside the class folder, the
 * cmd.exe stand-in in stubs/ is on PATH (set by the pom) and dialogs show under Xvfb.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
public class TelleRelTest {

    @Test
    public void launchesTheScriptBesideTheJar() throws Exception {
        // The parent of the folder or jar that TelleRel's classes load from.
        File dir = new File(TelleRel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        File out = new File(dir, "hello.out");
        // A file left by an earlier run would end the wait below at once.
        out.delete();
        Files.writeString(new File(dir, "hello.sh").toPath(), "echo hello > \"" + out.getAbsolutePath() + "\"\n");

        TelleRel.main(new String[] { "hello.sh" });

        // Polls up to 10 s (200 checks of 50 ms) for a non-empty file.
        for (int i = 0; i < 200 && !(out.exists() && out.length() > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals("hello", Files.readString(out.toPath()).trim());
    }

    @Test
    public void relaysTheErrorStreamBesideOutput() throws Exception {
        File dir = new File(TelleRel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        Files.writeString(new File(dir, "both.sh").toPath(), "echo output\necho failure >&2\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush makes relayed text show in err at once; the old stream is restored in finally
        // even if main throws.
        System.setErr(new PrintStream(err, true));
        try {
            TelleRel.main(new String[] { "both.sh" });
            // Polls up to 10 s for the relayed text.
            for (int i = 0; i < 200 && !err.toString().contains("failure"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("failure"), "error stream not relayed: " + err);
    }

    @Test
    public void noArgumentShowsNoLaunchParameter() throws Exception {
        assertEquals("No launch parameter supplied", dialogMessageOf(new String[0]));
    }

    @Test
    public void missingFileShowsCantFind() throws Exception {
        assertEquals("Can't find file to launch: nothere.sh", dialogMessageOf(new String[] { "nothere.sh" }));
    }

    /** Runs main, waits for its dialog, closes it and returns the dialog's message. */
    private static String dialogMessageOf(String[] args) throws Exception {
        // Runs on a daemon thread because main blocks while its dialog is open, and a hung main
        // should not keep the JVM alive.
        Thread main = new Thread(() -> TelleRel.main(args));
        main.setDaemon(true);
        main.start();
        JDialog dialog = null;
        // Polls up to 10 s; if several JDialogs are showing, the last one found is taken.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog = (JDialog) w;
                }
            }
        }
        assertTrue(dialog != null, "no dialog shown");
        assertEquals("TelleRel Error", dialog.getTitle());
        String message = String.valueOf(findOptionPane(dialog).getMessage());
        JDialog shown = dialog;
        // Disposed on the event thread; main is then expected to return within 10 s.
        SwingUtilities.invokeAndWait(shown::dispose);
        main.join(10000);
        assertFalse(main.isAlive(), "main did not return after the dialog closed");
        return message;
    }

    /**
     * Depth-first search of the component tree; returns null when no JOptionPane is inside.
     */
    private static JOptionPane findOptionPane(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof Container) {
                JOptionPane p = findOptionPane((Container) child);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
