/*
 * Finds smart card readers in two ways: through the default PC/SC TerminalFactory, and through the
 * COM2PCSC provider when jSerialComm reports a serial device. Each reader becomes a
 * SmartCardReader node under the static root that the tree displays. UpdateSmartCardReaders closes
 * the old nodes, lists each source, builds the nodes, and starts a SmartCardReaderChange thread
 * per source. That thread polls for reader and card changes and edits the tree and maps. On PC/SC
 * service errors it calls UpdateSmartCardReaders(true), which re-establishes the PC/SC context by
 * reflection before listing. root, map, noreader and sizeerror are static, shared by every
 * instance and monitor thread.
 */
package IxteNix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ro.norsazo.comsmartcardio.Smartcardio;
import ro.norsazo.comsmartcardio.jSerialComm;

public final class SmartCardReaders {
    /**
     * Replaced by each constructor; every node built here, and the tree shown by the main window,
     * hang from it.
     */
    private static SmartCardReader root ;
    /**
     * Set by each update: true when neither the standard nor the serial source yields a reader.
     */
    private static boolean noreader = false;


    TerminalFactory factory = null;
    TerminalFactory comfactory = null;

    CardTerminals terminals = null;
    Smartcardio.comCardTerminals comterminals = null;
    List<CardTerminal>  terminallist = null;
    List<CardTerminal>  comterminallist = null;
    /**
     * Map from getCardnumberString of each new reader to its node. Entries are added here and
     * by the monitor, and nothing here clears it.
     */
    public static HashMap<String, SmartCardReader> map = new HashMap<>();
    private SmartCardReaderChange cardchange;
    private Thread cardchangeThread;
    private SmartCardReaderChange comcardchange;
    private Thread comcardchangeThread;
    /**
     * Static, so setting it stops every running monitor loop at its next condition check.
     * UpdateCardChangeThread resets it to false before a monitor is started or retargeted.
     */
    private static boolean sizeerror = false;
    /**
     * True when jSerialComm found a serial device at the last update. It also decides whether
     * CloseAllCardReaders closes the serial terminals.
     */
    private boolean comsmartcardio;
    SmartCardReaders()  {
        // The root must exist before the update, which adds readers to it and reports errors on
        // it.
        root = new SmartCardReader();

        UpdateSmartCardReaders();
    }

    public void UpdateSmartCardReaders(){
        UpdateSmartCardReaders(false);
    }
    /**
     * Rebuilds the whole reader set. With reinitialize it first re-establishes the PC/SC context
     * by reflection; the monitor thread uses this after service errors. The serial source is tried
     * before the standard one, and the two not-found flags start true so a source that is never
     * tried counts as having no readers.
     */
    public synchronized void UpdateSmartCardReaders(boolean reinitialize){
        CloseAllCardReaders();
        // The serial terminals were just closed, so only a listing below may give them again.
        comterminallist = null;

        // Serial-bridge mode is on only while jSerialComm reports at least one device.
        comsmartcardio =(jSerialComm.getFirstDevice() != null);
        boolean nocomreader = true;
        boolean nostandardreader = true;
        if(comsmartcardio){
            if (reinitialize){
                nocomreader = ReinitializeService(comsmartcardio);
            }
            try {
                Main.getLogger().info("Trying comsmartcardio");
                Security.addProvider(new Smartcardio());
                // The serial readers come from a "PC/SC" factory served by the COM2PCSC provider
                // registered just above, so the registration must come first.
                comfactory = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                try {
                    comterminals = (Smartcardio.comCardTerminals)comfactory.terminals();
                    if(comterminals == null){
                        nocomreader = true;
                    }
                    else{
                        comterminallist = comterminals.list();
                        nocomreader = comterminallist.isEmpty();
                    }
                }
                catch (CardException ex) {
                    // PC/SC failures arrive as the cause message of the CardException. No readers
                    // is silent; a missing or stopped service raises a critical message; anything
                    // else is logged with a generic error message and leaves the flag unchanged.
                    switch (ex.getCause().getMessage()) {
                        case "SCARD_E_NO_READERS_AVAILABLE":
                            nocomreader = true;
                            break;
                        case "SCARD_E_NO_SERVICE":
                        case "SCARD_E_SERVICE_STOPPED":
                            nocomreader = true;
                            Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("SmartCardReaderServiceStopped"));
                            break;
                        default:
                            Main.getLogger().error(null, ex);
                            Main.setMessage(Messages.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                            break;
                    }
                }
                catch (Smartcardio.EstablishContextException ex) {
                    nocomreader = true;
                    // The context error text is stored on the root node, where it stays visible to
                    // the tree.
                    root.setErrorString(ex.getMessage());
                }
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException ex)
            {
                Main.getLogger().error(null, ex);
                // A missing algorithm or provider disables the serial source only; the standard
                // listing below still runs.
                comfactory = null;
                nocomreader = true;
            }
        }

        if (reinitialize){
            nostandardreader = ReinitializeService(false);
        }
        // The standard readers always come from the platform default factory, whatever the serial
        // outcome.
        factory = TerminalFactory.getDefault();
        try {
            terminals = factory.terminals();
            if(terminals == null){
                nostandardreader = true;
            }
            else{
                terminallist = terminals.list();
                nostandardreader = terminallist.isEmpty();
            }
        }
        catch (CardException ex) {
            switch (ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    nostandardreader = true;
                    break;
                case "SCARD_E_NO_SERVICE":
                case "SCARD_E_SERVICE_STOPPED":
                    nostandardreader = true;
                    Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("SmartCardReaderServiceStopped"));
                    break;
                default:
                    Main.getLogger().error(null, ex);
                    Main.setMessage(Messages.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                    break;
            }
        }
        catch (Smartcardio.EstablishContextException ex) {
            nostandardreader = true;
            root.setErrorString(ex.getMessage());
        }
        // Readers are reported missing only when both sources found none. Example: no serial
        // device (nocomreader stays true) plus one USB reader gives false.
        noreader = nostandardreader & nocomreader;
        if(noreader){
            Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("NoSmartCardReader"));
        }
        else{
            // Each non-null list is built and monitored on its own, standard first, so standard
            // readers come before the serial master nodes under the root.
            if(terminallist != null ){
                CreateSmartCardList(root, terminallist, false);
                UpdateCardChangeThread(this.cardchangeThread, this.cardchange, terminals, terminallist, false);
           }
            if(comterminallist != null ){
                CreateSmartCardList(root, comterminallist, true);
                UpdateCardChangeThread(this.comcardchangeThread, this.comcardchange, comterminals, comterminallist, true);
            }
            if(Main.MainWindow != null){
                // Pushes the rebuilt root to the main window when one exists.
                Main.MainWindow.UpdateSmartCardReaders(getRoot());
            }
        }
    }

    /**
     * Reader indexes restart at 1 on each call, so the standard and serial lists each count from
     * 1. Every reader is put in map. Standard readers go straight under the root; serial ones go
     * under a node for their master.
     */
    private void CreateSmartCardList(SmartCardReader root, List<CardTerminal> terminallist, boolean com) {
        Main.getLogger().info("Smart card reader count :" + terminallist.size());
        int i= 1;
        SmartCardReader current = root;
        ro.norsazo.comsmartcardio.SmartCardReader currentmaster = null;
        for (CardTerminal t : terminallist) {
            SmartCardReader cardreader = new SmartCardReader(t, i, com);
            i++;
            map.put(cardreader.getCardnumberString(),cardreader);
            if(com){
                // Group com readers under a node for their master reader
                if(currentmaster != ((Smartcardio.comCardTerminal)t).getMaster()){
                    // A new master node starts whenever the master differs, by reference, from the
                    // previous terminal's master. Masters A, A, B give node A with two readers and
                    // node B with one; A, B, A would give two separate A nodes.
                    current = new SmartCardReader(((Smartcardio.comCardTerminal)t).getMaster().getCardTerminal(), com, true);
                    currentmaster = ((Smartcardio.comCardTerminal)t).getMaster();
                    root.add(current);
                }
                current.add(cardreader);
            }
            else{
                root.add(cardreader);
            }
        }
    }

    /**
     * Opens a new PC/SC context through private members: the provider's static contextId, and the
     * PCSC class's SCardEstablishContext with SCARD_SCOPE_USER. It then gets fresh terminals,
     * empties their internal terminals map, and lists them again. Returns true when the new list
     * is empty or when any step fails.
     */
    private boolean ReinitializeService(boolean comsmartcardio) {
         try{
            Main.getLogger().info("Reinitializing Smart Card Service.");
            Class pcscterminal;
            if(comsmartcardio)
                pcscterminal = Class.forName("ro.norsazo.comsmartcardio.Smartcardio");
            else
                pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            // contextId is static, so the object arguments given to setLong and getInt below are
            // ignored.
            Field contextId =pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            //Terminal.pcsc
            Class pcsc;
            if(comsmartcardio)
                pcsc = Class.forName("jnasmartcardio.PCSC");
            else
                pcsc = Class.forName("sun.security.smartcardio.PCSC");
            Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext",int.class);
            SCardEstablishContext.setAccessible(true);
            //Terminal.pcsc.SCARD_SCOPE_USER
            Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
            SCARD_SCOPE_USER.setAccessible(true);
            // Terminal.pcsc.SCardEstablishContext(Terminal.pcsc.SCARD_SCOPE_USER)
            long newId = (long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));
            // The new id goes back into the provider's static field before fresh terminals are
            // requested, so they use the new context.
            contextId.setLong(pcscterminal, newId);
            if(comsmartcardio){
                comfactory = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                comterminals = (Smartcardio.comCardTerminals) comfactory.terminals();
            }
            else{
                factory = TerminalFactory.getDefault();
                terminals = factory.terminals();
            }

            Field fieldTerminals= pcscterminal.getDeclaredField("terminals");
            fieldTerminals.setAccessible(true);

            // Map.clear is called reflectively on the object held in the terminals field, emptying
            // it before list() runs.
            Method clearMap = Map.class.getDeclaredMethod("clear");
            if(comsmartcardio){
                clearMap.invoke(fieldTerminals.get(comterminals));
                comterminallist = comterminals.list();
                return(comterminallist.isEmpty());
            }
            else{
                clearMap.invoke(fieldTerminals.get(terminals));
                terminallist = terminals.list();
                return(terminallist.isEmpty());
            }
        }
        catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | NoSuchMethodException | SecurityException | NoSuchAlgorithmException | NoSuchProviderException ex){
            // Reflection failures are only logged at info level, and the service counts as having
            // no readers.
            Main.getLogger().info("ReinitializeService exception", ex);
            return (true);
        }
        catch (CardException ex) {
            // Every CardException outcome returns true. Only the no-readers case also clears the
            // error text on the root.
            switch (ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    Main.getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                    root.setErrorString(null);
                    return true;
                case "SCARD_E_UNKNOWN_READER":
                case "SCARD_E_NO_SERVICE":
                case "SCARD_E_SYSTEM_CANCELLED":
                case "SCARD_E_SERVICE_STOPPED":
                case "Unknown error 0x6c6":
                case "SCARD_E_INSUFFICIENT_BUFFER":
                    Main.getLogger().error(ex.getCause().getMessage());
                    return true;
                default:
                    Main.getLogger().error(null, ex);
                    return true;
            }
        }
        catch(InvocationTargetException ex){
            Main.getLogger().error("InvocationTargetException while invoking PCSC restart functionality. Wait 5 seconds.");
            try {
                // The native context call failed. The thread waits five seconds before reporting
                // no readers, and an interrupt during the wait is re-flagged so callers can still
                // see it.
                Thread.sleep(5000);
            } catch (InterruptedException ignore){
                Thread.currentThread().interrupt();
            }
            return(true);
        }
    }

    /**
     * Receives the thread and runnable of the source. If the given thread is alive, and is not the
     * monitor that called the rebuild and ends after it, only its runnable's terminals and list are
     * swapped. Otherwise a new runnable and thread are created and started. Either way they are
     * kept in the fields of the source for the next update.
     */
    public void UpdateCardChangeThread(Thread cardchangeThread, SmartCardReaderChange cardchange, CardTerminals terminals, List<CardTerminal>  terminallist, boolean com) {
        // Cleared first, because a set flag would stop the loop of the runnable about to be
        // started or retargeted.
        sizeerror = false;
        if (cardchangeThread != null && cardchangeThread.isAlive() && cardchangeThread != Thread.currentThread())
        {
            cardchange.setTerminals(terminals);
            cardchange.setTerminallist(terminallist);
        }
        else{
            // Stop the old if exists
            if (cardchangeThread != null && cardchangeThread != Thread.currentThread())
                cardchangeThread.interrupt();
            cardchange = new SmartCardReaderChange(terminals, terminallist, com);
            cardchangeThread = new Thread(cardchange);
            // The creation time in the name tells successive monitor threads apart in logs and
            // thread dumps.
            cardchangeThread.setName("Card Change Thread "  + (new Date()).toString());
            cardchangeThread.start();
        }
        if (com) {
            this.comcardchangeThread = cardchangeThread;
            this.comcardchange = cardchange;
        }
        else {
            this.cardchangeThread = cardchangeThread;
            this.cardchange = cardchange;
        }
    }

    /**
     * Closes and drops every direct child of the root; for serial readers those are the master
     * nodes. Then it refreshes the window and closes the serial terminals. Called at the start of
     * every update so no old node survives a rebuild.
     */
    public void CloseAllCardReaders(){
        int count = root.getChildCount();
        if(count > 0){
            for(int i=0; i<count; i++){
                ((SmartCardReader)root.getChildAt(i)).Close();
            }
            root.removeAllChildren();
            if(Main.MainWindow != null){
                Main.MainWindow.UpdateSmartCardReaders(root);
            }
        }
        if(comsmartcardio){
            if(comterminals != null){
                try {
                    // Close failures are only logged, so the update that called this carries on.
                    comterminals.close();
                } catch (Smartcardio.comPCSCException ex) {
                    Main.getLogger().error(null, ex);
                }
            }
        }

    }

    public static SmartCardReader getRoot(){
        return root;
    }

    /**
     * Monitor for one reader source. It polls that source for readers appearing or disappearing
     * and for cards being inserted or removed, and applies each change to the root, the maps and
     * the main window.
     */
    public class SmartCardReaderChange implements Runnable {
        private  CardTerminals terminals;
        private List<CardTerminal>  terminallist;
        private boolean comterminal;
        /**
         * Creating a monitor clears any earlier "can't detect change" text in the main window.
         */
        SmartCardReaderChange(CardTerminals term, List<CardTerminal>  termlist, boolean com){
            terminals   = term;
            terminallist= termlist;
            comterminal = com;
            if(Main.MainWindow != null){
                // Clear warning text
                Main.MainWindow.SetInformationText("");
            }
        }
        @Override
        public void run() {
            // The loop runs while the list is non-empty and sizeerror is unset. An empty list ends
            // the thread without any warning.
            try {
                // Breaks on exception
                while(terminallist != null  && !terminallist.isEmpty() && !sizeerror )
                {
                    // waitForChange(1000) returns false after one second without change, so the
                    // loop rechecks sizeerror and the list at least once a second. It first waits
                    // out a running rebuild, so that it never waits on the terminals closed by it.
                    synchronized (SmartCardReaders.this) { }
                    if(terminals != null && terminals.waitForChange (1000L)){
                        // A rebuild and the handling of a change never run at once, so the
                        // handling always sees the terminals and list of the same update.
                        synchronized (SmartCardReaders.this) {
                            Main.getLogger().info("Card Change Occured.");

                            List<CardTerminal> newterminallist;
                            List<CardTerminal> connectedterminals;
                            List<CardTerminal> removedterminals;

                            // Set difference on copies: connected = current minus old, removed = old
                            // minus current. Example: old [A, B] and current [B, C] give connected [C]
                            // and removed [A].
                            newterminallist = new LinkedList<CardTerminal>(terminals.list());
                            connectedterminals = new LinkedList<CardTerminal>(terminals.list());
                            removedterminals = new LinkedList<CardTerminal>(terminallist);

                            connectedterminals.removeAll(removedterminals);
                            removedterminals.removeAll(newterminallist);

                            for (CardTerminal terminal : connectedterminals) {
                                Main.getLogger().info("Smart card reader connected: " + terminal.getName());
                                // First update the terminallist to avoid comparing it with itself
                                setTerminallist(newterminallist);
                                // The new reader's index is one past the last leaf's index. It is
                                // added straight under the root, not under a master node.
                                SmartCardReader cardreader = new SmartCardReader(terminal, ((SmartCardReader)root.getLastLeaf()).getIndex() + 1, comterminal, false);

                                SmartCardReaders.map.put(cardreader.getCardnumberString(), cardreader);
                                SmartCardReaders.root.add(cardreader);

                                if(Main.MainWindow != null){
                                    Main.MainWindow.UpdateSmartCardReaders(getRoot());
                                }
                            }
                            for (CardTerminal terminal : removedterminals) {
                                Main.getLogger().info("Smart card reader removed: " + terminal.getName());
                                // Removal looks up the node in SmartCardReader.map by terminal name.
                                SmartCardReader smartcard = SmartCardReader.map.get(terminal.getName());
                                // First update the terminallist to avoid comparing it with itself
                                setTerminallist(newterminallist);
                                SmartCardReader.map.remove(terminal.getName());
                                // Removes the node from its parent, the root or a master node;
                                // skips a null lookup result.
                                if(root.isNodeDescendant(smartcard)){
                                    smartcard.removeFromParent();

                                    if(Main.MainWindow != null){
                                        Main.MainWindow.UpdateSmartCardReaders(getRoot());
                                    }
                                }
                            }

                            // With javax.smartcardio, these lists hold the terminals whose card
                            // insertion or removal was seen during the latest waitForChange call.
                            List<CardTerminal> in = terminals.list(CardTerminals.State.CARD_INSERTION);
                            for (CardTerminal terminal : in) {
                                Main.getLogger().info("Card Inserted :" + terminal.getName());
                                SmartCardReader smartcard = SmartCardReader.map.get(terminal.getName());
                                if(smartcard != null){
                                    smartcard.CardInserted();
                                    // Every card insertion or removal is also queued through
                                    // Main.Mainconnection.AddCompanyCardChange.
                                    Main.Mainconnection.AddCompanyCardChange(smartcard);
                                }
                                else{
                                    Main.getLogger().error("Card not in the terminal list map:" + terminal.getName());
                                }
                            }
                            List<CardTerminal> out = terminals.list(CardTerminals.State.CARD_REMOVAL);
                            for (CardTerminal terminal : out) {
                                Main.getLogger().info("Card Removed :" + terminal.getName());
                                SmartCardReader smartcard = SmartCardReader.map.get(terminal.getName());
                                if(smartcard != null){
                                    smartcard.CardRemoved();
                                    Main.Mainconnection.AddCompanyCardChange(smartcard);
                                }
                                else{
                                    Main.getLogger().error("Card not in the terminal list map:" + terminal.getName());
                                }
                            }
                        }
                    }
                }
             } catch (CardException ex) {
                switch (ex.getCause().getMessage()) {
                    case "SCARD_E_SERVICE_STOPPED":
                    case "SCARD_E_NO_READERS_AVAILABLE":
                    case "SCARD_E_NO_SERVICE":
                    case "SCARD_E_INSUFFICIENT_BUFFER":
                    case "SCARD_E_UNKNOWN_READER":
                    case "SCARD_E_SYSTEM_CANCELLED":
                    case "SCARD_F_COMM_ERROR":
                        Main.getLogger().warn(ex.getCause().getMessage());
                        // Service and reader errors trigger a full rebuild with context
                        // reinitialization from this thread. The return ends this monitor, since
                        // the rebuild starts its own.
                        UpdateSmartCardReaders(true);
                        return;
                    case "Unknown error 0x6c6":
                        // Stops change detection without reinitializing
                        Main.getLogger().error(ex.getCause().getMessage());
                        // Setting the shared flag also stops any other monitor loop on its next
                        // pass.
                        sizeerror = true;
                        break;
                    default:
                        Main.getLogger().error(null, ex);
                        sizeerror = true;
                        break;
                }
            } catch (Exception ex) {
                // Any other exception ends the monitor with only a log entry; the user is warned
                // only if sizeerror was already set.
                Main.getLogger().error("SmartCardReaderChange", ex);
            }
            // Warns through both the message system and the window's information text that card
            // changes are no longer detected.
            if(sizeerror){
                Main.setMessage(Messages.MessageType.Warning, Main.messages.getString("CantDetectSmartcardChange"));
                if(Main.MainWindow != null){
                    Main.MainWindow.SetInformationText(Main.messages.getString("CantDetectSmartcardChange"));
                }
            }
        }

        /**
         * Used by UpdateCardChangeThread to point a live monitor at new terminals without
         * restarting it.
         */
        public void setTerminals(CardTerminals terminals) {
            this.terminals = terminals;
        }

        /**
         * Called by run itself before handling additions or removals, and by
         * UpdateCardChangeThread.
         */
        public void setTerminallist(List<CardTerminal> terminallist) {
            this.terminallist = terminallist;
        }
    }

    /**
     * Counts the root's direct children as [all, known company, unknown company, not company]. For
     * serial readers these children are master nodes. Each slot is a byte, so a 128th increment
     * wraps to -128.
     */
    public static byte[] getSmartCardValues() {
        byte[] ret = new byte[] {0,0,0,0};
        Enumeration en = root.children();
        while( en.hasMoreElements()){
            SmartCardReader reader = (SmartCardReader)en.nextElement();
            ret[0]++; // All cards
            if(reader.isKnownCompanyCard()) ret[1]++;
            if(reader.isUnknownCompanyCard()) ret[2]++;
            if(reader.isNotCompanyCard()) ret[3]++;
        }
        return ret;
    }

    static public boolean isSizeerror() {
        return sizeerror;
    }
    public boolean isComsmartcardio() {
        return comsmartcardio;
    }
    public static boolean isNoreader() {
        return noreader;
    }
}
