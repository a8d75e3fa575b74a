/*
 * Swing action that passes any event it receives to the given dialog's cmdClose method.
 */
package bcy.vgca.Applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CloseDialogAction extends AbstractAction {

	private frmpass dialog;

	CloseDialogAction(frmpass dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent event) {
		this.dialog.cmdClose();
	}

}
