/*
 * Removes the rows selected in the file table when the Delete button is clicked.
 */
package bcy.vgca.Applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.DefaultTableModel;

/*
 * Selecting the Delete button will remove the selected files from the list.
 */
final class DeleteMouseListener extends MouseAdapter {

    private mainform form;

    DeleteMouseListener(mainform form) {
        this.form = form;
    }

    @Override
    public final void mouseClicked(MouseEvent ev) {

        DefaultTableModel model = (DefaultTableModel) form.table.getModel();
        int[] rows = form.table.getSelectedRows();
        int len = rows.length;
        for (int i = 0; i < len; i++) {
            // Each pass removes the lowest selected row. The table drops that index from its
            // selection and shifts the rest down, so one pass per originally selected row removes
            // all of them.
            model.removeRow(form.table.getSelectedRow());
        }
    }
}
