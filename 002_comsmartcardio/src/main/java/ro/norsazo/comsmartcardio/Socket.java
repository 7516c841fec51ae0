/*
 * Frames instructions for a chain of serial smart-card readers, sends them and matches the
 * replies, for two port types that differ in sync byte and checksum: LISLE uses an additive
 * checksum, TACHOSAFE an XOR. A caller thread enters send_read, which writes a frame through send
 * and then waits on this object's monitor. The port's receive path calls Data_Received, which
 * parses the reply into the shared address, length, instruction, data and msgok fields, updates
 * the owning SmartCardReader's state and ATR, and wakes the waiter. Status changes set a
 * per-socket flag and a static flag, which Wait_All_Status_Change polls to report which readers
 * changed.
 */
package ro.norsazo.comsmartcardio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimeZone;
import ro.norsazo.comsmartcardio.SmartCardReader.Instruction;
import ro.norsazo.comsmartcardio.SmartCardReader.Instruction_Byte;
import ro.norsazo.comsmartcardio.SmartCardReader.Led_Control_Status;
import ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status;
import ro.norsazo.comsmartcardio.jSerialComm.Dword;
import ro.norsazo.comsmartcardio.jSerialComm.Reader_Type;

import static ro.norsazo.comsmartcardio.SmartCardReader.Instruction.EXECUTE_COMMAND;
import static ro.norsazo.comsmartcardio.SmartCardReader.Instruction.FW_VERSION_REQUEST;
import static ro.norsazo.comsmartcardio.SmartCardReader.Instruction.RESET_CARD;
import static ro.norsazo.comsmartcardio.SmartCardReader.Instruction.SEND_DATA;
import static ro.norsazo.comsmartcardio.SmartCardReader.Instruction.SET_TIME;
import static ro.norsazo.comsmartcardio.SmartCardReader.Instruction.STATUS_REQUEST;
import static ro.norsazo.comsmartcardio.SmartCardReader.Led_Control_Status.NOT_SET;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.CARD_PRESENT_BUSY;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.CARD_PRESENT_INITIALISATION_FAILED;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.CARD_PRESENT_RESPONSE;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.INSTRUCTION_ACCEPTED;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NAK_CARD_COMMUNICATION_TIMEOUT;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NAK_INSTRUCTION_NOT_SUPPORTED;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NAK_INVALID_MESSAGE;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NAK_MESSAGE_TO_LONG;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NAK_MESSAGE_TO_SHORT;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NAK_WRONG_CHECKSUM;
import static ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status.NO_CARD_IN_READER;

public class Socket {

    static final byte SYNC_LISLE = (byte) 0x55;
    static final byte SYNC_TACHOSAFE = (byte) 0xAA;
    /**
     * Counts sync, address, length, instruction and checksum bytes, so an outgoing frame is
     * payload plus 5 bytes; received buffers lack the sync byte, hence HEADER_SIZE - 1 there.
     */
    static final byte HEADER_SIZE = 5;
    static final int MAX_LENGTH = 256;
    static final int LISLE_READER_COUNT = 240;
    static final int TACHOSAFE_READER_COUNT = 40;
    static final int KEEP_ALIVE_READER = 250;
    static final int STATUS_CHANGE_SLEEP = 200;
    /**
     * Milliseconds send_read waits for a reply to one instruction.
     */
    static final int KEEP_ALIVE_TIME = 60000;
    private int address;
    private int length;
    private byte crc;
    private boolean msgok;
    private Instruction_Byte instruction;
    private byte[] data;
    private final jSerialComm CommPort;
    private final SmartCardReader smartcardreader;
    /**
     * Set by send after each write and cleared by Data_Received when a reply ends the exchange, so
     * a non-null value after the wait means no ending reply arrived.
     */
    private Instruction sent_instruction;
    private boolean change = false;
    /**
     * Shared by every socket; volatile because the receive path sets it while
     * Wait_All_Status_Change polls it from another thread.
     */
    private static volatile boolean globalchange = false;
    /**
     * Wait condition of send_read; set true before every notify.
     */
    private boolean replied;

    Socket(SmartCardReader smartcard) {
        smartcardreader = smartcard;
        CommPort = smartcard.getCommPort();
    }

    public void Data_Received(byte[] received) {
        // Uses the same monitor as send_read, so this runs only while the sender is inside wait or
        // not sending at all.
        synchronized (this) {
            // Frame without sync byte: address, length, instruction, data[length], checksum
            if (received.length < HEADER_SIZE - 1
                    || (received[1] & 0xFF) > received.length - (HEADER_SIZE - 1)) {
                Smartcardio.getLogger().error("Received malformed frame {} Data: {}", CommPort.getName(), Helper.getHexString(received));
                return;
            }
            // Past the check, a 6-byte buffer allows a length byte of at most 2, so copying length
            // bytes from index 3 stays in bounds; the checksum is always taken from the last byte.
            int i = 0;
            address = received[i++] & 0xFF;
            length = received[i++] & 0xFF;
            instruction = new Instruction_Byte(received[i++]);
            data = new byte[length];
            System.arraycopy(received, i, data, 0, length);
            // Checksum is seeded with the sync byte, which is not part of the received buffer
            switch (CommPort.getType()) {
                case LISLE:
                    crc = SYNC_LISLE;
                    for (i = 0; i < (received.length - 1); i++) {
                        crc = (byte) (crc + received[i]);
                    }
                    // Accepts when sync, frame bytes and checksum sum to 0 modulo 256: if the
                    // bytes before the checksum sum to 0x166, crc is 0x66 and the checksum must be
                    // 0x9A.
                    msgok = ((byte) (0x100 - crc) == received[received.length - 1]);
                    break;
                case TACHOSAFE:
                    crc = SYNC_TACHOSAFE;
                    for (i = 0; i < (received.length - 1); i++) {
                        crc = (byte) (crc ^ received[i]);
                    }
                    // The XOR of the sync byte and every byte before the checksum must equal the
                    // checksum.
                    msgok = (crc == received[received.length - 1]);
                    break;
            }
            if (data.length > 0) {
                if (instruction.isError()) {
                    Smartcardio.getLogger().error("Received {} Address: {} {} Data: {}", CommPort.getName(), address, instruction, Helper.getHexString(data));
                } else {
                    Smartcardio.getLogger().info("Received {} Address: {} {} Data: {}", CommPort.getName(), address, instruction, Helper.getHexString(data));
                }
            } else {
                if (instruction.isError()) {
                    Smartcardio.getLogger().error("Received {} Address: {} {}", CommPort.getName(), address, instruction);
                } else {
                    Smartcardio.getLogger().info("Received {} Address: {} {}", CommPort.getName(), address, instruction);
                }
            }
            // A plain acceptance is not a reader state, so only other differing statuses replace
            // the stored event state and raise the change flags.
            if (instruction.reader_status != smartcardreader.getEventState() && instruction.reader_status != INSTRUCTION_ACCEPTED) {
                if (smartcardreader.getEventState() == NO_CARD_IN_READER
                        && instruction.reader_status == CARD_PRESENT_RESPONSE) {
                    // A card appearing in an empty reader reports its ATR as the payload.
                    smartcardreader.setRgbAtr(data);
                    smartcardreader.setCbAtr(new Dword(data.length));
                }
                smartcardreader.setEventState(instruction.reader_status);
                setChange();
            }
            // A reset answered with a card response carries the new ATR and ends the exchange.
            if (sent_instruction == RESET_CARD
                    && instruction.reader_status == CARD_PRESENT_RESPONSE) {
                smartcardreader.setRgbAtr(data);
                smartcardreader.setCbAtr(new Dword(data.length));
                sent_instruction = null;
            }
            // For these three instructions an acceptance is the full reply, so the waiter wakes
            // while sent_instruction stays set.
            if (instruction.reader_status == INSTRUCTION_ACCEPTED
                    && (sent_instruction == RESET_CARD
                    || sent_instruction == SET_TIME
                    || sent_instruction == FW_VERSION_REQUEST)) {
                replied = true;
                notify();
            }
            // Any other status ends the exchange, except a busy card while an instruction is
            // outstanding, which keeps the waiter waiting for the real answer.
            if (instruction.reader_status != INSTRUCTION_ACCEPTED
                    && (instruction.reader_status != CARD_PRESENT_BUSY
                    || sent_instruction == null)) {
                sent_instruction = null;
                replied = true;
                notify();
            }
            // Negative acknowledgements always end the exchange.
            if (instruction.reader_status == NAK_INSTRUCTION_NOT_SUPPORTED
                    || instruction.reader_status == NAK_INVALID_MESSAGE
                    || instruction.reader_status == NAK_MESSAGE_TO_SHORT
                    || instruction.reader_status == NAK_MESSAGE_TO_LONG
                    || instruction.reader_status == NAK_WRONG_CHECKSUM
                    || instruction.reader_status == NAK_CARD_COMMUNICATION_TIMEOUT) {
                sent_instruction = null;
                replied = true;
                notify();
            }
        }
    }

    /**
     * Sleeps in 200 ms steps until any socket raises the static change flag or the timeout runs
     * out, then returns the readers whose insert, remove, connect or disconnect checks report
     * true, clearing their flags. It always sleeps at least once, even with a timeout of 0.
     */
    public static ArrayList<SmartCardReader> Wait_All_Status_Change(ArrayList<SmartCardReader> readers, long timeout) {
        ArrayList<SmartCardReader> changedreaders = new ArrayList<>();
        // Reset so that only changes raised after this call end the wait early.
        globalchange = false;
        // A timeout of -1 waits without limit
        do {
            try {
                Thread.sleep(STATUS_CHANGE_SLEEP);
                if (timeout != -1L) {
                    timeout -= STATUS_CHANGE_SLEEP;
                    // A remaining 199 ms drops to exactly -1, which would read as "wait forever",
                    // so it becomes 0 and the loop ends.
                    if (timeout == -1L) {
                        timeout = 0;
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and stops waiting, but changed readers are still
                // collected.
                Thread.currentThread().interrupt();
                break;
            }
        } while (!globalchange && ((timeout > 0) || (timeout == -1L)));
        readers.forEach((r) -> {
            if (r.CardInserted() || r.CardRemoved() || r.CardReaderConnected() || r.CardReaderDisconnected()) {
                changedreaders.add(r);
                r.getSocket().clearChange();
            }
        });
        return changedreaders;
    }

    /**
     * Sends the remaining bytes of send as one SEND_DATA frame and, on a valid card response,
     * copies the payload into receive and returns its byte count; otherwise returns 0.
     */
    public int Transmit(ByteBuffer send, ByteBuffer receive) throws Smartcardio.comPCSCException {
        if (instruction.reader_status == CARD_PRESENT_INITIALISATION_FAILED) {
            Smartcardio.check("Socket.Transmit", Smartcardio.SCARD_W_UNRESPONSIVE_CARD);
        }
        // Reading advances send's position to its limit.
        byte[] b = new byte[send.remaining()];
        send.get(b);
        send_read(SEND_DATA, b);
        if (msgok && instruction.reader_status == CARD_PRESENT_RESPONSE) {
            receive.put(data);
            return length;
        } else {
            return 0;
        }
    }

    public void ExecuteInstruction(Instruction instruction) {
        send_read(instruction, new byte[0]);
    }

    /**
     * Writes the low 32 bits of l in little-endian order, e.g. 0x12345678 gives 78 56 34 12; the
     * array needs four bytes from offset.
     */
    public static void WriteLongToArrayLE(final long l, byte[] array, int offset) {

        int i = offset;

        array[i++] = (byte) (l & 0xff);
        array[i++] = (byte) ((l & 0xff00) >> 8);
        array[i++] = (byte) ((l & 0xff0000) >> 16);
        array[i++] = (byte) ((l & 0xff000000L) >> 24);
    }

    // Writes the current local time, in seconds, as 4 little-endian bytes
    public static void setTimetoArray(byte[] Buff, int index) {
        long millis, seconds;
        millis = System.currentTimeMillis();
        TimeZone defaultTimeZone = TimeZone.getDefault();
        int offset = defaultTimeZone.getOffset(millis);
        // The zone offset at this instant, daylight saving included, shifts epoch time to local
        // time; an offset of 3,600,000 ms adds 3600 seconds.
        seconds = (millis + offset) / 1000L;

        WriteLongToArrayLE(seconds, Buff, index);
    }

    /**
     * Sends the local time as a 4-byte payload and waits; an acceptance alone counts as the reply.
     */
    public void setTime() {
        byte[] Buff = new byte[4];
        setTimetoArray(Buff, 0);
        send_read(SET_TIME, Buff);
    }

    /**
     * Uses send rather than send_read, so it returns without waiting for any reply.
     */
    public void restartCardHotel() {
        byte[] Buff = "RESTART".getBytes();
        send(EXECUTE_COMMAND, Buff);
        Smartcardio.getLogger().info("Tachosafe Card Hotel Restarted: {}", CommPort.getName());
    }

    /**
     * Reopens the port sized for the type's maximum reader count; returns false and logs if
     * closing or opening throws IOException.
     */
    public boolean refreshSmartCardHotel() {
        try {
            CommPort.Close();
            CommPort.Open(getMaxReaderCount(), 0);
            return true;
        } catch (IOException ex) {
            Smartcardio.getLogger().error(ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the payload of the last received frame when its checksum was valid, else an empty
     * array.
     */
    public byte[] readFWVersion() {
        byte[] Buff = new byte[0];
        send_read(FW_VERSION_REQUEST, Buff);
        if (msgok) {
            return data;
        } else {
            return new byte[0];
        }
    }

    public boolean isTachoSafeCardHotel() {
        return (CommPort.getType() == Reader_Type.TACHOSAFE);
    }

    /**
     * Returns 0 for any type other than the two known ones.
     */
    public int getMaxReaderCount() {
        switch (CommPort.getType()) {
            case LISLE:
                return LISLE_READER_COUNT;
            case TACHOSAFE:
                return TACHOSAFE_READER_COUNT;
        }
        return 0;
    }

    public int getReaderCount() {
        return CommPort.getSmartCardReaderCount();
    }

    /**
     * Holds this monitor from writing until the wait ends, so Data_Received cannot record a reply
     * before replied is reset.
     */
    public void send_read(Instruction instruction, byte[] data) {
        synchronized (this) {
            send(instruction, data);
            try {
                // Safe to reset after send because Data_Received needs this monitor, which is
                // released only inside wait.
                msgok = false;
                replied = false;
                long timeout;
                switch (instruction) {
                    case GLOBAL_READER_STATUS:
                        // A global status scales the wait with the chain, e.g. 40 readers give 40
                        // × 60000 = 2,400,000 ms; with no readers the timeout is 0 and no wait
                        // happens.
                        timeout = getReaderCount() * KEEP_ALIVE_TIME;
                        break;
                    default:
                        timeout = KEEP_ALIVE_TIME;
                        break;
                }
                // A wakeup without a reply waits again for the rest of the time
                for (long end = System.currentTimeMillis() + timeout; !replied && timeout > 0; timeout = end - System.currentTimeMillis()) {
                    wait(timeout);
                }
                // With sent_instruction still set, a timeout is logged unless the last status was
                // an acceptance of reset, set-time or firmware request.
                if ((sent_instruction != null) && (this.instruction != null) && (this.instruction.reader_status != null)) {
                    if (instruction != null) {
                        if (this.instruction.reader_status != INSTRUCTION_ACCEPTED
                                || instruction != RESET_CARD && instruction != SET_TIME && instruction != FW_VERSION_REQUEST) {
                            Smartcardio.getLogger().error("Read Timeout error {} time: {}s address: {} Instruction: {} Data: {}", CommPort.getName(), KEEP_ALIVE_TIME / 1000, address, instruction, Helper.getHexString(data));
                        }
                    }
                } else if (this.instruction == null) {
                    if (instruction != RESET_CARD && instruction != SET_TIME) {
                        Smartcardio.getLogger().error("Read Timeout error {} time: {}s address: {} Instruction: {} Data: {}", CommPort.getName(), KEEP_ALIVE_TIME / 1000, address, instruction, Helper.getHexString(data));
                    }
                }
            } catch (InterruptedException ex) {
                msgok = false;
                Smartcardio.getLogger().info("", ex);
            }
        }
    }

    /**
     * Builds sync, address, length, instruction and payload, appends the type's checksum and
     * writes the frame without waiting.
     */
    private void send(Instruction instruction, byte[] data) {
        final byte[] com = new byte[data.length + HEADER_SIZE];
        int i = 0;

        byte sendcrc = 0;
        switch (CommPort.getType()) {
            case LISLE:
                com[i++] = SYNC_LISLE;
                break;
            case TACHOSAFE:
                com[i++] = SYNC_TACHOSAFE;
                break;
        }
        com[i++] = (byte) address;
        // Holds only the low 8 bits, so a payload over 255 bytes would carry a wrong length.
        com[i++] = (byte) (data.length & 0xFF);
        com[i++] = (new Instruction_Byte(instruction, NOT_SET)).getValue();
        System.arraycopy(data, 0, com, i, data.length);
        // Last byte holds the checksum over the whole frame
        switch (CommPort.getType()) {
            case LISLE:
                // The sum starts at 0 but includes the sync byte at index 0, matching the receive
                // side's seed; bytes summing to 0x166 give checksum 0x9A.
                for (i = 0; i < com.length - 1; i++) {
                    sendcrc = (byte) (sendcrc + com[i]);

                }
                com[com.length - 1] = (byte) (0x100 - sendcrc);
                break;
            case TACHOSAFE:
                for (i = 0; i < com.length - 1; i++) {
                    sendcrc = (byte) (sendcrc ^ com[i]);

                }
                com[com.length - 1] = sendcrc;
                break;
        }

        // Serialises writes among threads locking the same port object; sent_instruction is
        // recorded under the same lock.
        synchronized (CommPort) {
            CommPort.writeBytes(com, com.length);
            sent_instruction = instruction;
        }
        if (data.length > 0) {
            Smartcardio.getLogger().info("Sent {} Address: {} Instruction: {} Data: {}", CommPort.getName(), address, instruction, Helper.getHexString(data, 0, data.length, " "));
        } else {
            Smartcardio.getLogger().info("Sent {} Address: {} Instruction: {}", CommPort.getName(), address, instruction);
        }
    }

    /**
     * Before any reply, stores a default of "no reader at address", which also makes later null
     * checks on the field in send_read false.
     */
    public Instruction_Byte getInstruction() {
        if (instruction == null) {
            instruction = new Instruction_Byte(STATUS_REQUEST, Led_Control_Status.NOT_SET, Reader_Status.NO_CARD_READER_AT_ADDRESS);
        }
        return instruction;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * Raises this socket's flag and the static flag, then repeats on the master's socket unless
     * this socket is that one.
     */
    public void setChange() {
        change = true;
        globalchange = true;
        if (this != smartcardreader.getMaster().getSocket()) {
            smartcardreader.getMaster().getSocket().setChange();
        }
    }

    /**
     * Clears the static flag too, so clearing any one reader also clears the change another reader
     * raised.
     */
    public void clearChange() {
        change = false;
        globalchange = false;
        if (this != smartcardreader.getMaster().getSocket()) {
            smartcardreader.getMaster().getSocket().clearChange();
        }
    }
}
