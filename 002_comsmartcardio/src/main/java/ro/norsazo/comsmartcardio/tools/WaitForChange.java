/*
 * Command-line tool that registers the Smartcardio provider and gets a PC/SC terminal factory from
 * the provider named COM2PCSC. It prints the reader count and card insertions and removals, then
 * loops forever, reprinting whenever a change is reported.
 */
package ro.norsazo.comsmartcardio.tools;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ro.norsazo.comsmartcardio.Smartcardio;

public class WaitForChange {

	/**
	 * Maps each terminal to its name, in list order, so the list prints readably.
	 */
	private static List<String> terminalNames(final List<CardTerminal> terminals) {
		final List<String> names = new ArrayList<>(terminals.size());
		for (int i = 0; i < terminals.size(); i++) {
			final CardTerminal terminal = terminals.get(i);
			names.add(terminal.getName());
		}
		return names;
	}

	public static void main(String[] args) throws Exception {
		// The provider must be registered before getInstance looks it up by name.
		Security.addProvider(new Smartcardio());
		TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null,
				"COM2PCSC");
		CardTerminals terminals = factory.terminals();
		List<CardTerminal> found;
		List<CardTerminal> removed;
		List<CardTerminal> all;
		// Insertion and removal states refer to the latest waitForChange call, so this first
		// report comes before any such call.
		found = terminals.list(CardTerminals.State.CARD_INSERTION);
		removed = terminals.list(CardTerminals.State.CARD_REMOVAL);
		all = terminals.list(CardTerminals.State.ALL);
		System.out.format("Card reader count: %d\n"
				+ "Card inserted in %d readers: %s\n"
				+ "Cards removed from %d readers: %s%n", all.size(),
				found.size(), terminalNames(found), removed.size(), terminalNames(removed));
		while (true) {
			// The call times out after 1000 ms and returns false, so the loop just waits again.
			if (terminals.waitForChange(1000)) {
				found = terminals.list(CardTerminals.State.CARD_INSERTION);
				removed = terminals.list(CardTerminals.State.CARD_REMOVAL);
				all = terminals.list(CardTerminals.State.ALL);
				System.out.format("Card reader count: %d\n"
						+ "Card inserted in %d readers: %s\n"
						+ "Cards removed from %d readers: %s%n", all.size(),
						found.size(), terminalNames(found), removed.size(), terminalNames(removed));
			}
		}
	}

}
