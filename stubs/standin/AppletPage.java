/*
 * Stand-in for the web page and the browser's plug-in that host the applet, which are not to be
 * had: it does the plug-in's part. The page's parameters func_LanhDao_On_Off, func_ToChuc_On_Off
 * and func_ghi_du_lieu_len_form are read from the system properties of the same names.
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.net.URL;

import javax.swing.JFrame;

import bcy.vgca.Applet.mainform;

public final class AppletPage implements AppletStub {

    public static void main(String[] args) throws Exception {
        final mainform applet = new mainform();
        applet.setStub(new AppletPage());
        applet.setVisible(false);
        // init waits on the event thread, so it runs here, as the plug-in runs it.
        applet.init();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                JFrame page = new JFrame("K\u00fd s\u1ed1 t\u1ec7p v\u0103n b\u1ea3n");
                page.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                page.add(applet);
                applet.setVisible(true);
                page.pack();
                page.setLocationRelativeTo(null);
                page.setVisible(true);
            }
        });
        applet.start();
    }

    public String getParameter(String name) {
        if (name.equals("func_ghi_du_lieu_len_form")) {
            return System.getProperty(name, "ghi_du_lieu_len_form");
        }
        return System.getProperty(name, "on");
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
