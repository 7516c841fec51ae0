/*
 * The COM2PCSC provider: serves a javax.smartcardio TerminalFactory of type "PC/SC" whose
 * terminals are the readers of the serial card hotels that jSerialComm has opened. Errors carry the
 * PC/SC name of their code, as the standard provider's do.
 */
package ro.norsazo.comsmartcardio;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Provider that maps the service TerminalFactory.PC/SC to comTerminalFactory, so a
 * TerminalFactory asked for PC/SC from this provider gets these terminals. Its nested classes
 * share the static devices list. The factory fills the list, comCardTerminals lists and closes the
 * readers of its devices, and comCard and comCardChannel send APDUs through the reader's socket.
 */
public class Smartcardio extends Provider {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger("COM2PCSC");
    /**
     * PC/SC status codes are kept as long so that they stay positive. toErrorString casts them to
     * int, and the case labels are cast the same way, so they still match.
     */
    static final long SCARD_E_INVALID_HANDLE = 0x80100003L;
    static final long SCARD_E_NO_SERVICE = 0x8010001DL;
    static final long SCARD_E_NOT_TRANSACTED = 0x80100016L;
    static final long SCARD_W_UNRESPONSIVE_CARD = 0x80100066L;
    /**
     * Every access to this list locks on the list itself.
     */
    private static final ArrayList<jSerialComm> devices = new ArrayList<>();

    public Smartcardio() {
        super("COM2PCSC", "1.0", "PC/SC over serial card hotels");
        put("TerminalFactory.PC/SC", comTerminalFactory.class.getName());
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void logProgress(String message, int count, int size) {
        // The percentage is count * 100 / size with integer division: 3 of 4 gives 75. A size of 0
        // is shown as 100 rather than dividing by zero.
        logger.info("{} {}%", message, size == 0 ? 100 : count * 100 / size);
    }

    static void addDevice(jSerialComm device) {
        synchronized (devices) {
            // Duplicates are judged by jSerialComm's equals, so adding the same device twice keeps
            // a single entry.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }
    }

    public static void removeSerialPort(SerialPort port) {
        synchronized (devices) {
            // The port is compared by identity, so only the device holding this very SerialPort
            // object is dropped.
            devices.removeIf(d -> d.serialPort == port);
        }
    }

    /**
     * Zero means success. Any other code is logged under the method name and thrown as a
     * comPCSCException named by toErrorString.
     */
    public static void check(String method, long code) throws comPCSCException {
        if (code != 0) {
            comPCSCException ex = new comPCSCException(code);
            logger.error("{}: {}", method, ex.getMessage());
            throw ex;
        }
    }

    public static class comPCSCException extends Exception {

        private static final long serialVersionUID = 1L;
        final long code;

        comPCSCException(long code) {
            super(toErrorString(code));
            this.code = code;
        }

        private static String toErrorString(long code) {
            switch ((int) code) {
                case (int) SCARD_E_INVALID_HANDLE:
                    return "SCARD_E_INVALID_HANDLE";
                case (int) SCARD_E_NO_SERVICE:
                    return "SCARD_E_NO_SERVICE";
                case (int) SCARD_E_NOT_TRANSACTED:
                    return "SCARD_E_NOT_TRANSACTED";
                case (int) SCARD_W_UNRESPONSIVE_CARD:
                    return "SCARD_W_UNRESPONSIVE_CARD";
                default:
                    // Masking prints the code unsigned: -1 becomes ffffffff.
                    return "Unknown error 0x" + Long.toHexString(code & 0xFFFFFFFFL);
            }
        }
    }

    public static class EstablishContextException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        EstablishContextException(String message) {
            super(message);
        }
    }

    /**
     * This turns a nonzero code into a CardException whose cause is the logged comPCSCException.
     */
    private static CardException cardException(String method, long code) {
        try {
            check(method, code);
            return null;
        } catch (comPCSCException ex) {
            return new CardException(method + " failed", ex);
        }
    }

    public static class comTerminalFactory extends TerminalFactorySpi {

        public comTerminalFactory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            synchronized (devices) {
                // The serial devices are scanned only when none are registered. If the list is
                // still empty afterwards, the unchecked EstablishContextException with
                // SCARD_E_NO_SERVICE reaches the caller of terminals().
                if (devices.isEmpty()) {
                    jSerialComm.getAllDevices();
                }
                if (devices.isEmpty()) {
                    throw new EstablishContextException(comPCSCException.toErrorString(SCARD_E_NO_SERVICE));
                }
            }
            return new comCardTerminals();
        }
    }

    public static class comCardTerminals extends CardTerminals {

        /**
         * These are filled only by the last waitForChange on this instance, and list reads them
         * for the insertion and removal states.
         */
        private final ArrayList<SmartCardReader> inserted = new ArrayList<>();
        private final ArrayList<SmartCardReader> removed = new ArrayList<>();
        private boolean closed;

        @Override
        public List<CardTerminal> list(State state) throws CardException {
            ArrayList<CardTerminal> ret = new ArrayList<>();
            // Insertion and removal report only the readers changed at the last waitForChange.
            // Every other state is asked of each registered device.
            if (state == State.CARD_INSERTION || state == State.CARD_REMOVAL) {
                (state == State.CARD_INSERTION ? inserted : removed).forEach(r -> ret.add(r.getCardTerminal()));
                return ret;
            }
            synchronized (devices) {
                devices.forEach(d -> d.getScardReaders(state).forEach(r -> ret.add(r.getCardTerminal())));
            }
            return ret;
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            if (timeout < 0) {
                throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
            }
            if (closed) {
                throw cardException("comCardTerminals.waitForChange", SCARD_E_INVALID_HANDLE);
            }
            // A timeout of 0 means wait without limit, which is passed on as -1. For example, 250
            // is passed on unchanged as 250.
            ArrayList<SmartCardReader> changed = jSerialComm.Wait_All_Status_Change(timeout == 0 ? -1L : timeout);
            inserted.clear();
            removed.clear();
            for (SmartCardReader r : changed) {
                if (r.CardInserted()) {
                    inserted.add(r);
                }
                if (r.CardRemoved()) {
                    removed.add(r);
                }
                // This runs after both checks, so they still see the state as it was before this
                // copy.
                r.setCurrentState(r.getEventState());
            }
            return !changed.isEmpty();
        }

        public void close() throws comPCSCException {
            // A second close goes through check and throws SCARD_E_INVALID_HANDLE.
            if (closed) {
                check("comCardTerminals.close", SCARD_E_INVALID_HANDLE);
            }
            closed = true;
            ArrayList<jSerialComm> open;
            synchronized (devices) {
                // The devices are copied under the lock and closed outside it, so Close on each
                // device runs without holding devices.
                open = new ArrayList<>(devices);
            }
            open.forEach(jSerialComm::Close);
        }
    }

    public static class comCardTerminal extends CardTerminal {

        private final SmartCardReader reader;

        public comCardTerminal(SmartCardReader reader) {
            this.reader = reader;
        }

        public SmartCardReader getMaster() {
            return reader.getMaster();
        }

        @Override
        public String getName() {
            return reader.getReaderName();
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card present in " + getName());
            }
            // An ATR length of 0 makes connect reset the card first, since comCard copies the
            // first getCbAtr() bytes of the ATR buffer when it is built.
            if (reader.getCbAtr().intValue() == 0) {
                reader.getSocket().ExecuteInstruction(SmartCardReader.Instruction.RESET_CARD);
            }
            return new comCard(reader);
        }

        @Override
        public boolean isCardPresent() throws CardException {
            return reader.getEventState().isCardPresent();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitForCard(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitForCard(false, timeout);
        }

        private boolean waitForCard(boolean present, long timeout) throws CardException {
            if (timeout < 0) {
                throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
            }
            // With a timeout of 0 the loop never gives up. With 500 it returns false at the first
            // check at or after 500 ms, polling every STATUS_CHANGE_SLEEP milliseconds.
            long end = System.currentTimeMillis() + timeout;
            while (isCardPresent() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                try {
                    Thread.sleep(Socket.STATUS_CHANGE_SLEEP);
                } catch (InterruptedException ex) {
                    throw new CardException("Interrupted", ex);
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "COM2PCSC terminal " + getName();
        }
    }

    static class comCard extends Card {

        private final SmartCardReader reader;
        private final ATR atr;
        private final comCardChannel basicChannel = new comCardChannel(this);

        comCard(SmartCardReader reader) {
            this.reader = reader;
            this.atr = new ATR(Arrays.copyOf(reader.getRgbAtr(), reader.getCbAtr().intValue()));
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            // Protocol value 2 is reported as T=1, and any other value as T=0.
            return reader.getCurrentProtocol() == 2 ? "T=1" : "T=0";
        }

        @Override
        public CardChannel getBasicChannel() {
            return basicChannel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() throws CardException {
        }

        @Override
        public void endExclusive() throws CardException {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        @Override
        public void disconnect(boolean reset) throws CardException {
            // Without reset this does nothing; the card stays as it is.
            if (reset) {
                reader.getSocket().ExecuteInstruction(SmartCardReader.Instruction.RESET_CARD);
            }
        }
    }

    static class comCardChannel extends CardChannel {

        private final comCard card;

        comCardChannel(comCard card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            ByteBuffer receive = ByteBuffer.allocate(Socket.MAX_LENGTH);
            int length = transmit(ByteBuffer.wrap(command.getBytes()), receive);
            // A reply shorter than the two status bytes is a failed exchange. It is reported as
            // SCARD_E_NOT_TRANSACTED, since ResponseAPDU rejects fewer than two bytes.
            if (length < 2) {
                throw cardException("comCardChannel.transmit", SCARD_E_NOT_TRANSACTED);
            }
            return new ResponseAPDU(Arrays.copyOf(receive.array(), length));
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            try {
                // The socket writes the reply into response and returns its length. The response
                // buffer passed in by transmit(CommandAPDU) holds Socket.MAX_LENGTH bytes.
                return card.reader.getSocket().Transmit(command, response);
            } catch (comPCSCException ex) {
                throw new CardException("comCardChannel.transmit failed", ex);
            }
        }

        @Override
        public void close() throws CardException {
            // The basic channel cannot be closed, so close always throws IllegalStateException.
            throw new IllegalStateException("Cannot close the basic logical channel");
        }
    }
}
