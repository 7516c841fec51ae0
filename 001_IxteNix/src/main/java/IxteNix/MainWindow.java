/*
 * The main window: the tree of smart card readers, an information text under it and the Add
 * button, which registers the unknown company card of the selected reader so that it shows as
 * known. Its methods may be called from any thread; they change the window on the event thread.
 */
package IxteNix;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MainWindow extends JFrame {
    private final JScrollPane scrollPane = new JScrollPane();
    SmartCardReaderTree tree;
    final JLabel information = new JLabel(" ");
    final JButton addButton = new JButton("Add");

    public MainWindow() {
        super("IxteNix");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addButton.setEnabled(false);
        addButton.addActionListener(e -> AddCompanyCard());
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(information, BorderLayout.CENTER);
        bottom.add(addButton, BorderLayout.EAST);
        add(scrollPane, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        setSize(480, 600);
    }

    /**
     * Shows a new tree of the given root.
     */
    public void UpdateSmartCardReaders(SmartCardReader root) {
        SwingUtilities.invokeLater(() -> {
            tree = new SmartCardReaderTree(root);
            scrollPane.setViewportView(tree);
            addButton.setEnabled(false);
        });
    }

    public void SetInformationText(String text) {
        SwingUtilities.invokeLater(() -> information.setText(text));
    }

    public void TerminalSelected(Terminal terminal) {
        SetInformationText(Main.messages.getString("LockedInTerminal") + ": " + terminal.getName());
    }

    public void EnableAddButton() {
        SwingUtilities.invokeLater(() -> addButton.setEnabled(true));
    }

    public void DisableAddButton() {
        SwingUtilities.invokeLater(() -> addButton.setEnabled(false));
    }

    private void AddCompanyCard() {
        SmartCardReader reader = (SmartCardReader) tree.getLastSelectedPathComponent();
        if (reader != null && reader.isUnknownCompanyCard()) {
            reader.getCompanycard().setKnown();
            addButton.setEnabled(false);
            tree.repaint();
        }
    }
}
