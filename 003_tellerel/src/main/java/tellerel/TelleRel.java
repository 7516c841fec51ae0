/*
 * Runs a file named by the first argument, resolved against the directory that holds the
 * launcher's own class location, through cmd.exe /C. main checks the argument and builds the path
 * from getCurrentDir, which ends with a separator, then passes the command to launch, which starts
 * the process and relays its error stream. On Windows 98 or Me the caller copies the stream and
 * waits for exit; elsewhere a daemon thread copies it so the JVM need not wait. Problems are
 * logged and shown in a message dialog.
 */
package tellerel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TelleRel {

    private static final Logger logger = Logger.getLogger("TelleRel");
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // A missing or empty first argument goes straight to the "No launch parameter" dialog.
        if (args.length >= 1 && !args[0].isEmpty()) {
            String location = getCurrentDir();

            // The argument is appended to the base string as is, so base "C:\apps\" and argument
            // "setup.bat" give "C:\apps\setup.bat"; if getCurrentDir returns "", the path resolves
            // against the working directory.
            File launch = new File(location + args[0]);
            if (launch.exists()) {
                List<String> cmdArgs = new ArrayList<>();
                // Running through cmd.exe /C lets batch files start as well as executables.
                cmdArgs.add("cmd.exe");
                cmdArgs.add("/C");
                cmdArgs.add(launch.getAbsolutePath());
                launch(cmdArgs);
            } else {
                showMessageDialog("Can't find file to launch: " + args[0], "TelleRel Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            showMessageDialog("No launch parameter supplied", "TelleRel Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    public static void showMessageDialog(Object message, String title, int messageType) {
        logger.log(Level.INFO, message.toString());
        // The modal dialog gets a visible, undecorated owner frame carrying the title, which is
        // disposed once the dialog returns.
        JFrame frame = new JFrame(title);
        frame.setUndecorated(true);
        frame.setVisible(true);
        JOptionPane.showMessageDialog(frame, message, title, messageType);
        frame.dispose();
    }

    public static String getCurrentDir() {
        try {
            // The code source path is URL-encoded, so a space shows as %20 until decoded, while a plus
            // sign stands for itself and is kept; the full path is logged, and the parent directory
            // plus a separator is returned.
            logger.log(Level.INFO, URLDecoder.decode(TelleRel.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), "UTF-8"));
            return URLDecoder.decode(new File(TelleRel.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().getPath().replace("+", "%2B"), "UTF-8") + File.separator;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a required charset, so this branch yields an empty base path.
            logger.log(Level.SEVERE, null, ex);       
            return "";
        }
    }
    
    private static void launch(final List<String> cmd) {
        try {
            logger.log(Level.INFO, "Launching {0}", cmd.toString());
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // The output goes nowhere, so the child can write it without a reader; errors stay apart.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process proc = builder.start();

            // assumes no interest in process outputstream
            proc.getInputStream().close();
            // Closing the child's standard input gives it end-of-input at once.
            proc.getOutputStream().close();
            final InputStream stderr = proc.getErrorStream();

            if (mustMonitorChildren()) {
                // Reading to end of stream blocks this thread, then the exit code is logged.
                copyStream(stderr, System.err); // wait for finish
                logger.log(Level.INFO, "Process exited: {0}", proc.waitFor());
            } else {
                Thread t = new Thread() {

                    public void run() {
                        copyStream(stderr, System.err);
                    }
                };
                // As a daemon, the copying thread does not keep the JVM alive after main returns.
                t.setDaemon(true);
                t.start();
            }
        } catch (InterruptedException | IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Decide whether we must keep the VM for monitoring the launched executable
     */
    public static boolean mustMonitorChildren() {
        String osname = System.getProperty("os.name").toLowerCase();
        // The lower-cased OS name is matched by substring.
        return osname.contains("windows 98") || osname.contains("windows me");
    }
    
    /**
	 * Copy all lines from the given stream to the output.
	 */
	protected static void copyStream(InputStream in, PrintStream out) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
			String line;
			while ((line = reader.readLine()) != null) {
				out.println(line);
				// Flushing after each line lets output appear while the child still runs.
				out.flush();
			}
		} catch (IOException ioe) {
			// unusual condition, not much can be done about it
			logger.log(Level.WARNING, "Failure copying in :{0}out : {1}error : {2}", new Object[] { in.toString(), out.toString(), ioe.toString() });
		}
	}
}
