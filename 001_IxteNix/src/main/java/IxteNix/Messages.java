/*
 * The kinds of message that Main.setMessage reports.
 */
package IxteNix;

public class Messages {
    public enum MessageType {
        Critical, Error, Warning
    }
}
