/*
 * Drives Socket with no hotel attached: each reader sits on a port that fails to open, and the
 * tests hand hotel frames straight to Data_Received. frame builds such frames with the LISLE or
 * TACHOSAFE checksum. insertCard feeds a no-card frame, then a card-present frame, and connects.
 * transmit runs a transmit on its own thread and injects the reply once that thread waits.
 * Together they check checksum rejection, an unresponsive card and the wake-up of
 * Wait_All_Status_Change.
 */
package ro.norsazo.comsmartcardio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ro.norsazo.comsmartcardio.jSerialComm.Reader_Type;

@Timeout(60)
class SocketTest {

    /**
     * A two-byte ATR with no TD bytes, so it names no protocol.
     */
    private static final byte[] ATR = {0x3B, 0x00};

    // A hotel whose port does not open still has its master reader, which Open makes first.
    private static SmartCardReader reader(Reader_Type type) {
        jSerialComm port = new jSerialComm(SerialPort.getCommPort("/dev/null"), type);
        // /dev/null is not a serial port, so Open throws IOException.
        assertThrows(IOException.class, () -> port.Open(1, 0));
        // Address 3 matches the address byte that frame writes.
        return new SmartCardReader(port, 3);
    }

    // A frame as the hotel sends it, without its sync byte, which still seeds the checksum.
    private static byte[] frame(Reader_Type type, int instruction, byte... data) {
        // Holds address, length, instruction, data and checksum; the sync byte is left out.
        byte[] f = new byte[data.length + 4];
        f[0] = 3;
        f[1] = (byte) data.length;
        f[2] = (byte) instruction;
        System.arraycopy(data, 0, f, 3, data.length);
        byte crc = type == Reader_Type.LISLE ? Socket.SYNC_LISLE : Socket.SYNC_TACHOSAFE;
        for (int i = 0; i < f.length - 1; i++) {
            crc = type == Reader_Type.LISLE ? (byte) (crc + f[i]) : (byte) (crc ^ f[i]);
        }
        // LISLE stores the negated byte sum and TACHOSAFE the XOR. For instruction 0x01 with no
        // data at address 3, LISLE sums 0x55 + 3 + 0 + 1 = 0x59 and stores 0xA7, while TACHOSAFE
        // gives 0xAA ^ 3 ^ 0 ^ 1 = 0xA8.
        f[f.length - 1] = type == Reader_Type.LISLE ? (byte) (0x100 - crc) : crc;
        return f;
    }

    private static Card insertCard(SmartCardReader reader) throws CardException {
        Reader_Type type = reader.getCommPort().getType();
        // 0x01 is a status request with status 1, no card; 0x05 then reports a card, with the ATR
        // as its data.
        reader.getSocket().Data_Received(frame(type, 0x01));
        reader.getSocket().Data_Received(frame(type, 0x05, ATR));
        return reader.getCardTerminal().connect("*");
    }

    // Transmits a SELECT and answers it with the given frame once the sender waits for it.
    private static ResponseAPDU transmit(SmartCardReader reader, Card card, byte[] answer) throws Exception {
        FutureTask<ResponseAPDU> task = new FutureTask<>(() -> card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00)));
        Thread sender = new Thread(task);
        sender.start();
        // The reply is fed only once the sender sits in a timed wait, which is taken to mean
        // transmit is waiting for its answer.
        while (sender.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        reader.getSocket().Data_Received(answer);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            // Unwraps the failure so that assertThrows sees the CardException itself.
            throw (Exception) ex.getCause();
        }
    }

    @Test
    void responseChecksumsOfBothHotelTypes() throws Exception {
        for (Reader_Type type : Reader_Type.values()) {
            SmartCardReader reader = reader(type);
            Card card = insertCard(reader);
            assertArrayEquals(ATR, card.getATR().getBytes());
            // An ATR that names no protocol means T=1 in a Tachosafe hotel and T=0 in a Lisle one
            assertEquals(type == Reader_Type.TACHOSAFE ? "T=1" : "T=0", card.getProtocol());
            // 0x45 is SEND_DATA with CARD_PRESENT_RESPONSE; the data is the byte 0x6F followed by
            // status word 9000.
            byte[] answer = frame(type, 0x45, (byte) 0x6F, (byte) 0x90, (byte) 0x00);
            ResponseAPDU response = transmit(reader, card, answer);
            assertEquals(0x9000, response.getSW());
            assertArrayEquals(new byte[]{0x6F}, response.getData());
            // Changing the checksum byte of the same frame makes the reply fail the check.
            answer[answer.length - 1]++;
            CardException ex = assertThrows(CardException.class, () -> transmit(reader, card, answer), type.name());
            assertEquals("SCARD_E_NOT_TRANSACTED", ex.getCause().getMessage());
        }
    }

    @Test
    void cardThatFailedInitialisationIsUnresponsive() throws Exception {
        SmartCardReader reader = reader(Reader_Type.LISLE);
        Card card = insertCard(reader);
        // A status request frame with status 3 for the connected card.
        reader.getSocket().Data_Received(frame(Reader_Type.LISLE, 0x03));
        CardException ex = assertThrows(CardException.class, () -> card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 2)));
        assertEquals("SCARD_W_UNRESPONSIVE_CARD", ex.getCause().getMessage());
    }

    @Test
    void statusFrameEndsTheWaitForChange() throws Exception {
        SmartCardReader reader = reader(Reader_Type.TACHOSAFE);
        reader.getSocket().Data_Received(frame(Reader_Type.TACHOSAFE, 0x01));
        // Records the no-card state as already seen, so only later frames count as changes.
        reader.setCurrentState(reader.getEventState());
        for (int status : new int[]{0x05, 0x01}) {
            Thread hotel = new Thread(() -> {
                try {
                    // The frame comes 500 ms later, while Wait_All_Status_Change is already
                    // waiting.
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
                reader.getSocket().Data_Received(frame(Reader_Type.TACHOSAFE, status, status == 0x05 ? ATR : new byte[0]));
            });
            hotel.start();
            long start = System.currentTimeMillis();
            ArrayList<SmartCardReader> changed = Socket.Wait_All_Status_Change(new ArrayList<>(List.of(reader)), 20000);
            // Well under the 20 s timeout, so the return came from the frame.
            assertTrue(System.currentTimeMillis() - start < 10000, "woken by the status frame");
            assertEquals(List.of(reader), changed);
            assertTrue(status == 0x05 ? reader.CardInserted() : reader.CardRemoved());
            // Acknowledges the change before the next round, which removes the card.
            reader.setCurrentState(reader.getEventState());
        }
    }
}
