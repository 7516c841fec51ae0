/*
 * The tests run in a fixed order against one program started once in start(), and each test builds
 * on the state the one before left behind: cards removed and put back, pcscd restarted, a company
 * card registered. The reader threads work in the background, so every check first polls with
 * WaitFor until the expected state appears. Swing state is read on the event thread through
 * OnEventThread. Render asks the tree's renderer how a reader's row looks, and Click sends a
 * synthetic mouse click to a row. The last test unplugs the hotel and rebuilds the list, so it has
 * to stay last.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubs.CardHotel;
import stubs.CompanyCard;

/**
 * Starts the program through Main.main under Xvfb with the readers of a running pcscd (the
 * vsmartcard virtual readers, a vicc card in the first) and of the card hotel stand-in: a company
 * card valid for a year in reader 1, an expired one in 2, one expiring in 10 days in 3 and a
 * driver card in 4.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ReadersTest {
    /**
     * Seconds in a day, because the hotel's expiry dates are given in seconds since 1970, as now
     * below shows.
     */
    private static final long DAY = 86400;
    private static CardHotel hotel;
    private static Process vicc;
    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("hotel").toFile();
        hotel = CardHotel.start("LISLE", dir);
        // The current time in seconds. Card 2 expired a day ago. Card 3 gets an extra 3600 seconds
        // on top of ten days, so it is still just over ten days from expiry when test 1 checks its
        // tool tip.
        long now = System.currentTimeMillis() / 1000;
        // Slot 1 gets the hotel's default card, which test 1 expects to read as company Transport
        // 1 with number RO00000000000001 and to show as unknown.
        hotel.insert(1);
        hotel.insert(2, new CompanyCard(CompanyCard.COMPANY, "RO00000000000002", "Old Transport", now - DAY));
        hotel.insert(3, new CompanyCard(CompanyCard.COMPANY, "RO00000000000003", "Soon Transport", now + 10 * DAY + 3600));
        hotel.insert(4, new CompanyCard(CompanyCard.DRIVER, "RO00000000000004", "", now + 365 * DAY));
        StartVicc();
        // This must be set before Main.main. It points at the hotel's serial device file in the
        // temporary directory, with a name after the comma.
        System.setProperty("comsmartcardio.port", new File(dir, "ttyHOTEL") + ",LISLE");
        Main.main(new String[0]);
        // This waits for both the last hotel reader to exist and the vicc card to be read, so
        // every test starts with all readers filled in.
        WaitFor(() -> Reader("Lisle Smart Card Reader 4") != null && Reader("Virtual PCD 00 00").isNotCompanyCard());
    }

    @AfterAll
    static void stop() {
        vicc.destroy();
        Main.MainWindow.dispose();
    }

    // Debian's vicc imports Crypto, which Debian ships as Cryptodome.
    private static void StartVicc() throws Exception {
        Path lib = Paths.get("target", "vicc");
        Files.createDirectories(lib);
        // NOFOLLOW_LINKS makes a link left by an earlier run count as present even if its target
        // is gone, so createSymbolicLink does not fail on a second run.
        if (!Files.exists(lib.resolve("Crypto"), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(lib.resolve("Crypto"), Paths.get("/usr/lib/python3/dist-packages/Cryptodome"));
        }
        ProcessBuilder builder = new ProcessBuilder("vicc").inheritIO();
        // This puts the virtualsmartcard modules and the directory that holds the Crypto link on
        // the Python path of vicc.
        builder.environment().put("PYTHONPATH", "/usr/lib/python3/site-packages/virtualsmartcard:" + lib.toAbsolutePath());
        vicc = builder.start();
    }

    private static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(100);
        }
    }

    private static SmartCardReader Reader(String name) {
        return SmartCardReader.map.get(name);
    }

    private static <T> T OnEventThread(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        // The invokeAndWait lambda cannot throw checked exceptions. The result and any exception
        // therefore leave it through one-element arrays, and the exception is thrown again on the
        // test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    // The one renderer paints every row, so what it gives for the reader is read on the event thread.
    private static <T> T Render(SmartCardReader reader, Function<DefaultTreeCellRenderer, T> value) throws Exception {
        // The arguments ask for the row as not selected, not expanded, a leaf, row 0 and without
        // focus.
        return OnEventThread(() -> value.apply((DefaultTreeCellRenderer) Main.MainWindow.tree.getCellRenderer()
                .getTreeCellRendererComponent(Main.MainWindow.tree, reader, false, false, true, 0, false)));
    }

    private static void Click(SmartCardReader reader, int button) throws Exception {
        OnEventThread(() -> {
            SmartCardReaderTree tree = Main.MainWindow.tree;
            TreePath path = new TreePath(reader.getPath());
            // The parent is expanded first, because getPathBounds gives null for a row that is not
            // visible.
            tree.expandPath(path.getParentPath());
            Rectangle r = tree.getPathBounds(path);
            // The click lands 5 pixels inside the row, at half its height. Button 3 with
            // BUTTON3_DOWN_MASK is a right click, and anything else is sent as button 1.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                    r.x + 5, r.y + r.height / 2, 1, false, button));
            return null;
        });
    }

    private static boolean AddEnabled() {
        try {
            return OnEventThread(() -> Main.MainWindow.addButton.isEnabled());
        } catch (Exception ex) {
            // The checked exception is wrapped so that AddEnabled can be used as a BooleanSupplier
            // in WaitFor.
            throw new IllegalStateException(ex);
        }
    }

    @Test
    @Order(1)
    public void treeListsTheVirtualReadersAndTheHotelReadersUnderTheirRack() throws Exception {
        SmartCardReader root = SmartCardReaders.getRoot();
        // The root lists the two virtual readers first and the hotel rack as its third child.
        assertEquals("Virtual PCD 00 00", root.getChildAt(0).toString());
        assertEquals("Virtual PCD 00 01", root.getChildAt(1).toString());
        SmartCardReader rack = (SmartCardReader) root.getChildAt(2);
        assertTrue(rack.isMasterReader());
        assertEquals(4, rack.getChildCount());
        assertSame(SmartCardReaderTree.masterSmartCardIcon, Render(rack, DefaultTreeCellRenderer::getIcon));
        assertSame(SmartCardReaderTree.smartCardIcon, Render(Reader("Lisle Smart Card Reader 1"), DefaultTreeCellRenderer::getIcon));

        // The expected colours are orange for a card that is not a company card (the vicc card,
        // the driver card in 4), white for an empty reader and pink for an unknown company card.
        assertEquals(Color.ORANGE, Render(Reader("Virtual PCD 00 00"), DefaultTreeCellRenderer::getBackgroundNonSelectionColor));
        assertEquals(Color.WHITE, Render(Reader("Virtual PCD 00 01"), DefaultTreeCellRenderer::getBackgroundNonSelectionColor));
        assertEquals(Color.ORANGE, Render(Reader("Lisle Smart Card Reader 4"), DefaultTreeCellRenderer::getBackgroundNonSelectionColor));
        assertEquals(Color.PINK, Render(Reader("Lisle Smart Card Reader 1"), DefaultTreeCellRenderer::getBackgroundNonSelectionColor));
        String unknown = Render(Reader("Lisle Smart Card Reader 1"), DefaultTreeCellRenderer::getToolTipText);
        assertTrue(unknown.contains("Company name: Transport 1"));
        assertTrue(unknown.contains("Card number: RO00000000000001"));
        assertTrue(Render(Reader("Lisle Smart Card Reader 2"), DefaultTreeCellRenderer::getToolTipText).contains("The company card has expired."));
        assertTrue(Render(Reader("Lisle Smart Card Reader 3"), DefaultTreeCellRenderer::getToolTipText).contains("The company card expires in 10 days."));
    }

    @Test
    @Order(2)
    public void cardsInsertedAndRemovedChangeTheirRowAndAreQueued() throws Exception {
        // The queue is cleared so that the contains checks below only see changes made by this
        // test.
        Main.Mainconnection.companyCardChanges.clear();
        SmartCardReader reader = Reader("Lisle Smart Card Reader 1");
        hotel.remove(1);
        // This waits for two things: the reader has dropped its company card, and it has been
        // queued on the main connection.
        WaitFor(() -> reader.getCompanycard() == null && Main.Mainconnection.companyCardChanges.contains(reader));
        assertEquals(Color.WHITE, Render(reader, DefaultTreeCellRenderer::getBackgroundNonSelectionColor));
        hotel.insert(1);
        WaitFor(() -> reader.getCompanycard() != null);

        SmartCardReader virtual = Reader("Virtual PCD 00 00");
        // Stopping vicc takes the card out of the first virtual reader, and it should then be
        // queued like a hotel change.
        vicc.destroy();
        WaitFor(() -> !virtual.isNotCompanyCard() && Main.Mainconnection.companyCardChanges.contains(virtual));
        StartVicc();
        WaitFor(() -> virtual.isNotCompanyCard());
    }

    @Test
    @Order(3)
    public void aRestartedPcscServiceRebuildsTheList() throws Exception {
        SmartCardReader before = Reader("Virtual PCD 00 00");
        vicc.destroy();
        new ProcessBuilder("pkill", "-x", "pcscd").start().waitFor();
        // A new SmartCardReader under the same name shows that the list was rebuilt after pcscd
        // stopped.
        WaitFor(() -> Reader("Virtual PCD 00 00") != before);
        // pgrep exits with 0 while a process matches. The loop therefore waits until the old pcscd
        // is gone before a new one is started.
        while (new ProcessBuilder("pgrep", "-x", "pcscd").start().waitFor() == 0) {
            Thread.sleep(100);
        }
        assertEquals(0, new ProcessBuilder("pcscd").inheritIO().start().waitFor());
        StartVicc();
        WaitFor(() -> Reader("Virtual PCD 00 00").isNotCompanyCard());
        assertNotSame(before, Reader("Virtual PCD 00 00"));

        // Both monitors still run: a hotel card change is still seen.
        hotel.remove(4);
        WaitFor(() -> !Reader("Lisle Smart Card Reader 4").isNotCompanyCard());
        // Checking that the rebuild left no size error while the hotel readers changed.
        assertFalse(SmartCardReaders.isSizeerror());
        hotel.insert(4, new CompanyCard(CompanyCard.DRIVER, "RO00000000000004", "", System.currentTimeMillis() / 1000 + 365 * DAY));
        WaitFor(() -> Reader("Lisle Smart Card Reader 4").isNotCompanyCard());
    }

    @Test
    @Order(4)
    public void rightClickReconnectsAndAddMakesTheSelectedUnknownCompanyCardKnown() throws Exception {
        SmartCardReader expiring = Reader("Lisle Smart Card Reader 3");
        // This drops the card locally while it is still in slot 3. Only the right click below can
        // bring it back, by reconnecting and reading again.
        expiring.CardRemoved();
        Click(expiring, 3);
        WaitFor(() -> expiring.getCompanycard() != null);

        Click(Reader("Lisle Smart Card Reader 4"), 1);
        WaitFor(() -> Main.MainWindow.tree.getLastSelectedPathComponent() == Reader("Lisle Smart Card Reader 4"));
        // A driver card is not an unknown company card, so selecting reader 4 keeps Add disabled.
        assertFalse(AddEnabled());
        Click(expiring, 1);
        WaitFor(() -> AddEnabled());
        // doClick runs the button's action on the event thread. The action marks the selected
        // card's number as known, disables the button and repaints the tree; a known card is shown
        // cyan.
        OnEventThread(() -> { Main.MainWindow.addButton.doClick(); return null; });
        assertTrue(expiring.isKnownCompanyCard());
        assertFalse(AddEnabled());
        assertEquals(Color.CYAN, Render(expiring, DefaultTreeCellRenderer::getBackgroundNonSelectionColor));
    }

    @Test
    @Order(5)
    public void getSmartCardValuesCountsTheRootsChildren() {
        // The two virtual readers, one with a card that is no company card, and the rack.
        assertArrayEquals(new byte[] {3, 0, 0, 1}, SmartCardReaders.getSmartCardValues());
    }

    @Test
    @Order(6)
    public void anUnpluggedHotelLeavesTheTreeAndStaysOutOfARebuild() throws Exception {
        SmartCardReader rack = (SmartCardReader) Reader("Lisle Smart Card Reader 1").getParent();
        // pkill -f matches the whole command line, so this kills the process that serves the
        // hotel's serial device path.
        new ProcessBuilder("pkill", "-f", new File(dir, "ttyHOTEL").getPath()).start().waitFor();
        WaitFor(() -> Reader("Lisle Smart Card Reader 4") == null);
        // The child count is read while holding the Main.CardReaders monitor.
        synchronized (Main.CardReaders) {
            assertEquals(0, rack.getChildCount());
        }

        Main.CardReaders.UpdateSmartCardReaders();
        // After the rebuild only the two virtual readers remain, and the map no longer holds hotel
        // readers.
        assertEquals(2, SmartCardReaders.getRoot().getChildCount());
        assertNull(Reader("Lisle Smart Card Reader 1"));
    }
}
