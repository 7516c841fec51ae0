/*
 * A node of the reader tree: the root, a card hotel (master reader) or one reader. A reader reads
 * the tachograph card in its terminal with javax.smartcardio APDUs: the card type from the
 * application identification (EF 0501), and the card number, expiry date and, for a company card,
 * the company name from the identification (EF 0520). A card that has no tachograph application
 * is not a company card.
 */
package IxteNix;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.swing.tree.DefaultMutableTreeNode;

public class SmartCardReader extends DefaultMutableTreeNode {
    /**
     * Every reader built, by terminal name.
     */
    public static HashMap<String, SmartCardReader> map = new HashMap<String, SmartCardReader>();
    static final int COMPANY_CARD = 4;
    static final long EXPIRING_DAYS = 30;
    private static final byte[] TACHOGRAPH_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};

    private final CardTerminal terminal;
    private final int index;
    private final boolean master;
    private Card card;
    private int cardtype;
    private byte[] cardnumber;
    private CompanyCard companycard;
    private String errorString;
    private Terminal working;

    /**
     * The root.
     */
    public SmartCardReader() {
        super(Main.messages.getString("SmartCardReaders"));
        terminal = null;
        index = 0;
        master = false;
    }

    public SmartCardReader(CardTerminal terminal, int index, boolean com) {
        this(terminal, index, com, false);
    }

    public SmartCardReader(CardTerminal terminal, boolean com, boolean master) {
        this(terminal, 0, com, master);
    }

    /**
     * A master reader stands for its card hotel and holds no card; any other reader is put in map
     * and reads the card that is in its terminal.
     */
    public SmartCardReader(CardTerminal terminal, int index, boolean com, boolean master) {
        super(terminal.getName());
        this.terminal = terminal;
        this.index = index;
        this.master = master;
        if (!master) {
            map.put(terminal.getName(), this);
            try {
                if (terminal.isCardPresent()) {
                    CardInserted();
                }
            } catch (CardException ex) {
                setErrorString(ex.getMessage());
            }
        }
    }

    /**
     * Connects to the card in the terminal and reads it again. A failed read, or a reply too short
     * to be a response, is shown as the reader's error.
     */
    public void CardInserted() {
        Disconnect(false);
        ClearCard();
        try {
            card = terminal.connect("*");
            ReadCard();
        } catch (CardException | IllegalArgumentException ex) {
            Main.getLogger().error("Card read failed in " + getName(), ex);
            setErrorString(ex.getMessage());
        }
        Repaint();
    }

    public void CardRemoved() {
        Disconnect(false);
        ClearCard();
        Repaint();
    }

    /**
     * Resets and connects the card again; false when that fails.
     */
    public boolean ReconnectCard() {
        Disconnect(true);
        try {
            if (terminal.isCardPresent()) {
                card = terminal.connect("*");
            }
            return true;
        } catch (CardException ex) {
            Main.getLogger().error("Card reconnect failed in " + getName(), ex);
            setErrorString(ex.getMessage());
            Repaint();
            return false;
        }
    }

    public void Close() {
        Disconnect(false);
        for (int i = 0; i < getChildCount(); i++) {
            ((SmartCardReader) getChildAt(i)).Close();
        }
    }

    private void ReadCard() throws CardException {
        ResponseAPDU r = Transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, TACHOGRAPH_AID));
        if (r.getSW() != 0x9000) {
            return;
        }
        byte[] application = ReadFile(0x0501, 0, 1);
        byte[] identification = ReadFile(0x0520, 0, 65);
        if (application == null || identification == null) {
            return;
        }
        cardtype = application[0] & 0xFF;
        cardnumber = Arrays.copyOfRange(identification, 1, 17);
        long expiry = (ByteBuffer.wrap(identification, 61, 4).getInt() & 0xFFFFFFFFL) * 1000L;
        if (cardtype == COMPANY_CARD) {
            byte[] company = ReadFile(0x0520, 65, 36);
            if (company != null) {
                companycard = new CompanyCard(Text(company, 1, 35), getCardnumberString(), expiry);
            }
        }
    }

    /**
     * Selects the elementary file and reads length bytes from offset; null, with the error set,
     * when the card refuses.
     */
    private byte[] ReadFile(int fid, int offset, int length) throws CardException {
        ResponseAPDU r = Transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] {(byte) (fid >> 8), (byte) fid}));
        if (r.getSW() == 0x9000) {
            r = Transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, length));
        }
        if (r.getSW() != 0x9000 || r.getData().length < length) {
            setErrorString(String.format("EF %04X: %04X", fid, r.getSW()));
            return null;
        }
        return r.getData();
    }

    private ResponseAPDU Transmit(CommandAPDU command) throws CardException {
        return card.getBasicChannel().transmit(command);
    }

    private static String Text(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    private void Disconnect(boolean reset) {
        if (card != null) {
            try {
                card.disconnect(reset);
            } catch (CardException ex) {
                Main.getLogger().warn("Card disconnect failed in " + getName(), ex);
            }
            card = null;
        }
    }

    private void ClearCard() {
        cardtype = 0;
        cardnumber = null;
        companycard = null;
        errorString = null;
    }

    private void Repaint() {
        if (Main.MainWindow != null) {
            Main.MainWindow.repaint();
        }
    }

    public String getName() {
        return (String) getUserObject();
    }

    public int getIndex() {
        return index;
    }

    public int getCardtype() {
        return cardtype;
    }

    public byte[] getCardnumber() {
        return cardnumber;
    }

    public String getCardnumberString() {
        return cardnumber == null ? null : Text(cardnumber, 0, cardnumber.length);
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public boolean hasError() {
        return errorString != null;
    }

    public boolean isCardConnected() {
        return card != null;
    }

    public boolean isKnownCompanyCard() {
        return companycard != null && companycard.isKnown();
    }

    public boolean isUnknownCompanyCard() {
        return companycard != null && !companycard.isKnown();
    }

    public boolean isNotCompanyCard() {
        return card != null && companycard == null;
    }

    public boolean isExpiredCompanyCard() {
        return companycard != null && companycard.getCardExpiryDate() < System.currentTimeMillis();
    }

    public boolean isExpiringCompanyCard() {
        return companycard != null && !isExpiredCompanyCard()
                && companycard.getCardExpiryDate() < System.currentTimeMillis() + EXPIRING_DAYS * 24L * 3600 * 1000;
    }

    public CompanyCard getCompanycard() {
        return companycard;
    }

    /**
     * The terminal that the company card is locked in, or null.
     */
    public Terminal getWorking() {
        return working;
    }

    public boolean isMasterReader() {
        return master;
    }
}
