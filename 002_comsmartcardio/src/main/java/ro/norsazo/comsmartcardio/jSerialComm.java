/*
 * Drives one serial-attached card rack. Open configures the port, creates a master reader at
 * address 0 and one reader per address up to getMaxReaderCount, asks each reader for its status,
 * and registers the ones present in two static maps shared by all racks. PacketListener rebuilds
 * incoming bytes into frames: a sync byte, a four-byte header whose second byte is the payload
 * length, then the payload. Each frame goes to the socket of the reader whose address is its first
 * header byte. writeBytes spaces out sends relative to the last send and receive, and a scheduled
 * task sends keep-alives or reopens a quiet port. Close is reached from a disconnect event, a
 * failed reopen or a failed Open, and it marks every reader gone and unregisters it.
 */
package ro.norsazo.comsmartcardio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.sun.jna.IntegerType;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminals;

/**
 * Instances from checkSerialPort are unopened; nothing is read or written until Open succeeds.
 */
public class jSerialComm {

    /**
     * Milliseconds. The idle check runs at this period, a keep-alive goes out once the last send
     * is this old, silence for three times this (180000 ms) forces a reopen, and isTimeout
     * compares send and receive times against it.
     */
    public static final int READ_TIMEOUT = 60000;
    /**
     * Minimum gap in milliseconds between the last received byte and a new write.
     */
    public static final int SEND_TIMEOUT = 2;
    /**
     * Base gap in milliseconds after a send; writeBytes adds 0.08 ms for each byte of the previous
     * send.
     */
    public static final int WAIT_TIMEOUT = 10;

    public SerialPort serialPort;
    /**
     * Time of the last successful write in ms; it stays 0 until something is sent, and while it is
     * 0 no keep-alive goes out.
     */
    private long lastsend;
    /**
     * Length of the last successful write, used to stretch the gap before the next send.
     */
    private long lastsentbytescount;
    /**
     * Set by the listener on every chunk it reads; 0 means nothing has arrived since Open.
     */
    private long lastreceived;
    /**
     * Number of bytes the listener waits for before reading: 1 while hunting a sync byte, 4 for
     * the header, then the payload length.
     */
    private int waitbytes = 1;
    /**
     * Parse stage flags of the listener; all three are cleared together after each complete frame.
     */
    private boolean syncreceived;
    private boolean headerreceived;
    private boolean packetreceived;
    /**
     * Frame being assembled, header first with the payload appended; its first byte is the reader
     * address.
     */
    private byte[] buffer;
    /**
     * Reader at address 0, created by Open even when the port fails to open.
     */
    private SmartCardReader MasterReader;
    /**
     * Readers for addresses 1..getMaxReaderCount, with element i-1 holding address i; Close
     * replaces it with an empty list.
     */
    private ArrayList<SmartCardReader> ScardReaders;
    private boolean opened;
    private Reader_Type type;
    // Shared by the threads that open hotels, wait for changes and hear a hotel disconnect
    private static final Map<String, SmartCardReader> map = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by port name and reader index (see Get_ReaderIndexName); the listener routes frames
     * through it.
     */
    private static final Map<String, SmartCardReader> indexmap = Collections.synchronizedMap(new HashMap<>());

    public enum Reader_Type {

        /**
         * The byte values 0 and 1 are exposed through getValue.
         */
        LISLE(0), TACHOSAFE(1);

        private final byte value;

        private Reader_Type(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

    }

    /**
     * JNA integer that is 4 bytes on Windows and macOS and the size of the platform native long
     * elsewhere.
     */
    public static class Dword extends IntegerType {

        public static final int SIZE = (Platform.isWindows() || Platform.isMac()) ? 4 : NativeLong.SIZE;

        private static final long serialVersionUID = 1L;

        public Dword() {
            this(0);
        }

        public Dword(long value) {
            super(SIZE, value);
        }

        @Override
        public String toString() {
            // Prints the value in decimal.
            return String.format("%d", longValue());
        }
    }

    /**
     * Stores the port and type only; the port is neither configured nor opened here.
     */
    jSerialComm(SerialPort comPort, Reader_Type t) {
        type = t;
        serialPort = comPort;
    }

    /**
     * size is the total reader count across all racks and count is the number of readers already
     * initialised, so progress reports cover every rack. Throws IOException when the port cannot
     * be opened or a reader does not answer.
     */
    public void Open(int size, int count) throws IOException {
        syncreceived = false;
        headerreceived = false;
        packetreceived = false;
        // Line settings are applied before openPort: 115200 baud, 8 data bits, one stop bit, no
        // parity, with DTR and RTS raised.
        serialPort.setBaudRate(115200);
        serialPort.setNumDataBits(8);
        serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
        serialPort.setParity(SerialPort.NO_PARITY);
        serialPort.setDTR();
        serialPort.setRTS();
        // If the port still reports open, waits two seconds before opening; an interrupt restores
        // the interrupt flag and skips the rest of the wait.
        if (serialPort.isOpen()) {
            Smartcardio.getLogger().info("ComPort is not open: " + serialPort.getDescriptivePortName() + ". Wait 2 seconds.");
            try {
                Thread.sleep(2000);
            } catch (java.lang.InterruptedException ignore) {
                Thread.currentThread().interrupt();
                Smartcardio.getLogger().info("ComPort isopen thread was interrupted, failed to wait.");
            }
        }

        opened = serialPort.openPort();

        // Both are built before the open result is checked, so getMaster and getScardReaders still
        // work after a failure.
        MasterReader = new SmartCardReader(this, 0);
        ScardReaders = new ArrayList<>();

        if (opened) {
            Smartcardio.getLogger().info("ComPort Opened: " + serialPort.getDescriptivePortName());
            PacketListener listener = new PacketListener();
            // The listener is attached before any request is sent, so status replies during the
            // loop below are received.
            serialPort.addDataListener(listener);
            // Timers restart at zero, so isTimeout stays true until the first reply arrives.
            lastsend = 0;
            lastsentbytescount = 0;
            lastreceived = 0;
            if (type == Reader_Type.TACHOSAFE) {
                // TACHOSAFE racks get their clock set through the master reader before the readers
                // are polled.
                MasterReader.getSocket().setTime();
            }
            for (int i = 1; i <= getMaxReaderCount(); i++) {
                SmartCardReader scard = new SmartCardReader(this, i);
                // The reader is added to the list and to indexmap before its status request is
                // sent. The listener only routes address i when ScardReaders holds at least i
                // entries and indexmap has the entry.
                ScardReaders.add(scard);
                Set_Reader(scard.getCommPort().serialPort.getSystemPortName(), scard.getReaderNumber(), scard);
                scard.getSocket().ExecuteInstruction(SmartCardReader.Instruction.STATUS_REQUEST);
                // A closed port, or no reply since Open (isTimeout), aborts the whole rack: Close
                // unregisters the readers already added and the exception reaches the caller.
                if (!scard.getCommPort().isOpened() || scard.getCommPort().isTimeout()) {
                    Close();
                    throw new IOException("Port: " + serialPort.getSystemPortName() + " closed for Smart Card Rack.");
                }
                Smartcardio.logProgress("Initialazing " + scard.getReaderName() + " (" + i + "/" + getMaxReaderCount() + ")", count + i, size);
                // Only addresses that answered with something other than NO_CARD_READER_AT_ADDRESS
                // become visible by name in map.
                scard.setCurrentState(scard.getSocket().getInstruction().reader_status);
                if (scard.getCurrentState() != SmartCardReader.Reader_Status.NO_CARD_READER_AT_ADDRESS) {
                    map.put(scard.getReaderName(), scard);
                }
                if (scard.getSocket().getInstruction().reader_status == SmartCardReader.Reader_Status.CARD_PRESENT_IDLE
                        || scard.getSocket().getInstruction().reader_status == SmartCardReader.Reader_Status.CARD_PRESENT_INITIALISATION_FAILED
                        || scard.getSocket().getInstruction().reader_status == SmartCardReader.Reader_Status.CARD_PRESENT_BUSY
                        || scard.getSocket().getInstruction().reader_status == SmartCardReader.Reader_Status.CARD_PRESENT_RESPONSE) {
                    Smartcardio.logProgress("Reset Card " + scard.getReaderName() + " (" + i + "/" + getMaxReaderCount() + ")", count + i, size);

                    scard.getSocket().ExecuteInstruction(SmartCardReader.Instruction.RESET_CARD);
                }
            }
            // Any idle checker left from an earlier Open is shut down so only one runs per
            // instance; the new one first fires after READ_TIMEOUT and then every READ_TIMEOUT.
            if (CheckIdleScheduledExecutorService != null && !CheckIdleScheduledExecutorService.isShutdown()) {
                CheckIdleScheduledExecutorService.shutdown();
            }
            CheckIdleScheduledExecutorService = Executors.newScheduledThreadPool(1);
            CheckIdleScheduledFuture = CheckIdleScheduledExecutorService.scheduleAtFixedRate(new CheckIdleRunnable(), READ_TIMEOUT, READ_TIMEOUT, TimeUnit.MILLISECONDS);
            Smartcardio.addDevice(this);
        } else {
            // On failure the port is removed from Smartcardio and nothing is scheduled.
            Smartcardio.removeSerialPort(serialPort);
            throw new IOException("Couldn't open " + serialPort.getSystemPortName() + " serial port for Smart Card Rack.");
        }
    }

    private ScheduledExecutorService CheckIdleScheduledExecutorService;
    private ScheduledFuture<?> CheckIdleScheduledFuture;

    /**
     * Runs on the single scheduler thread. Every exception is caught and logged, because an
     * uncaught one would stop scheduleAtFixedRate from running it again.
     */
    private class CheckIdleRunnable implements Runnable {

        @Override
        public void run() {
            try {
                long time = System.currentTimeMillis();
                // Example: with READ_TIMEOUT 60000, more than 180000 ms without any byte triggers
                // a reopen. On success lastreceived is reset to now, so the next reopen waits
                // another full window. On failure the checker shuts itself down, and Reopen has
                // already closed the rack.
                if ((time - lastreceived) > READ_TIMEOUT * 3) {
                    Smartcardio.getLogger().info(serialPort.getSystemPortName() + ":" + "No keep alive response. Reopen port.");
                    if (Reopen()) {
                        lastreceived = time;
                    } else {
                        CheckIdleScheduledExecutorService.shutdown();
                    }
                } else if (getLastsend() != 0 && getLastsend() + READ_TIMEOUT <= time) {
                    byte[] buf;
                    switch (type) {
                        case LISLE:
                            // The LISLE keep-alive is a fixed five-byte frame.
                            buf = new byte[]{Socket.SYNC_LISLE, (byte) Socket.KEEP_ALIVE_READER, 0x00, 0x00, (byte) 0xB1};
                            break;
                        case TACHOSAFE:
                            // The TACHOSAFE keep-alive is nine bytes: sync, keep-alive address,
                            // length 4, a SET_TIME instruction byte, the time written from index 4
                            // by setTimetoArray, and the checksum at index 8.
                            buf = new byte[9];
                            byte sendcrc = 0x00;
                            byte i = 0;
                            buf[i++] = Socket.SYNC_TACHOSAFE;
                            buf[i++] = (byte) Socket.KEEP_ALIVE_READER;
                            buf[i++] = (byte) 0x04;
                            buf[i++] = new SmartCardReader.Instruction_Byte(SmartCardReader.Instruction.SET_TIME, SmartCardReader.Led_Control_Status.NOT_SET).getValue();
                            Socket.setTimetoArray(buf, i);
                            // last byte is the XOR of all preceding bytes
                            for (int j = 0; j < buf.length - 1; j++) {
                                sendcrc ^= buf[j];
                            }
                            buf[buf.length - 1] = sendcrc;
                            break;
                        default:
                            // Neither of the two types reaches this; an empty array would be
                            // written.
                            buf = new byte[]{};
                            break;
                    }
                    // writeBytes applies the usual send spacing and one reopen-and-retry; a result
                    // of -1 is only logged here.
                    if (writeBytes(buf, buf.length) == -1) {
                        Smartcardio.getLogger().info(serialPort.getSystemPortName() + ":Keep alive send error.");
                    } else {
                        Smartcardio.getLogger().info(serialPort.getSystemPortName() + ":Keep alive sent.");
                    }
                }
            } catch (Exception ex) {
                Smartcardio.getLogger().info("", ex);
            }
        }

    }

    /**
     * Can run on the listener thread (disconnect), the scheduler thread (failed reopen) or the
     * caller of Open. Each reader is set to NO_CARD_READER_AT_ADDRESS and has setChange called on
     * its socket before it leaves both maps.
     */
    public void Close() {
        serialPort.closePort();
        Smartcardio.getLogger().info("ComPort Closed: " + serialPort.getDescriptivePortName());
        opened = false;
        if (ScardReaders != null) {
            ScardReaders.forEach((reader) -> {
                reader.setEventState(SmartCardReader.Reader_Status.NO_CARD_READER_AT_ADDRESS);
                reader.getSocket().setChange();
                // The two-argument remove drops the name only while it still maps to this very
                // reader, leaving in place any other reader that has since taken the name.
                map.remove(reader.getReaderName(), reader);
                indexmap.remove(Get_ReaderIndexName(reader.getCommPort().serialPort.getSystemPortName(), reader.getReaderNumber()));
            });
        }
        // An empty list rather than null keeps getScardReaders and getSmartCardReaderCount usable
        // after closing.
        ScardReaders = new ArrayList<>();
        if (CheckIdleScheduledExecutorService != null && !CheckIdleScheduledExecutorService.isShutdown()) {
            CheckIdleScheduledExecutorService.shutdown();
        }
        Smartcardio.removeSerialPort(serialPort);
    }

    private final class PacketListener implements SerialPortDataListener {

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                Smartcardio.getLogger().info("ComPort disconnected: " + serialPort.getDescriptivePortName());
                jSerialComm.this.Close();
            } else if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                // Reads exactly waitbytes at a time, so each pass is one stage: a single byte
                // while hunting sync, the four header bytes, then the payload. A partial stage
                // stays in the port until more data arrives.
                while (serialPort.bytesAvailable() >= waitbytes) {
                    lastreceived = System.currentTimeMillis();
                    int startbyte = 0;
                    byte[] readBuffer = new byte[waitbytes];
                    int numRead = readBytes(readBuffer, waitbytes);
                    // A short read is logged, but parsing continues with the zero-filled rest of
                    // readBuffer.
                    if (numRead != waitbytes) {
                        Smartcardio.getLogger().error("Read error Read: {} , waited: {}", Helper.getHexString(readBuffer), waitbytes);
                    }
                    // look for a sync byte (0x55 or 0xAA)
                    if (!syncreceived) {
                        // Bytes that are not sync bytes are dropped here. A sync byte found in a
                        // one-byte read sets startbyte to 1, so the header check below is skipped
                        // and the next pass reads four header bytes.
                        for (int i = 0; i < readBuffer.length; i++) {
                            if (readBuffer[i] == Socket.SYNC_LISLE || readBuffer[i] == Socket.SYNC_TACHOSAFE) {
                                syncreceived = true;
                                startbyte = i + 1;
                                waitbytes = 4;
                                buffer = null;
                                break;
                            }
                        }
                    }
                    // read the header and the payload size
                    if (syncreceived && readBuffer.length > startbyte) {
                        if (!headerreceived) {
                            headerreceived = true;
                            // Header byte 1 is the payload length. Example: header 03 05 xx xx
                            // waits for 5 more bytes, which are appended to give a 9-byte frame
                            // for address 3. A length of 0 completes the frame at once.
                            if ((readBuffer[1 + startbyte] & 0xFF) == 0) {
                                packetreceived = true;
                                waitbytes = 0;
                            } else {
                                waitbytes = readBuffer[1] & 0xFF;
                            }
                            // The header bytes from startbyte onward begin the frame buffer.
                            buffer = new byte[readBuffer.length - startbyte];
                            System.arraycopy(readBuffer, startbyte, buffer, 0, readBuffer.length - startbyte);
                        } else {
                            packetreceived = true;
                        }
                    }
                    //get the rest of the bytes
                    if (packetreceived) {
                        // waitbytes still holds the payload length here; for a zero-length frame
                        // it is 0 and buffer is left as the bare header.
                        if (waitbytes > 0) {
                            byte[] header = new byte[buffer.length];
                            System.arraycopy(buffer, 0, header, 0, buffer.length);
                            buffer = new byte[header.length + readBuffer.length];
                            System.arraycopy(header, 0, buffer, 0, header.length);
                            System.arraycopy(readBuffer, 0, buffer, header.length, readBuffer.length);
                        }
                        //packet received
                        syncreceived = false;
                        // The state is reset before dispatch, so an exception in Data_Received
                        // cannot leave the parser mid-frame.
                        headerreceived = false;
                        packetreceived = false;
                        waitbytes = 1;
                        try {
                            // Address 0 goes to the master, and 1..getMaxReaderCount goes to the
                            // reader registered in indexmap for this port. KEEP_ALIVE_READER
                            // replies are only logged; other addresses are logged and dropped.
                            int address = buffer[0] & 0xFF;
                            if (address == 0) {
                                if (MasterReader != null) {
                                    MasterReader.getSocket().Data_Received(buffer);
                                } else {
                                    Smartcardio.getLogger().info("Master reader null: " + address + " data:" + Helper.getHexString(buffer));
                                }
                            } else if ((address - 1 < getMaxReaderCount() && ScardReaders != null && ScardReaders.size() >= address)) {
                                try {
                                    SmartCardReader reader = Get_Reader(serialPort.getSystemPortName(), address);
                                    if (reader == null) {
                                        Smartcardio.getLogger().error("Reader not found in map: " + serialPort.getSystemPortName() + " address: " + address + " data: " + Helper.getHexString(buffer));
                                    } else {
                                        reader.getSocket().Data_Received(buffer);
                                    }
                                } catch (java.lang.NullPointerException ex) {
                                    Smartcardio.getLogger().info("", ex);
                                }
                            } else if (address == Socket.KEEP_ALIVE_READER) {
                                Smartcardio.getLogger().info(serialPort.getSystemPortName() + ":Keep alive respons.");
                            } else {
                                Smartcardio.getLogger().info("No reader at address: " + address + " data:" + Helper.getHexString(buffer));
                            }
                        } catch (Exception ex) {
                            Smartcardio.getLogger().info("", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works in two passes. The first classifies ports and sums each rack's reader capacity into
     * size, so Open can report progress as a fraction of all readers. The second opens each rack,
     * with count set to the readers before it. A rack whose Open throws is logged, count is not
     * advanced, and the instance is still returned.
     */
    public static ArrayList<jSerialComm> getAllDevices() {
        int size = 0, count = 0;
        Smartcardio.getLogger().info("Using Library Version v" + SerialPort.getVersion());
        SerialPort[] ports = getPorts();
        Smartcardio.getLogger().info(Arrays.toString(ports));
        ArrayList<jSerialComm> ret = new ArrayList<>();
        jSerialComm newcom;
        for (SerialPort port : ports) {
            newcom = checkSerialPort(port);
            if (newcom != null) {
                ret.add(newcom);
                size+=newcom.getMaxReaderCount();
            }
        }
        for (jSerialComm jcom : ret) {
            try {
                jcom.Open(size, count);
                count+=jcom.getMaxReaderCount();
            } catch (IOException ex) {
                Smartcardio.getLogger().error(ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Returns the first port that checkSerialPort accepts, unopened, so the caller must Open it;
     * returns null when none matches.
     */
    public static jSerialComm getFirstDevice() {
        for (SerialPort port : getPorts()) {
            jSerialComm newcom = checkSerialPort(port);
            if (newcom != null) {
                return newcom;
            }
        }
        return null;
    }

    // The setting comsmartcardio.port=PATH,TYPE (TYPE is LISLE or TACHOSAFE) names the card hotel's
    // port in place of enumeration, for ports that jSerialComm cannot enumerate.
    private static SerialPort[] getPorts() {
        String setting = System.getProperty("comsmartcardio.port");
        if (setting == null) {
            return SerialPort.getCommPorts();
        }
        try {
            // Only the path before the first comma is used here; checkSerialPort reads the type.
            return new SerialPort[]{SerialPort.getCommPort(setting.split(",")[0])};
        } catch (SerialPortInvalidPortException ex) {
            // An unplugged hotel's port is gone, as it is from enumeration.
            return new SerialPort[0];
        }
    }

    /**
     * Returns an unopened instance or null. With the comsmartcardio.port setting, every port is
     * accepted and the text after the comma must be exactly LISLE or TACHOSAFE, or valueOf throws;
     * a setting without a comma throws ArrayIndexOutOfBoundsException. Otherwise the port
     * description must equal one of the listed strings exactly.
     */
    public static jSerialComm checkSerialPort(SerialPort port) {
        String setting = System.getProperty("comsmartcardio.port");
        if (setting != null) {
            return new jSerialComm(port, Reader_Type.valueOf(setting.split(",")[1]));
        }
        Smartcardio.getLogger().info("getDescriptivePortName: " + port.getDescriptivePortName() + " getSystemPortName: " + port.getSystemPortName() + " toString: " + port.toString() + " getPortDescription: " + port.getPortDescription() + " isOpen: " + port.isOpen());
        if (port.getPortDescription().equals("TachoSafe Card Hotel")) {
            return new jSerialComm(port, Reader_Type.TACHOSAFE);
        } else if (port.getPortDescription().equals("Smart Card Rack")) {
            return new jSerialComm(port, Reader_Type.LISLE);
        } else if (port.getPortDescription().equals("USB Serial Port") || port.getPortDescription().equals("VCP") || port.getPortDescription().equals("USB-Serial Controller") || port.getPortDescription().equals("USB HS SERIAL CONVERTER")) {
            //LISLE Smart Card Rack
            return new jSerialComm(port, Reader_Type.LISLE);
        }
        return null;
    }

    /**
     * Returns the library's read result: the number of bytes read, or -1 on error.
     */
    public final int readBytes(byte[] bytes, int l) {
        return serialPort.readBytes(bytes, l);
    }

    /**
     * Returns the number of bytes written, or -1 when the first write fails and the retry also
     * fails or is not attempted.
     */
    public final int writeBytes(byte[] bytes, int l) {
        int write;
        // Example: after a 50-byte send, waittimeout is 10 + round(4.0) = 14 ms. The loop sleeps
        // in 1 ms steps until 2 ms have passed since the last receive and 14 ms since the last
        // send; with lastsend at 0, the second condition is met at once.
        long waittimeout = WAIT_TIMEOUT + Math.round(lastsentbytescount * 0.08);
        while ((System.currentTimeMillis() - lastreceived) < SEND_TIMEOUT || (System.currentTimeMillis() - lastsend) < waittimeout) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Smartcardio.getLogger().error("", ex);
            }
        }
        write = serialPort.writeBytes(bytes, l);
        // On -1 the port is reopened and the write is tried once more. The retry's result is
        // returned but does not update lastsend or lastsentbytescount.
        if (write == -1) {
            Smartcardio.getLogger().info("Serial " + serialPort.getDescriptivePortName() + " port write error. Reopen it.");
            if (Reopen()) {
                write = serialPort.writeBytes(bytes, l);
                Smartcardio.getLogger().info("Serial port " + serialPort.getDescriptivePortName() + " second write error.");
            }
        } else {
            Smartcardio.getLogger().info(serialPort.getDescriptivePortName() + " send data: {}", Helper.getHexString(bytes));
            lastsend = System.currentTimeMillis();
            lastsentbytescount = l;
        }
        return write;
    }

    /**
     * Closes the port if it is open and opens it again; a failed open closes the whole rack
     * through cardHotelDisconnected, unregistering all its readers. Returns whether the port is
     * now open.
     */
    private boolean Reopen() {
        if (serialPort.isOpen()) {
            Smartcardio.getLogger().info("Port is open close it.");
            serialPort.closePort();
        }
        boolean open = serialPort.openPort();
        if (open) {
            Smartcardio.getLogger().info("Com port reopened: " + serialPort.getDescriptivePortName());
        } else {
            Smartcardio.getLogger().info("Com port reopen FAIL: " + serialPort.getDescriptivePortName());
            cardHotelDisconnected();
        }
        return open;
    }

    /**
     * Copies the readers of every rack in map, so the wait covers all open racks and skips
     * addresses with nothing at them.
     */
    public static ArrayList<SmartCardReader> Wait_All_Status_Change(long timeoutMs) {
        ArrayList<SmartCardReader> ScardReadersList = new ArrayList<>(map.values());
        return Socket.Wait_All_Status_Change(ScardReadersList, timeoutMs);
    }

    /**
     * Looks up a reader by name across all racks; logs and returns null when it is absent.
     */
    public static SmartCardReader Get_Reader(String name) {
        SmartCardReader sc = map.get(name);
        if (sc == null) {
            Smartcardio.getLogger().info("Can't find the reader: " + name + " map size: " + map.size());
        }
        return sc;
    }

    /**
     * Example: port COM3 and index 2 give the key COM3-2.
     */
    private static String Get_ReaderIndexName(String Comport, int index) {
        return Comport + "-" + index;
    }

    public static SmartCardReader Get_Reader(String Comport, int index) {
        return indexmap.get(Get_ReaderIndexName(Comport, index));
    }

    /**
     * A later call with the same port and index replaces the earlier reader.
     */
    public static void Set_Reader(String Comport, int index, SmartCardReader scard) {
        indexmap.put(Get_ReaderIndexName(Comport, index), scard);
    }

    public SmartCardReader getMaster() {
        return MasterReader;
    }

    /**
     * Lists readers that are present by all three of socket status, event state and current state.
     * ALL takes every such reader, CARD_PRESENT those whose socket status reports a card, and
     * CARD_ABSENT only NO_CARD_IN_READER; any other State gives an empty list.
     */
    public ArrayList<SmartCardReader> getScardReaders(CardTerminals.State state) {
        ArrayList<SmartCardReader> returnreaders = new ArrayList<>();
        if (ScardReaders == null) {
            return returnreaders;
        }
        ScardReaders.forEach(r -> {
            SmartCardReader.Reader_Status reader_status = r.getSocket().getInstruction().reader_status;
            if (reader_status != SmartCardReader.Reader_Status.NO_CARD_READER_AT_ADDRESS && r.getEventState() != SmartCardReader.Reader_Status.NO_CARD_READER_AT_ADDRESS && r.getCurrentState() != SmartCardReader.Reader_Status.NO_CARD_READER_AT_ADDRESS) {
                if (state == CardTerminals.State.ALL) {
                    returnreaders.add(r);
                } else if (state == CardTerminals.State.CARD_PRESENT && reader_status.isCardPresent()) {
                    returnreaders.add(r);
                } else if (state == CardTerminals.State.CARD_ABSENT && reader_status == SmartCardReader.Reader_Status.NO_CARD_IN_READER) {
                    returnreaders.add(r);
                }
            }
        });
        return returnreaders;
    }

    public long getLastsend() {
        return lastsend;
    }

    public boolean isOpened() {
        return opened;
    }

    public Reader_Type getType() {
        return type;
    }

    public String getName() {
        return serialPort.getSystemPortName();
    }

    /**
     * Requires Open to have run, since before it ScardReaders is null.
     */
    public int getSmartCardReaderCount() {
        return ScardReaders.size();
    }

    public void cardHotelDisconnected() {
        Close();
    }

    /**
     * True when nothing has arrived since Open, or when the last send is at least READ_TIMEOUT
     * after the last receive. Example: lastsend 100000 and lastreceived 30000 differ by 70000,
     * which is at least 60000, so the result is true.
     */
    public boolean isTimeout() {
        if (lastreceived == 0) {
            return true;
        }
        return (lastsend - lastreceived) >= READ_TIMEOUT;
    }

    /**
     * Capacity comes from Socket's per-type constants; Open polls addresses 1 through this value.
     */
    public int getMaxReaderCount() {
        switch (type) {
            case LISLE:
                return Socket.LISLE_READER_COUNT;
            case TACHOSAFE:
                return Socket.TACHOSAFE_READER_COUNT;
            default:
                return 0;
        }
    }

}
