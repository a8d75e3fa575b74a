/*
 * Resets the form after a leader signing run so the file list and options can be edited again,
 * then reapplies the on/off rules from the applet parameters.
 */
package bcy.vgca.Applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RedoListener implements ActionListener {

    private mainform form;

    RedoListener(mainform form) {
        this.form = form;
    }

    @Override
    public final void actionPerformed(ActionEvent ev) {
        form.organizationButton.setEnabled(false);
        form.leaderButton.setEnabled(true);
        form.table.setEnabled(true);
        form.addButton.setEnabled(true);
        form.removeButton.setEnabled(true);
        form.checkStatusBox.setEnabled(true);
        form.timestampBox.setEnabled(true);

        // These checks mirror applyParameters and must come after the resets above, because they
        // override the enabled and visible states just set.
        if (form.leaderParam.contains("off")) {

            form.leaderButton.setVisible(false);
            form.organizationButton.setEnabled(true);

        }
        if (form.organizationParam.contains("off")) {
            form.organizationButton.setVisible(false);
        }
        if (form.leaderParam.contains("on") && form.organizationParam.contains("on")) {
            form.leaderButton.setVisible(true);
            form.organizationButton.setVisible(true);
            form.organizationButton.setEnabled(false);
        }

    }
}
