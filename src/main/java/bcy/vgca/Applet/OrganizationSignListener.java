/*
 * Applies the organization signature to a list of PDFs and sends all results to the web page as
 * one string. When leader signing is off, it builds the list from the table and uses each path as
 * both original and input. Otherwise it signs the temporary files produced by LeaderSignListener,
 * naming each entry after the original file at the same index. After the confirmation dialog, each
 * file is read into memory, signed into a new temporary file, read back and Base64-encoded into
 * the output.
 */
package bcy.vgca.Applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.table.DefaultTableModel;

/*
 * Selecting the Tổ chức ký số button will start the signing process.
 */
final class OrganizationSignListener implements ActionListener {

    private mainform form;

    OrganizationSignListener(mainform form) {
        this.form = form;
    }

    @Override
    public final void actionPerformed(ActionEvent ev) {

        CursorToolkit.startWaitCursor(form.getRootPane());
        form.processed.clear();
        // When leader signing is on, the lists from the last leader run are reused unchanged, so
        // this step depends on LeaderSignListener having filled them.
        if (form.leaderParam.contains("off")) {
            form.signedFiles.clear();
            form.originalFiles.clear();
            
            DefaultTableModel model = (DefaultTableModel) form.table.getModel();
        int len = form.table.getRowCount();
        
            
            if (len <= 0) {
                MESSAGE_BOX.ok("Danh sách tệp rỗng.");
                // This return comes before the try, so the cursor has to be restored here by hand.
                CursorToolkit.stopWaitCursor(form.getRootPane());
                return;
            }
        for (int i = 0; i < len; i++) {
            String filePath = (String) model.getValueAt(i, 0);
            form.originalFiles.add(filePath);
            // The same path goes into both lists, so the organization signature is applied
            // directly to the user's original file contents.
            form.signedFiles.add(filePath);
        }
        }
        String fileEntries = "";
        try {
        
            frmpass dialog = new frmpass(null, true);
            dialog.show();
            dialog.dispose();
            
            if (dialog.accepted) {
            
        
        functionSignatue signer = new functionSignatue();
        for (int i = 0; i < form.signedFiles.size(); i++) {
            // Iterating signedFiles by index while reading originalFiles.get(i) relies on both
            // lists having equal length and matching order.
            String filePath = (String) form.signedFiles.get(i);

            if (filePath == null || filePath.trim().isEmpty()) {
                continue;
            }

            File plainTextFile = new File(filePath);
            long fileLength = plainTextFile.length();

            byte[] plainTextFileContent = new byte[(int) fileLength];
            FileInputStream fis = null;
            try {
                try {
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
                signedFile = File.createTempFile("kysotep_tochuc-temp", ".PDF");
                signedFile.deleteOnExit();
            } catch (Exception ex) {
                throw new Exception("Lỗi xử lý danh sách tệp " + ex.getMessage());
            }

            int organizationSign = signer.PDFSignature_Tochuc(in, signedFile.getAbsolutePath(), dialog.chusohuu_email(), form.checkStatusBox.isSelected(), form.timestampBox.isSelected());

            if (organizationSign != 0) {
                // The error names the original path, not the temporary input file.
                throw new Exception("Tệp " + form.originalFiles.get(i) + " không thực hiện ký số cho tổ chức được!");
            }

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
             File originalFile = new File((String) form.originalFiles.get(i));
            // Example: signing a.pdf then b.pdf yields Tên tệp=a.pdf;Giá trị=<base64 of a>;Tên
            // tệp=b.pdf;Giá trị=<base64 of b>;
            String strTenTep ="Tên tệp="+originalFile.getName() +";";
            String strNoiDungTep = "Giá trị="+Base64Utils.base64Encode(signedFileContent)+";";
            fileEntries += strTenTep+strNoiDungTep;
        }

        // The success message appears before the page function is called, and both run only if
        // every file signed without an exception.
        MESSAGE_BOX.ok("Thực hiện ký số cho tổ chức thành công!");
         form.window.call(form.getParameter("func_ghi_du_lieu_len_form"), new String[]{ fileEntries });
            }
        } catch (Exception e) {
            MESSAGE_BOX.warning(e.getMessage());
        } finally {
            CursorToolkit.stopWaitCursor(form.getRootPane());
        }
    }
}
