package bcy.vgca.Applet;

/**
 * A Runnable that calls loadData on the given mainform.
 */
final class j implements Runnable {

	private mainform form;

	j(mainform form) {
		this.form = form;
	}

	public final void run() {
		this.form.loadData();
	}

}
