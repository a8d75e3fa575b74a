package bcy.vgca.Applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse clicks to mainform.tableMouseClicked.
 */
final class m extends MouseAdapter {

	private mainform form;

	m(mainform form) {
		super();
		this.form = form;
	}

	public final void mouseClicked(MouseEvent event) {
		this.form.tableMouseClicked(event);
	}
}
