/*
 * Signs every listed PDF as the leader step. It then either hands the results straight to the web
 * page or unlocks the organization step. After the confirmation dialog, each table path is read
 * fully into memory and signed into a temporary file. The original and signed paths go into
 * parallel lists on the form, which OrganizationSignListener later reads. When organization
 * signing is switched off, the signed bytes are Base64-encoded into one string passed to a page
 * script; otherwise the form is locked so the second step signs exactly this set.
 */
package bcy.vgca.Applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.table.DefaultTableModel;

/*
 * Selecting the Lãnh đạo ký số button will start the signing process.
 */
final class LeaderSignListener implements ActionListener {

    private mainform form;

    LeaderSignListener(mainform form) {
        this.form = form;
    }

    @Override
    public final void actionPerformed(ActionEvent ev) {

        CursorToolkit.startWaitCursor(form.getRootPane());
        // Both lists are rebuilt on each run, so index i of originalFiles stays matched to index i
        // of signedFiles.
        form.signedFiles.clear();
        form.originalFiles.clear();
         String fileEntries = "";
        try {
           
           
            DefaultTableModel model = (DefaultTableModel) form.table.getModel();
            int len = form.table.getRowCount();
            if (len <= 0) {
                MESSAGE_BOX.ok("Danh sách tệp rỗng." );
                // Returning here still runs the finally block, so the wait cursor is restored.
                return;
            }
            frmpass dialog = new frmpass(null, true);
            dialog.show();
            dialog.dispose();

            // Signing happens only if accepted is true after the dialog returns; otherwise nothing
            // is signed and no message is shown.
            if (dialog.accepted) {
                
               
                functionSignatue signer = new functionSignatue();
                for (int i = 0; i < len; i++) {
                    String filePath = (String) model.getValueAt(i, 0);
                    
                    if (filePath == null || filePath.trim().isEmpty()) {
                        continue;
                    }

                    File plainTextFile = new File(filePath);
                    long fileLength = plainTextFile.length();

                    byte[] plainTextFileContent = new byte[(int) fileLength];
                    FileInputStream fis = null;
                    try {
                        try {
                            // Opening a path that does not exist fails here and is reported with
                            // the fixed read-error message, which ends the whole run.
                            fis = new FileInputStream(plainTextFile);
                            fis.read(plainTextFileContent, 0, (int) fileLength);
                        } catch (Exception e) {
                            throw new Exception("Không đọc được nội dung tệp nén");
                        }
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }

                    ByteArrayInputStream in = new ByteArrayInputStream(plainTextFileContent);
                    File signedFile;
                    try {
                       
                        signedFile = File.createTempFile("kysotep_lanhdao-temp", ".PDF");
                        // Temporary files stay until the JVM exits, because their paths are handed
                        // to the organization step through signedFiles.
                        signedFile.deleteOnExit();
                    } catch (Exception ex) {
                        throw new Exception("Lỗi xử lý danh sách tệp " + ex.getMessage());
                    }

                    // The signer writes to the temporary file path, a return of 0 means success,
                    // and the two check box states are passed through as flags.
                    int lanhdaoSign = signer.PDFSignature_Lanhdao(in, signedFile.getAbsolutePath(), dialog.chusohuu_email(), form.checkStatusBox.isSelected(), form.timestampBox.isSelected());

                    if (lanhdaoSign != 0) {
                        // A failure stops the loop at that file; files signed before it stay in
                        // both lists and the cursor is still restored.
                        throw new Exception("Tệp " + filePath + " không thực hiện ký số cho lãnh đạo được!");
                    }
                    form.originalFiles.add(filePath);
                    form.signedFiles.add(signedFile.getAbsolutePath());

                    // With organization signing off, the signed file is read back right away and
                    // appended as Tên tệp=<name>;Giá trị=<base64>; so two files give name1,
                    // value1, name2, value2 pairs in one string.
                    if (form.organizationParam.contains("off")) {

                        byte[] signedFileContent = new byte[(int) signedFile.length()];
                        FileInputStream fis1 = null;
                        try {
                            try {
                                fis1 = new FileInputStream(signedFile);
                                fis1.read(signedFileContent, 0, signedFileContent.length);
                            } catch (Exception e) {
                                throw new Exception("Không đọc được nội dung tệp nén");
                            }
                        } finally {
                            if (fis1 != null) {
                                fis1.close();
                            }
                        }
                        File originalFile = new File(filePath);
                        // Only the file name is sent, not its folder, so two listed files with the
                        // same name in different folders produce entries with the same Tên tệp.
                        String strTenTep ="Tên tệp="+originalFile.getName() +";";
                        String strNoiDungTep = "Giá trị="+Base64Utils.base64Encode(signedFileContent)+";";
                        fileEntries += strTenTep+strNoiDungTep;
                    } 
                }

                 if (form.organizationParam.contains("off")) {
                // The page function's name comes from the func_ghi_du_lieu_len_form applet
                // parameter, and it receives the single concatenated string.
                form.window.call(form.getParameter("func_ghi_du_lieu_len_form"), new String[]{fileEntries});
                 }else {
                    // Locking the list and options keeps the organization step on the files
                    // recorded above; RedoListener unlocks them again.
                    form.organizationButton.setEnabled(true);
                    form.leaderButton.setEnabled(false);
                    form.table.setEnabled(false);
                    form.addButton.setEnabled(false);
                    form.removeButton.setEnabled(false);
                    form.checkStatusBox.setEnabled(false);
                    form.timestampBox.setEnabled(false);
                }
                MESSAGE_BOX.ok("Thực hiện ký số cho lãnh đạo thành công!");

            }
        } catch (Exception e) {
            // Every failure, including the messages thrown above, ends here as a warning showing
            // that exception's text.
            MESSAGE_BOX.warning(e.getMessage());
        } finally {
            CursorToolkit.stopWaitCursor(form.getRootPane());
        }
    }
}
