/*
 * Builds a dialog whose list is filled once, at construction, from the certificates of the
 * Windows-MY key store that allow non-repudiation. OK hides the dialog and leaves the selection
 * readable through chusohuu_email. Cancel, Escape and the window's close button all go through
 * cmdClose, which clears accepted and raises a window-closing event. Run on its own through main,
 * the dialog is shown by ShowDialogTask, whose closing handler ends the JVM.
 */
package bcy.vgca.Applet;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Lets the user choose a signing certificate of the Windows store. Each entry reads CN<email>,
 * the text that functionSignatue looks for in the store. accepted is true only after OK with a
 * choice.
 */
public class frmpass extends javax.swing.JDialog {

    boolean accepted = false;
    javax.swing.JList certificateList;
    javax.swing.JButton okButton, cancelButton;

    public frmpass(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Centering waits until initComponents has set the size, since placement relative to the
        // parent uses the dialog's current size.
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        DefaultListModel model = new DefaultListModel();
        certificateList = new javax.swing.JList(model);
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        javax.swing.JLabel label = new javax.swing.JLabel();

        // Closing disposes the dialog; ending the JVM is left to whatever window listener the
        // caller adds, as ShowDialogTask does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Ch\u1ecdn ch\u1ee9ng th\u01b0 s\u1ed1");
        getContentPane().setBackground(java.awt.Color.white);

        label.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        label.setForeground(new java.awt.Color(0, 51, 255));
        label.setText("Ch\u1ee9ng th\u01b0 s\u1ed1 c\u1ee7a ng\u01b0\u1eddi k\u00fd:");

        // Only certificates with the nonRepudiation key usage can sign.
        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // load(null) opens the MSCAPI store with no stream or password; any failure here, a
            // missing provider included, lands in the catch below and leaves the list with the
            // entries added so far.
            ks.load(null);
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
                X509Certificate cert = (X509Certificate) ks.getCertificate(aliases.nextElement());
                boolean[] keyUsage = cert.getKeyUsage();
                if (keyUsage == null || !keyUsage[1]) {
                    continue;
                }
                String subject = "", email = "";
                // Split on commas, the subject's CN= part gives the name; if several parts start
                // with CN=, the last one wins, and with none the name stays empty.
                for (String part : cert.getSubjectDN().getName().split(",")) {
                    if (part.trim().startsWith("CN=")) {
                        subject = part.trim().substring(3);
                    }
                }
                if (cert.getSubjectAlternativeNames() != null) {
                    // The email is the last rfc822Name among the alternative names, so subject X
                    // with alternative name y gives the entry X<y>, and a certificate without one
                    // gives X<>.
                    for (List<?> name : cert.getSubjectAlternativeNames()) {
                        if (((Integer) name.get(0)) == GeneralName.rfc822Name) {
                            email = (String) name.get(1);
                        }
                    }
                }
                model.addElement(subject.trim() + "<" + email.trim() + ">");
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(frmpass.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        }
        certificateList.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        certificateList.setForeground(new java.awt.Color(0, 51, 255));
        certificateList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        certificateList.setVisibleRowCount(6);
        // Preselecting index 0 lets Enter or OK accept the first entry at once; on an empty list
        // nothing is selected, and OK then does nothing.
        certificateList.setSelectedIndex(0);

        okButton.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        okButton.setText("\u0110\u1ed3ng \u00fd");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (certificateList.getSelectedValue() != null) {
                    accepted = true;
                    // Hiding instead of disposing returns control to a modal caller while the
                    // selection stays readable.
                    setVisible(false);
                }
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        cancelButton.setText("H\u1ee7y b\u1ecf");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdClose();
            }
        });

        // Escape anywhere in the window runs CloseDialogAction, the same path as Cancel.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new CloseDialogAction(this));
        getRootPane().setDefaultButton(okButton);

        javax.swing.JPanel buttons = new javax.swing.JPanel();
        buttons.setOpaque(false);
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(label, java.awt.BorderLayout.NORTH);
        getContentPane().add(new javax.swing.JScrollPane(certificateList), java.awt.BorderLayout.CENTER);
        getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
        setSize(420, 260);
    }

    /** The chosen entry, CN<email>. */
    String chusohuu_email() {
        // Null when nothing is selected.
        return (String) certificateList.getSelectedValue();
    }

    /** Closes without a choice, as the window's close button does. */
    void cmdClose() {
        accepted = false;
        // Dispatching WINDOW_CLOSING runs the window listeners and then the DISPOSE_ON_CLOSE
        // default, so Cancel and Escape behave like the title-bar close.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public static void main(String args[]) {
        // The dialog is built on the event thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new ShowDialogTask());
    }
}
