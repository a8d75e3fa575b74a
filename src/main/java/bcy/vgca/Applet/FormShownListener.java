/*
 * Runs the form's formComponentShown handler each time the component this adapter is registered on
 * becomes shown.
 */
package bcy.vgca.Applet;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Forwards componentShown events to mainform.formComponentShown.
 */
final class FormShownListener extends ComponentAdapter {

	private mainform form;

	FormShownListener(mainform form) {
		this.form = form;
	}

	public final void componentShown(ComponentEvent event) {
		this.form.formComponentShown(event);
	}

}
