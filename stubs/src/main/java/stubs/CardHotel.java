/*
 * Stand-in for a card hotel (Lisle "Smart Card Rack" or Tachosafe "TachoSafe Card Hotel"), a
 * device that is not rebuilt here. It serves one end of a pseudo-terminal pair that it has socat
 * make, DIR/ttySTUB, while the program under test opens the other, DIR/ttyHOTEL, and
 * answers the hotel's serial frames: sync (0x55 Lisle with an additive checksum, 0xAA Tachosafe
 * with an XOR checksum), address, length, instruction byte (bits 7-5 instruction, 4-0 status),
 * data, checksum. Readers 1 to 4 are present and the other addresses have none; a card goes into
 * reader N on an "insert N [TYPE NUMBER YYYY-MM-DD COMPANY NAME]" line on standard input (without
 * the data, a company card valid for a year) and comes out on "remove N", and each change is
 * pushed as a status frame. It answers the keep-alive at address 250, and it ends with
 * its standard input.
 *
 * java -cp stubs/target/stubs.jar stubs.CardHotel LISLE|TACHOSAFE DIR
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;

public class CardHotel implements Runnable {

    static final int READERS = 4;
    static final int NO_CARD_READER_AT_ADDRESS = 0, NO_CARD_IN_READER = 1, CARD_PRESENT_IDLE = 2,
            CARD_PRESENT_RESPONSE = 5, INSTRUCTION_ACCEPTED = 6, NAK_INSTRUCTION_NOT_SUPPORTED = 24,
            NAK_WRONG_CHECKSUM = 28;
    static final int STATUS_REQUEST = 0, RESET_CARD = 1, SEND_DATA = 2, SET_TIME = 3,
            EXECUTE_COMMAND = 6, FW_VERSION_REQUEST = 7;
    private final boolean tachosafe;
    private final DataInputStream in;
    private final OutputStream out;
    private final CompanyCard[] cards = new CompanyCard[READERS + 1];
    public volatile int restarts;
    public volatile int keepalives;
    public volatile long time;

    public CardHotel(String type, InputStream in, OutputStream out) {
        this.tachosafe = type.equals("TACHOSAFE");
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public static CardHotel start(String type, File dir) throws IOException, InterruptedException {
        File stub = new File(dir, "ttySTUB");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=" + new File(dir, "ttyHOTEL"),
                "pty,raw,echo=0,ignoreeof,link=" + stub).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 50 && !stub.exists(); i++) {
            Thread.sleep(100);
        }
        CardHotel hotel = new CardHotel(type, new FileInputStream(stub), new FileOutputStream(stub));
        Thread thread = new Thread(hotel, "Card hotel");
        thread.setDaemon(true);
        thread.start();
        return hotel;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File dir = new File(args[1]);
        dir.mkdirs();
        CardHotel hotel = start(args[0], dir);
        System.out.println(args[0] + " card hotel on " + new File(dir, "ttyHOTEL"));
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 6);
            if (words.length == 2 && words[0].equals("insert")) {
                hotel.insert(Integer.parseInt(words[1]));
            } else if (words.length == 6 && words[0].equals("insert")) {
                hotel.insert(Integer.parseInt(words[1]), new CompanyCard(Integer.parseInt(words[2]), words[3],
                        words[5], LocalDate.parse(words[4]).toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC)));
            } else if (words.length == 2 && words[0].equals("remove")) {
                hotel.remove(Integer.parseInt(words[1]));
            } else {
                System.out.println("insert N [TYPE NUMBER YYYY-MM-DD COMPANY NAME] | remove N");
            }
        }
        System.exit(0);
    }

    // A company card numbered after its reader, valid for a year.
    public void insert(int reader) throws IOException {
        insert(reader, new CompanyCard(CompanyCard.COMPANY, String.format("RO%014d", reader), "Transport " + reader,
                System.currentTimeMillis() / 1000 + 365 * 86400L));
    }

    public void insert(int reader, CompanyCard card) throws IOException {
        cards[reader] = card;
        send(reader, STATUS_REQUEST, CARD_PRESENT_RESPONSE, CompanyCard.ATR);
    }

    public void remove(int reader) throws IOException {
        cards[reader] = null;
        send(reader, STATUS_REQUEST, NO_CARD_IN_READER, new byte[0]);
    }

    @Override
    public void run() {
        try {
            while (true) {
                int sync = in.read();
                if (sync < 0) {
                    return;
                }
                if ((byte) sync != (tachosafe ? (byte) 0xAA : 0x55)) {
                    continue;
                }
                int address = in.read(), length = in.read(), instruction = in.read();
                byte[] data = new byte[length];
                in.readFully(data);
                int checksum = in.read();
                byte[] frame = new byte[length + 5];
                frame[0] = (byte) sync;
                frame[1] = (byte) address;
                frame[2] = (byte) length;
                frame[3] = (byte) instruction;
                System.arraycopy(data, 0, frame, 4, length);
                if (checksum(frame) != (byte) checksum) {
                    send(address, instruction >> 5, NAK_WRONG_CHECKSUM, new byte[0]);
                } else {
                    answer(address, (instruction >> 5) & 0x07, data);
                }
            }
        } catch (IOException ex) {
            System.err.println("Card hotel stopped: " + ex);
        }
    }

    private void answer(int address, int instruction, byte[] data) throws IOException {
        boolean reader = address >= 1 && address <= READERS;
        CompanyCard card = reader ? cards[address] : null;
        switch (instruction) {
            case SET_TIME:
                time = (data[0] & 0xFFL) | (data[1] & 0xFFL) << 8 | (data[2] & 0xFFL) << 16 | (data[3] & 0xFFL) << 24;
                send(address, instruction, INSTRUCTION_ACCEPTED, new byte[0]);
                return;
            case FW_VERSION_REQUEST:
                send(address, instruction, INSTRUCTION_ACCEPTED, "1.0".getBytes(StandardCharsets.US_ASCII));
                return;
            case EXECUTE_COMMAND:
                if (new String(data, StandardCharsets.US_ASCII).equals("RESTART")) {
                    restarts++;
                    return;
                }
                break;
            default:
                break;
        }
        if (address == 250) {
            keepalives++;
        }
        if (address == 250 || address == 0) {
            send(address, instruction, INSTRUCTION_ACCEPTED, new byte[0]);
        } else if (!reader) {
            send(address, instruction, NO_CARD_READER_AT_ADDRESS, new byte[0]);
        } else if (card == null) {
            send(address, instruction, instruction == STATUS_REQUEST || instruction == RESET_CARD
                    || instruction == SEND_DATA ? NO_CARD_IN_READER : NAK_INSTRUCTION_NOT_SUPPORTED, new byte[0]);
        } else if (instruction == STATUS_REQUEST) {
            send(address, instruction, CARD_PRESENT_IDLE, new byte[0]);
        } else if (instruction == RESET_CARD) {
            card.reset();
            send(address, instruction, CARD_PRESENT_RESPONSE, CompanyCard.ATR);
        } else if (instruction == SEND_DATA) {
            send(address, instruction, CARD_PRESENT_RESPONSE, card.process(data));
        } else {
            send(address, instruction, NAK_INSTRUCTION_NOT_SUPPORTED, new byte[0]);
        }
    }

    private byte checksum(byte[] frame) {
        byte crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc = tachosafe ? (byte) (crc ^ frame[i]) : (byte) (crc + frame[i]);
        }
        return tachosafe ? crc : (byte) (0x100 - crc);
    }

    private void send(int address, int instruction, int status, byte[] data) throws IOException {
        byte[] frame = new byte[data.length + 5];
        frame[0] = tachosafe ? (byte) 0xAA : 0x55;
        frame[1] = (byte) address;
        frame[2] = (byte) data.length;
        frame[3] = (byte) ((instruction & 0x07) << 5 | status & 0x1F);
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = checksum(frame);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }
}
