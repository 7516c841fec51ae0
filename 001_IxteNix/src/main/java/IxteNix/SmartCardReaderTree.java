/*
 * Shows the smart card readers held under a SmartCardReader root as a single-selection Swing tree,
 * and sets each row's colour and tooltip from that reader's card state. Clicks act on the readers
 * themselves. A right click selects the row and runs the reader's insert or remove handling again.
 * A left click on a reader that getWorking ties to a terminal makes the main window select that
 * terminal. Each selection change switches the main window's add button on or off. The inner
 * classes reach the tree through the tree field, and one renderer instance draws every row.
 */
package IxteNix;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class SmartCardReaderTree extends JTree {
    /**
     * Both icons are loaded once per class. The plain reader icon goes to the renderer for leaves
     * and folders, and the rack icon replaces it for master readers after default rendering.
     */
    static final Icon smartCardIcon =  Globals.createImageIcon("images/smartcard_reader_16x16.png");
    static final Icon masterSmartCardIcon =  Globals.createImageIcon("images/smartcard_rack_16x16.png");

    /**
     * Alias of this, so the anonymous MouseAdapter can name the tree; inside the adapter, this
     * would be the adapter itself.
     */
    private JTree tree = this;
    public SmartCardReaderTree(SmartCardReader graphNode) {
        super(graphNode);

        // With single selection, getLastSelectedPathComponent in the listeners below always names
        // the one chosen reader.
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        SmartCardReaderRenderer renderer = new SmartCardReaderRenderer(smartCardIcon);

        this.setCellRenderer(renderer);

        addTreeSelectionListener(new SmartCardReaderSelectionListener());
        // More than one row means the expanded root already shows children. The root is then
        // hidden so the readers appear as top-level rows. With a single row the root stays
        // visible.
        if (tree.getRowCount() > 1) {
          expandRow(0);
          setRootVisible(false);
        }

        // JTree asks its renderer for per-row tooltips only while registered with the shared
        // ToolTipManager; without this, the tooltips set in the renderer never appear.
        ToolTipManager.sharedInstance().registerComponent(this);
        MouseListener ml = new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
              if (SwingUtilities.isRightMouseButton(e)) {
                  // Swing does not select a row on a right click, so the row under the pointer is
                  // selected here first. That also fires the selection listener before the reader
                  // is touched.
                  int selRow = tree.getRowForLocation(e.getX(), e.getY());
                  if (selRow != -1) {
                      tree.setSelectionRow(selRow);
                      SmartCardReader selectedSmartCardReader = (SmartCardReader)tree.getLastSelectedPathComponent();
                      // In serial-bridge mode the card is reconnected first, and a failed
                      // reconnect ends the click. Otherwise the insert or remove handler runs
                      // according to whether a card is connected now, so the node is brought back
                      // in line with the reader.
                      if(Main.CardReaders.isComsmartcardio() && ! (selectedSmartCardReader.ReconnectCard())){
                        return;
                      }
                      if (selectedSmartCardReader.isCardConnected()){
                          selectedSmartCardReader.CardInserted();
                      }
                      else {
                          selectedSmartCardReader.CardRemoved();
                      }
                  }
              } else if (SwingUtilities.isLeftMouseButton(e)) {
                  int selRow = tree.getRowForLocation(e.getX(), e.getY());
                  if (selRow != -1) {
                      tree.setSelectionRow(selRow);
                      SmartCardReader selectedSmartCardReader = (SmartCardReader)tree.getLastSelectedPathComponent();
                      // The left click does something only for a reader that getWorking ties to a
                      // terminal.
                      Terminal terminal = selectedSmartCardReader.getWorking();
                      if(terminal != null){
                        Main.MainWindow.TerminalSelected(terminal);
                      }
                  }
              }
          }
        };
        tree.addMouseListener(ml);

    }

    /**
     * Runs on every selection change, including the ones made by the mouse listener above.
     */
    class SmartCardReaderSelectionListener implements
             TreeSelectionListener {

        public void valueChanged(TreeSelectionEvent e) {
            SmartCardReader selectedSmartCardReader = (SmartCardReader)tree.getLastSelectedPathComponent();
            // Null when the selection is cleared.
            if(selectedSmartCardReader == null)
                return;
            // Skipped while Main.MainWindow is not yet set, so a tree built before the window
            // exists still works.
            if(Main.MainWindow != null){
                // Adding is only possible for an unknown company card
                if(selectedSmartCardReader.isUnknownCompanyCard()){
                    Main.MainWindow.EnableAddButton();
                }
                else{
                    Main.MainWindow.DisableAddButton();
                }
            }
            // Each selection also writes the reader name, card type, hex card number and error
            // text to standard output.
            System.out.println(selectedSmartCardReader.getName() + " Card Type : "
                    +selectedSmartCardReader.getCardtype() + " Card Number : "
                    + Globals.getHexString(selectedSmartCardReader.getCardnumber())
                    + " Error : "
                    + selectedSmartCardReader.getErrorString());
        }
    }

    /**
     * A single instance paints every row. Each branch below therefore sets both background
     * colours; dropping one would carry the previous row's colour over.
     */
    class SmartCardReaderRenderer extends DefaultTreeCellRenderer {

        public SmartCardReaderRenderer(Icon smartCardIcon) {
            setLeafIcon(smartCardIcon);
            setClosedIcon(smartCardIcon);
            setOpenIcon(smartCardIcon);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
               boolean sel, boolean expanded, boolean leaf, int row,
               boolean hasFocus) {
            SmartCardReader reader = (SmartCardReader)value;

            // Colours are chosen by precedence: error, then known company card (expired, locked in
            // a terminal, expiring, valid), then unknown company card, then non-company card, then
            // no card. Example: a known card that is both expiring and locked in a terminal shows
            // yellow, because the lock is tested first.
            if(reader.hasError()){
                setBackgroundNonSelectionColor(Color.RED);
                setBackgroundSelectionColor(Color.RED.darker());
            }
            else if(reader.isKnownCompanyCard()){
               if(reader.isExpiredCompanyCard()){
                   setBackgroundNonSelectionColor(Color.MAGENTA);
                   setBackgroundSelectionColor(Color.MAGENTA.darker());
               }
               else if(reader.getWorking() != null){
                   setBackgroundNonSelectionColor(Color.YELLOW);
                   setBackgroundSelectionColor(Color.YELLOW.darker());
               }
               else if(reader.isExpiringCompanyCard()){
                   setBackgroundNonSelectionColor(Color.CYAN);
                   setBackgroundSelectionColor(Color.CYAN.darker());
               }
               else{
                   setBackgroundNonSelectionColor(Color.GREEN);
                   setBackgroundSelectionColor(Color.GREEN.darker());
               }
            }
            else if(reader.isUnknownCompanyCard()){
                setBackgroundNonSelectionColor(Color.PINK);
                setBackgroundSelectionColor(Color.PINK.darker());
            }
            else if(reader.isNotCompanyCard()){
                setBackgroundNonSelectionColor(Color.ORANGE);
                setBackgroundSelectionColor(Color.ORANGE.darker());
            }
            else{
               setBackgroundNonSelectionColor(Color.WHITE);
               setBackgroundSelectionColor(Color.LIGHT_GRAY);
            }
            // The plain reader name is the tooltip unless the reader holds a company card with an
            // expiry date string; only that case gets the multi-line HTML form.
            String tooltip = reader.getName();
            if(reader.getCompanycard() != null && reader.getCompanycard().getCardExpiryDateString() != null){
                tooltip = "<html>";
                tooltip += Main.messages.getString("SmartCardReaders") + ":" + reader.getName();
                if(reader.getErrorString() != null) {
                   tooltip += "<br><b>" +  Main.messages.getString("ErrorTitle") + ":" + reader.getErrorString() + "</b>";
                }
                tooltip += "<br>" + Main.messages.getString("CompanyName") + ": " + reader.getCompanycard().getCompanyName();
                tooltip += "<br>" + Main.messages.getString("CardNumber") + ": " + reader.getCompanycard().getCardNumber();
                // The bold tag opened here for expiring or expired cards is closed by the status
                // line just below, which is added in exactly those two cases.
                tooltip += "<br>" + (reader.isExpiringCompanyCard() || reader.isExpiredCompanyCard() ? "<b>" : "") + Main.messages.getString("CardExpirationDate") + ": " + reader.getCompanycard().getCardExpiryDateString();
                // Remaining days are computed as expiry millis minus now, divided by 86,400,000
                // with integer division. Example: expiry 3.5 days ahead shows 3.
                if(reader.isExpiredCompanyCard()) {
                    tooltip += "<br>" + Main.messages.getString("CompanyCardExpired") + "</b>";
                }
                else  if (reader.isExpiringCompanyCard()){
                    // Remaining days until expiry
                    tooltip += "<br>" + String.format(Main.messages.getString("CompanyCardExpiring"), (reader.getCompanycard().getCardExpiryDate()-System.currentTimeMillis()) / (24L*3600*1000)) + "</b>";
                }
                if(reader.getWorking() != null){
                    tooltip += "<br>" + Main.messages.getString("LockedInTerminal")+ ": " + reader.getWorking().getName();
                }
                tooltip += "</html>";


            }
            else if(reader.getErrorString() != null) {
                // Without a dated company card, any error is appended to the name as "name -
                // error".
                tooltip += " - " + reader.getErrorString();
            }
            setToolTipText(tooltip);
            // super must run before setIcon, because it picks the leaf, open or closed icon and
            // would overwrite the rack icon. The background colours set above are read at paint
            // time.
            super.getTreeCellRendererComponent(tree, value, sel, expanded,
                         leaf, row, hasFocus);
            if (reader.isMasterReader()){
                setIcon(masterSmartCardIcon);
            }
            return this;
        }
    }

}
