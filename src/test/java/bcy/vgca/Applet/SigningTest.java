/*
 * Drives full signing runs through the applet, then reads the bytes handed to the page function
 * and checks each PDF signature with iText: signer name, place on the last page, count and order.
 * Other tests call functionSignatue directly, on background threads where a message box must be
 * answered, to check the return codes for unmatched, expired, revoked and unreadable input and the
 * choice offered when no CRL can be fetched.
 */
package bcy.vgca.Applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.Test;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

/** Leader and organization signing, the time-stamp, the certificate dialog and the checks. */
public class SigningTest extends AppletDriver {

    static final String BINH = "Tr\u1ea7n Th\u1ecb B\u00ecnh<binh@example.vn>";
    static final String CUONG = "L\u00ea V\u0103n C\u01b0\u1eddng<cuong@example.vn>";
    /**
     * Expected left edges of the stamps: 595 - 160 gives 435 for the leader, and 595 / 2 - 70,
     * with integer division, gives 297 - 70 = 227 for the organization.
     */
    static final int LEADER_LEFT = 595 - 160, ORGANIZATION_LEFT = 595 / 2 - 70;

    /** Checks each signature with iText, its signer and its stamp on the last page, in order. */
    static List<PdfPKCS7> verify(byte[] pdf, int... stampLefts) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        AcroFields fields = reader.getAcroFields();
        List<String> names = new ArrayList<>(fields.getSignatureNames());
        // Sorting the field names lines them up with stampLefts, so with two signatures Signature1
        // takes the first edge and Signature2 the second.
        Collections.sort(names);
        assertEquals(stampLefts.length, names.size());
        List<PdfPKCS7> signatures = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            PdfPKCS7 signature = fields.verifySignature(names.get(i));
            assertTrue(signature.verify());
            assertEquals("Nguy\u1ec5n V\u0103n An", PdfPKCS7.getSubjectFields(signature.getSigningCertificate()).getField("CN"));
            AcroFields.FieldPosition stamp = fields.getFieldPositions(names.get(i)).get(0);
            assertEquals(reader.getNumberOfPages(), stamp.page);
            assertEquals(stampLefts[i], (int) stamp.position.getLeft());
            signatures.add(signature);
        }
        return signatures;
    }

    /**
     * The call runs on its own thread so the test thread stays free to answer the modal boxes it
     * opens.
     */
    static <T> FutureTask<T> background(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        new Thread(future).start();
        return future;
    }

    @Test
    public void leaderSignsEachFileForThePage() throws Exception {
        mainform form = start("on", "off");
        addFiles(form, pdf("a.pdf"), pdf("b.pdf"));
        click(form.leaderButton);
        chooseCertificate(AN);
        assertTrue(answer(0).contains("th\u00e0nh c\u00f4ng"));
        Map<String, byte[]> files = pageFiles();
        // a.pdf was added first, so it sits below b.pdf and the page receives b.pdf first.
        assertEquals("[b.pdf, a.pdf]", files.keySet().toString());
        for (byte[] signed : files.values()) {
            verify(signed, LEADER_LEFT);
        }
    }

    @Test
    public void organizationSignsTheLeaderOutputs() throws Exception {
        mainform form = start("on", "on");
        addFiles(form, pdf("a.pdf"));
        click(form.leaderButton);
        chooseCertificate(AN);
        answer(0);
        // With organization signing on, the leader step alone does not call the page function; it
        // only enables the organization button.
        assertTrue(!page.toString().contains(PAGE_FUNCTION) && onEdt(() -> form.organizationButton.isEnabled()));
        click(form.organizationButton);
        chooseCertificate(AN);
        assertTrue(answer(0).contains("t\u1ed5 ch\u1ee9c th\u00e0nh c\u00f4ng"));
        // The organization pass signs the leader's output, so a.pdf carries both stamps in that
        // order.
        verify(pageFiles().get("a.pdf"), LEADER_LEFT, ORGANIZATION_LEFT);
    }

    @Test
    public void timestampBoxAddsATokenFromTheTsa() throws Exception {
        mainform form = start("on", "off");
        addFiles(form, pdf("a.pdf"));
        click(form.checkStatusBox);
        click(form.timestampBox);
        click(form.leaderButton);
        chooseCertificate(AN);
        answer(0);
        byte[] signed = pageFiles().get("a.pdf");
        PdfPKCS7 signature = verify(signed, LEADER_LEFT).get(0);
        // The signature must hold a time-stamp token whose imprint matches, and be written with
        // the detached PKCS#7 subfilter.
        assertTrue(signature.getTimeStampToken() != null && signature.verifyTimestampImprint());
        assertEquals(new PdfName("adbe.pkcs7.detached"), new PdfReader(signed).getAcroFields().getSignatureDictionary("Signature1").get(PdfName.SUBFILTER));
    }

    @Test
    public void dialogListsSignersAndEscapeChoosesNone() throws Exception {
        mainform form = start("on", "off");
        addFiles(form, pdf("a.pdf"));
        click(form.leaderButton);
        frmpass dialog = showing(frmpass.class);
        // Only the three store certificates with the non-repudiation bit are listed.
        assertEquals(Arrays.asList(AN, BINH, CUONG), onEdt(() -> Arrays.asList(((javax.swing.DefaultListModel) dialog.certificateList.getModel()).toArray())));
        // Robot key presses reach only the focused window, so the test waits for the dialog to
        // take focus.
        waitFor(() -> dialog.isFocused());
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        robot.waitForIdle();
        // Escape closes the dialog with no choice: no file is signed and the page function is not
        // called.
        assertEquals("nothing signed", "false 0 false", onEdt(() -> dialog.isShowing() + " " + form.signedFiles.size() + " " + page.toString().contains(PAGE_FUNCTION)));
        closeWindows();

        // On its own, closing the dialog ends the program.
        Process alone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.se",
                "-Djava.security.properties=stubs/windows-store.security", "-Dwindows.store=" + System.getProperty("windows.store"),
                "-cp", System.getProperty("java.class.path"), "bcy.vgca.Applet.frmpass").inheritIO().start();
        // The separate JVM's window may take time to appear and get focus, so Escape is pressed
        // every half second, for up to 30 seconds, until the process ends.
        for (int i = 0; i < 60 && alone.isAlive(); i++) {
            Thread.sleep(500);
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
        }
        assertTrue(alone.waitFor(1, TimeUnit.SECONDS));
        // Exit code 0 comes from the window-closing handler that ShowDialogTask adds.
        assertEquals(0, alone.exitValue());
    }

    @Test
    public void checksRefuseExpiredRevokedAndAskWithoutCrl() throws Exception {
        functionSignatue signer = new functionSignatue();
        byte[] pdf = Files.readAllBytes(pdf("a.pdf").toPath());
        String out = new File(dir, "out.pdf").getPath();
        // The store's certificate without key usage can't sign, so no certificate matches it.
        String dung = "Ph\u1ea1m V\u0103n D\u0169ng<>";
        // The 60 second limit makes a call that blocked on a box fail the test instead of hanging
        // it; 4 is the code expected when no certificate matches.
        assertEquals("no such signer", 4, (int) background(() -> signer.PDFSignature_Lanhdao(new ByteArrayInputStream(pdf), out, dung, false, true)).get(60, TimeUnit.SECONDS));
        assertEquals("no such signer", 4, (int) background(() -> signer.PDFSignature_Tochuc(new ByteArrayInputStream(pdf), out, dung, false, true)).get(60, TimeUnit.SECONDS));
        assertEquals("expired", 4, signer.PDFSignature_Lanhdao(new ByteArrayInputStream(pdf), out, BINH, false, false));
        assertEquals("revoked", 5, signer.PDFSignature_Tochuc(new ByteArrayInputStream(pdf), out, CUONG, true, false));
        // With the server closed every CRL download fails, so the next calls ask whether to sign
        // without a CRL: No returns 6, Yes signs and returns 0.
        ca.close();
        FutureTask<Integer> no = background(() -> signer.PDFSignature_Lanhdao(new ByteArrayInputStream(pdf), out, AN, true, false));
        assertTrue(answer(JOptionPane.NO_OPTION).contains("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c"));
        assertEquals("declined without CRL", 6, (int) no.get());
        FutureTask<Integer> yes = background(() -> signer.PDFSignature_Tochuc(new ByteArrayInputStream(pdf), out, AN, true, false));
        answer(JOptionPane.YES_OPTION);
        assertEquals(0, (int) yes.get());
        // The output of PDFSignature_Tochuc carries its stamp at ORGANIZATION_LEFT.
        verify(Files.readAllBytes(new File(out).toPath()), ORGANIZATION_LEFT);
        FutureTask<Integer> broken = background(() -> signer.PDFSignature_Lanhdao(new ByteArrayInputStream(new byte[] {1}), out, AN, false, false));
        assertTrue(answer(0).contains("l\u1ed7i"));
        // A single byte is not a PDF: an error box is shown and 3 is returned.
        assertEquals("not a PDF", 3, (int) broken.get());
    }

    @Test
    public void toUrlAndStreamBytesForOtherCallers() throws Exception {
        assertEquals("http://ca.gov.vn/a.pdf", functionSignatue.toURL("http://ca.gov.vn/a.pdf").toString());
        // A string without a scheme is taken as a file path and turned into its file URL.
        assertEquals(new File("a b.pdf").toURI().toURL(), functionSignatue.toURL("a b.pdf"));
        byte[] large = new byte[200000];
        // Seeded with 1, so each run reads back the same 200000 bytes.
        new java.util.Random(1).nextBytes(large);
        assertArrayEquals(large, new functionSignatue().getBytesFromInputStream(new ByteArrayInputStream(large)));
    }
}
