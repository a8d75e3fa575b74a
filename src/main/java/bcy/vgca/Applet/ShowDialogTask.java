/*
 * Runnable that creates the password dialog with a new, unshown parent frame and shows it; closing
 * the dialog's window exits the JVM.
 */
package bcy.vgca.Applet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class ShowDialogTask implements Runnable {

	public final void run() {
		frmpass dialog = new frmpass(new JFrame(), true);
		dialog.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		dialog.setVisible(true);
	}

}
