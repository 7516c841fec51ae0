/*
 * Runs the COM2PCSC provider end to end against CardHotel instances that answer over socat
 * pseudo-terminals. The class starts one LISLE hotel, with a card in reader 1, and registers the
 * Smartcardio provider. Each test then calls open, which writes "DIR/ttyHOTEL,TYPE" into
 * comsmartcardio.port before asking TerminalFactory for PC/SC terminals from COM2PCSC. The
 * terminals are kept in a field so close can release them after each test. hotelCommands starts a
 * TACHOSAFE hotel of its own.
 */
package ro.norsazo.comsmartcardio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Security;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.CardHotel;
import stubs.CompanyCard;

// Runs the COM2PCSC provider against the card hotel stand-in on a socat pseudo-terminal pair.
@Timeout(60)
class Com2PcscTest {

    /**
     * Shared by all tests, so card changes persist between them: the test that fills reader 4
     * empties it again, which leaves only reader 1 filled, as listsReadersByState expects.
     */
    private static CardHotel lisle;
    private static File lisledir;
    private CardTerminals terminals;

    @BeforeAll
    static void startHotel() throws Exception {
        lisledir = Files.createTempDirectory("lisle").toFile();
        // start has socat link DIR/ttyHOTEL to DIR/ttySTUB, waits up to 5 s (50 checks, 100 ms
        // apart) for the link, and serves it on a daemon thread.
        lisle = CardHotel.start("LISLE", lisledir);
        lisle.insert(1);
        Security.addProvider(new Smartcardio());
    }

    private static String port(File dir, String type) {
        return new File(dir, "ttyHOTEL") + "," + type;
    }

    private CardTerminals open(File dir, String type) throws Exception {
        System.setProperty("comsmartcardio.port", port(dir, type));
        terminals = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC").terminals();
        return terminals;
    }

    @AfterEach
    void close() throws Exception {
        // JUnit makes a new instance for each test, so terminals stays null where open is never
        // called, as in the test that runs WaitForChange as its own process.
        if (terminals != null) {
            ((Smartcardio.comCardTerminals) terminals).close();
        }
    }

    private static List<String> names(List<CardTerminal> list) {
        return list.stream().map(CardTerminal::getName).collect(Collectors.toList());
    }

    private static SmartCardReader master(CardTerminals terminals) throws Exception {
        return ((Smartcardio.comCardTerminal) terminals.list().get(0)).getMaster();
    }

    @Test
    void listsReadersByState() throws Exception {
        long start = System.currentTimeMillis();
        open(lisledir, "LISLE");
        assertTrue(System.currentTimeMillis() - start < 20000, "240 addresses are asked without waiting out a timeout");
        // The hotel has readers only at addresses 1 to 4 and answers every other address with
        // NO_CARD_READER_AT_ADDRESS, so four terminals are listed.
        assertEquals(List.of("Lisle Smart Card Reader 1", "Lisle Smart Card Reader 2", "Lisle Smart Card Reader 3",
                "Lisle Smart Card Reader 4"), names(terminals.list()));
        assertEquals(List.of("Lisle Smart Card Reader 1"), names(terminals.list(CardTerminals.State.CARD_PRESENT)));
        assertEquals(3, terminals.list(CardTerminals.State.CARD_ABSENT).size());
    }

    @Test
    void waitForChangeToolPrintsInsertionAndRemoval() throws Exception {
        // Runs in a separate JVM with this classpath and the LISLE port; standard error is
        // discarded so an unread pipe cannot stall the tool.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dcomsmartcardio.port=" + port(lisledir, "LISLE"), "ro.norsazo.comsmartcardio.tools.WaitForChange")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(tool.getInputStream()));
            assertEquals("Card reader count: 4", out.readLine());
            assertEquals("Card inserted in 0 readers: []", out.readLine());
            // Read without checking, as is one line after each card change.
            out.readLine();
            lisle.insert(4);
            out.readLine();
            assertEquals("Card inserted in 1 readers: [Lisle Smart Card Reader 4]", out.readLine());
            assertEquals("Cards removed from 0 readers: []", out.readLine());
            // Restores the shared hotel to a card in reader 1 only.
            lisle.remove(4);
            out.readLine();
            assertEquals("Card inserted in 0 readers: []", out.readLine());
            assertEquals("Cards removed from 1 readers: [Lisle Smart Card Reader 4]", out.readLine());
        } finally {
            tool.destroy();
            tool.waitFor();
        }
    }

    @Test
    void connectReadsAtrAndTransmits() throws Exception {
        open(lisledir, "LISLE");
        Card card = terminals.list(CardTerminals.State.CARD_PRESENT).get(0).connect("*");
        // The hotel sends CompanyCard.ATR in the status frame it pushes on insertion, and again in
        // answer to a card reset.
        assertArrayEquals(CompanyCard.ATR, card.getATR().getBytes());
        ResponseAPDU select = card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x0C,
                new byte[]{(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F}));
        assertEquals(0x9000, select.getSW());
        // SELECT of file 0501 by identifier, whose status is not checked, then READ BINARY of 5
        // bytes from offset 0.
        card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[]{0x05, 0x01}));
        ResponseAPDU read = card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 5));
        assertEquals(0x9000, read.getSW());
        assertArrayEquals(new byte[]{CompanyCard.COMPANY, 0, 1, 0, 10}, read.getData());
    }

    @Test
    void hotelCommands() throws Exception {
        File dir = Files.createTempDirectory("tachosafe").toFile();
        CardHotel tachosafe = CardHotel.start("TACHOSAFE", dir);
        open(dir, "TACHOSAFE");
        Socket master = master(terminals).getSocket();
        assertTrue(master.isTachoSafeCardHotel());
        // Cleared so the assertion sees what setTime sends; the hotel reads the four SET_TIME data
        // bytes as a little-endian count of seconds.
        tachosafe.time = 0;
        master.setTime();
        long now = System.currentTimeMillis();
        // Expected is local time in seconds: with a +2 h offset and now = 1,000,000,000 ms,
        // (1,000,000,000 + 7,200,000) / 1000 = 1,007,200, give or take 5 s.
        assertEquals((now + TimeZone.getDefault().getOffset(now)) / 1000, tachosafe.time, 5);
        assertEquals("1.0", new String(master.readFWVersion()));
        master.restartCardHotel();
        // The hotel sends no answer to RESTART and counts it on its own thread, hence the pause
        // before restarts is read.
        Thread.sleep(500);
        assertEquals(1, tachosafe.restarts);
        tachosafe.insert(2);
        assertTrue(master.refreshSmartCardHotel());
        assertEquals(List.of("Tachosafe Smart Card Reader 2"), names(terminals.list(CardTerminals.State.CARD_PRESENT)));
    }

    // The hotel is sent a keep-alive after a minute without traffic, and its answer keeps the port from timing out.
    @Test
    @Timeout(90)
    void keepAlive() throws Exception {
        open(lisledir, "LISLE");
        jSerialComm port = master(terminals).getCommPort();
        // Taken as a baseline because earlier tests on the shared hotel may already have sent
        // keep-alives, each one to address 250.
        int keepalives = lisle.keepalives;
        // Just over one read timeout, in which exactly one keep-alive is expected; the sleep needs
        // the 90 s limit above.
        Thread.sleep(jSerialComm.READ_TIMEOUT + 2000);
        assertEquals(keepalives + 1, lisle.keepalives);
        assertFalse(port.isTimeout());
    }
}
