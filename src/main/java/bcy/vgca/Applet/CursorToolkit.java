package bcy.vgca.Applet;

import java.awt.Cursor;

import javax.swing.JRootPane;

/**
 * Shows the wait cursor over a root pane, through its glass pane, while a run blocks.
 */
final class CursorToolkit {

	static void startWaitCursor(JRootPane root) {
		root.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		root.getGlassPane().setVisible(true);
	}

	static void stopWaitCursor(JRootPane root) {
		root.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		root.getGlassPane().setVisible(false);
	}
}
