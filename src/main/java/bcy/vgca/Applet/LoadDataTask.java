/*
 * Runnable that calls loadData on the given form when run.
 */
package bcy.vgca.Applet;

final class LoadDataTask implements Runnable {

	private mainform form;

	LoadDataTask(mainform form) {
		this.form = form;
	}

	public final void run() {
		this.form.loadData();
	}

}
