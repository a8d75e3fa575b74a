package bcy.vgca.Applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A Swing action that asks the frmpass dialog to close itself.
 */
final class g extends AbstractAction {

	private frmpass dialog;

	g(frmpass dialog) {
		super();
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent event) {
		this.dialog.cmdClose();
	}

}
