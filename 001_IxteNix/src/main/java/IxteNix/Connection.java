/*
 * The main connection of the program, Main.Mainconnection. The readers whose company card changed
 * are queued here.
 */
package IxteNix;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Connection {
    final BlockingQueue<SmartCardReader> companyCardChanges = new LinkedBlockingQueue<SmartCardReader>();

    public void AddCompanyCardChange(SmartCardReader reader) {
        companyCardChanges.add(reader);
    }
}
