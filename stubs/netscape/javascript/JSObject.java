/*
 * Stand-in for the browser's JavaScript bridge, which only the browser's plug-in has: the page's
 * window object. call prints the function's name and its arguments, in UTF-8, as the page would
 * receive them.
 */
package netscape.javascript;

import java.applet.Applet;
import java.nio.charset.StandardCharsets;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String name, Object[] args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append('"').append(args[i]).append('"');
        }
        byte[] bytes = line.append(")\n").toString().getBytes(StandardCharsets.UTF_8);
        System.out.write(bytes, 0, bytes.length);
        System.out.flush();
        return null;
    }
}
