// Stand-in for the applet host (a browser's Java plug-in or appletviewer), which can't run here.
// It hosts one applet in a window, as a browser page would, with only what the applets call.
// From the project's root after the build:
//   java -cp target/classes stubs/AppletViewer.java CLASS CODEBASE WIDTH HEIGHT [NAME=VALUE ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletViewer {
    public static void main(String[] args) throws Exception {
        // Like a browser, keep the cookies the server sets: it tells its clients apart by them.
        CookieHandler.setDefault(new CookieManager());
        URL codeBase = new URL(args[1]);
        Map<String, String> parameters = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            parameters.put(pair[0], pair[1]);
        }
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        // One object serves as the applet's stub and its context.
        Object host = Proxy.newProxyInstance(AppletViewer.class.getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, arguments) -> {
                    switch (method.getName()) {
                    case "getCodeBase":
                    case "getDocumentBase":
                        return codeBase;
                    case "getParameter":
                        return parameters.get((String) arguments[0]);
                    case "getAppletContext":
                        return proxy;
                    case "getImage":
                        return Toolkit.getDefaultToolkit().getImage((URL) arguments[0]);
                    case "showStatus":
                        System.out.println(arguments[0]);
                        return null;
                    // Other calls give null here, getApplets included, where a real host returns
                    // the page's applets.
                    default:
                        return null;
                    }
                });
        applet.setStub((AppletStub) host);

        JFrame frame = new JFrame(args[0]);
        applet.setPreferredSize(new Dimension(Integer.parseInt(args[2]), Integer.parseInt(args[3])));
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
