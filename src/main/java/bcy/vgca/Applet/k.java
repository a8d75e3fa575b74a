package bcy.vgca.Applet;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Forwards componentShown events to mainform.formComponentShown.
 */
final class k extends ComponentAdapter {

	private mainform form;

	k(mainform form) {
		super();
		this.form = form;
	}

	public final void componentShown(ComponentEvent event) {
		this.form.formComponentShown(event);
	}

}
