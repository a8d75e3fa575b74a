package bcy.vgca.Applet;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import standin.AppletPage;
import standin.CaServer;

/**
 * Starts the applet as the page stand-in does, with a fresh CA stand-in and store for each test,
 * and drives it as a user would: mouse clicks on its buttons, the dialogs answered.
 */
abstract class AppletDriver {

    static final String PAGE_FUNCTION = "ghiDuLieu";
    static final String AN = "Nguy\u1ec5n V\u0103n An<an@example.vn>";

    Robot robot;
    ServerSocket ca;
    File dir;
    final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("applet").toFile();
        System.setProperty("windows.store", new File(dir, "windows-my.p12").getPath());
        ca = CaServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ca.getLocalPort()));
        out = System.out;
        System.setOut(new PrintStream(page, true));
        robot = new Robot();
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(out);
        ca.close();
        closeWindows();
    }

    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    mainform start(String leader, String organization) throws Exception {
        System.setProperty("func_LanhDao_On_Off", leader);
        System.setProperty("func_ToChuc_On_Off", organization);
        System.setProperty("func_ghi_du_lieu_len_form", PAGE_FUNCTION);
        AppletPage.main(new String[0]);
        mainform form = waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                mainform applet = frame.isShowing() ? find(frame, mainform.class) : null;
                if (applet != null && !applet.leaderParam.equals("null")) {
                    return applet;
                }
            }
            return null;
        });
        robot.waitForIdle();
        return form;
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        EventQueue.invokeAndWait(future);
        return future.get();
    }

    /** Polls on the event thread until the answer is neither null nor false. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = onEdt(condition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        fail("timed out");
        return null;
    }

    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T showing(Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }

    /**
     * Posts a left click to the component through the event queue, as the display would. (Without
     * a window manager, Java may place a new window elsewhere than the display does, so screen
     * clicks can miss.)
     */
    void click(Component component) throws Exception {
        int x = component.getWidth() / 2, y = component.getHeight() / 2;
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(component, id,
                    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        }
    }

    /** Answers the message box that shows next and returns its text. */
    static String answer(int option) throws Exception {
        JOptionPane pane = showing(JOptionPane.class);
        // The dialog turns visible and posts its shown event, which resets the pane's value, under
        // one hold of the tree lock; taking the lock here puts the answer behind that event.
        synchronized (pane.getTreeLock()) {
        }
        return onEdt(() -> {
            pane.setValue(option);
            return String.valueOf(pane.getMessage());
        });
    }

    /** Picks the files in the chooser that shows next and returns the filter it offered. */
    static FileFilter choose(File... files) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class);
        return onEdt(() -> {
            FileFilter offered = chooser.getFileFilter();
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
            return offered;
        });
    }

    /** Chooses the certificate in the frmpass dialog that shows next and presses OK. */
    static void chooseCertificate(String entry) throws Exception {
        frmpass dialog = showing(frmpass.class);
        onEdt(() -> {
            dialog.certificateList.setSelectedValue(entry, true);
            dialog.okButton.doClick();
            return null;
        });
    }

    void addFiles(mainform form, File... files) throws Exception {
        click(form.addButton);
        choose(files);
        robot.waitForIdle();
    }

    File pdf(String name) throws Exception {
        File file = new File(dir, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Trang 1"));
        document.newPage();
        document.add(new Paragraph("Trang 2"));
        document.close();
        return file;
    }

    /** The files the page function got, by name, once it has been called. */
    Map<String, byte[]> pageFiles() throws Exception {
        String call = waitFor(() -> {
            String text = new String(page.toByteArray(), StandardCharsets.UTF_8);
            int at = text.indexOf(PAGE_FUNCTION + "(\"");
            return at < 0 ? null : text.substring(at, text.indexOf('\n', at));
        });
        Map<String, byte[]> files = new LinkedHashMap<>();
        Matcher item = Pattern.compile("T\u00ean t\u1ec7p=([^;]*);Gi\u00e1 tr\u1ecb=([^;]*);").matcher(call);
        while (item.find()) {
            files.put(item.group(1), Base64.getDecoder().decode(item.group(2)));
        }
        return files;
    }
}
