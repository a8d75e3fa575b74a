package bcy.vgca.Applet;

import javax.swing.JOptionPane;

/**
 * Message boxes shown over no parent window.
 */
final class MESSAGE_BOX {

	private static final String TITLE = "Th\u00f4ng b\u00e1o";

	static void ok(String message) {
		JOptionPane.showMessageDialog(null, message, TITLE, JOptionPane.INFORMATION_MESSAGE);
	}

	static void warning(String message) {
		JOptionPane.showMessageDialog(null, message, TITLE, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Returns the pane's answer: 0 for Yes, 1 for No.
	 */
	static int yesno(String message) {
		return JOptionPane.showConfirmDialog(null, message, TITLE, JOptionPane.YES_NO_OPTION);
	}
}
