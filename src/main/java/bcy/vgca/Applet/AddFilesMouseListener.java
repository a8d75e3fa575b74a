/*
 * Lets a mouse click on the component it is added to run the form's tableMouseClicked handler.
 */
package bcy.vgca.Applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse clicks to mainform.tableMouseClicked.
 */
final class AddFilesMouseListener extends MouseAdapter {

	private mainform form;

	AddFilesMouseListener(mainform form) {
		this.form = form;
	}

	public final void mouseClicked(MouseEvent event) {
		this.form.tableMouseClicked(event);
	}
}
