/*
 * Each test starts a fresh applet with chosen on/off parameters, drives it by posted clicks and
 * answered dialogs, and reads button and table state back on the event thread. The tests cover how
 * the parameters set the signing buttons, the order and filtering of added files, multi-row
 * removal, and how redo lifts the lock left by leader signing.
 */
package bcy.vgca.Applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/** Start, add, remove and redo, through the applet as the page stand-in starts it. */
public class FormTest extends AppletDriver {

    @Test
    public void startAppliesTheOnOffParameters() throws Exception {
        mainform form = start("off", "on");
        assertEquals("leader hidden, organization enabled", "false true true",
                onEdt(() -> form.leaderButton.isVisible() + " " + form.organizationButton.isVisible() + " " + form.organizationButton.isEnabled()));
        closeWindows();
        // OFF in capitals still hides the organization button, so the parameter is matched without
        // regard to case; closing the first applet's windows keeps start from finding that applet
        // again.
        mainform second = start("on", "OFF");
        assertEquals("organization hidden", "true false",
                onEdt(() -> second.leaderButton.isVisible() + " " + second.organizationButton.isVisible()));
        closeWindows();
        // With both on, organization signing stays disabled until the leader has signed.
        mainform third = start("on", "on");
        assertEquals("both shown, organization waits", "true true false",
                onEdt(() -> third.leaderButton.isVisible() + " " + third.organizationButton.isVisible() + " " + third.organizationButton.isEnabled()));
    }

    @Test
    public void addPutsNewPdfsOnTopSkipsListedAndWarnsOfEmpty() throws Exception {
        mainform form = start("on", "on");
        File a = pdf("a.pdf"), b = pdf("b.pdf"), empty = new File(dir, "empty.PDF");
        empty.createNewFile();
        click(form.addButton);
        FileFilter filter = choose(a, b);
        // The offered filter takes the uppercase .PDF file and folders, and rejects other
        // extensions.
        assertTrue(filter.accept(empty) && filter.accept(dir));
        assertFalse(filter.accept(new File(dir, "a.txt")));
        click(form.addButton);
        choose(a, empty);
        assertTrue(answer(0).contains("empty.PDF"));
        robot.waitForIdle();
        // a.pdf, already listed, is not added twice, and the empty file is warned of yet still
        // listed; each new file goes on top, giving empty, b, a.
        assertEquals("[" + empty + ", " + b + ", " + a + "]", onEdt(() -> form.table.getModel().getRowCount() == 3
                ? "[" + form.table.getValueAt(0, 0) + ", " + form.table.getValueAt(1, 0) + ", " + form.table.getValueAt(2, 0) + "]" : null));
    }

    @Test
    public void removeDropsEverySelectedRow() throws Exception {
        mainform form = start("on", "on");
        File a = pdf("a.pdf"), b = pdf("b.pdf"), c = pdf("c.pdf");
        addFiles(form, a, b, c);
        onEdt(() -> {
            // Rows read c, b, a, so selecting 0 and 2 picks c and a and leaves only b.
            form.table.setRowSelectionInterval(0, 0);
            form.table.addRowSelectionInterval(2, 2);
            return null;
        });
        click(form.removeButton);
        robot.waitForIdle();
        assertEquals("1 " + b, onEdt(() -> form.table.getRowCount() + " " + form.table.getValueAt(0, 0)));
    }

    @Test
    public void redoUnlocksTheFormAfterLeaderSigning() throws Exception {
        mainform form = start("on", "on");
        addFiles(form, pdf("a.pdf"));
        click(form.leaderButton);
        chooseCertificate(AN);
        answer(0);
        assertEquals("locked", "false false true", onEdt(() -> form.table.isEnabled() + " " + form.leaderButton.isEnabled() + " " + form.organizationButton.isEnabled()));
        click(form.redoButton);
        robot.waitForIdle();
        // Redo unlocks the table, add, leader and time-stamp controls and disables organization
        // signing again.
        assertEquals("true true true false true", onEdt(() -> form.table.isEnabled() + " " + form.addButton.isEnabled() + " "
                + form.leaderButton.isEnabled() + " " + form.organizationButton.isEnabled() + " " + form.timestampBox.isEnabled()));
    }
}
