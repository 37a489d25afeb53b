/*
 * Tests each applet by hosting it the way a browser would, against a local HTTP server started
 * fresh for every test. The server records each POST body line and each JPEG request in a shared
 * list, answers POSTs with the mutable reply string after an optional delay, and serves other
 * paths from the web application folder. Tests wait on that list or on the Swing tree for an
 * expected state, then assert on requests, scroll bar values, label colours or painted pixels.
 * Every hosted applet is kept so that the teardown can stop it and dispose of its window before
 * the server stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// アプレットをホストと同じ手順で動かし、テスト用サーバーが受けた要求と画面の表示を確かめる
//////////////////////////////////////////////////////////////////////////////////////////////////////////
@SuppressWarnings("removal")
public class AppletTest {
    private HttpServer server;
    /**
     * Written by the server's handler threads and read by the test thread, so a list that
     * tolerates concurrent iteration is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The default reply the POST handler sends; tests replace it mid-run to change what the applet
     * next receives.
     */
    private volatile String reply = "title=T&azimuth=123&elevation=30&temp=21&hum=55&time=26/12/12 10:00:00&ismine=True";
    private final List<JApplet> applets = new ArrayList<>();
    /**
     * Volatile because a test swaps the bytes while the server thread keeps serving them.
     */
    private volatile byte[] picture;
    /**
     * Milliseconds the POST handler sleeps before answering; zero by default.
     */
    private volatile int delay;

    @Before
    public void startServer() throws Exception {
        // A solid red JPEG, so a later pixel check can tell a drawn frame from the black
        // background.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        fill(image, Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        picture = jpeg.toByteArray();

        // Port 0 lets the system pick a free port; host reads the chosen one back for the code
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            if (exchange.getRequestMethod().equals("POST")) {
                // Only the first line of the body is recorded, which holds the whole form-encoded
                // POST.
                requests.add("POST " + path + " " + new BufferedReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine());
                answer = reply.getBytes(StandardCharsets.UTF_8);
                // The sleep comes after the reply is read but before headers are sent, so the
                // client sees the full delay.
                try { Thread.sleep(delay); } catch (InterruptedException e) { }
            } else if (path.endsWith(".jpg")) {
                requests.add("GET " + path);
                answer = picture;
            } else {
                // Paths other than JPEGs are read from the web application folder relative to the
                // working directory and are not recorded in requests.
                answer = Files.readAllBytes(Paths.get("src/main/webapp", path));
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopAll() {
        for (JApplet applet : applets) {
            // videopanel stops its own image panel; videoviewer has no stop()
            for (Component c : components(applet))
                if (c instanceof ImagePanel && applet instanceof videoviewer) ((ImagePanel) c).stop();
            applet.stop();
            SwingUtilities.getWindowAncestor(applet).dispose();
        }
        server.stop(0);
    }

    // ホストの役: スタブとコンテキストを渡し、init()、start() の後にウインドウを表示する
    private <A extends JApplet> A host(A applet, String... parameters) throws Exception {
        URL codeBase = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Map<String, String> values = new HashMap<>();
        // Each argument is split at '=', so "INTERVAL=100" becomes key INTERVAL with value 100.
        for (String parameter : parameters) values.put(parameter.split("=")[0], parameter.split("=")[1]);
        // One proxy acts as both stub and context; getAppletContext returns the proxy itself, and
        // any method not listed answers null.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, arguments) -> {
                    switch (method.getName()) {
                    case "getCodeBase": case "getDocumentBase": return codeBase;
                    case "getParameter": return values.get((String) arguments[0]);
                    case "getAppletContext": return proxy;
                    case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) arguments[0]);
                    default: return null;
                    }
                });
        applet.setStub((AppletStub) host);
        JFrame frame = new JFrame();
        // With pack this gives the applet 480 by 320, the size the viewer test expects its image
        // panel to fill.
        applet.setPreferredSize(new Dimension(480, 320));
        frame.add(applet);
        frame.pack();
        // Registered before init so that the teardown still reaches this applet if init or start
        // throws.
        applets.add(applet);
        applet.init();
        applet.start();
        frame.setVisible(true);
        return applet;
    }

    /**
     * Polls every 20 ms for up to 15 s, checking before each sleep, and fails the test if the
     * condition never holds.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (condition.getAsBoolean()) return;
        fail("timed out waiting for " + what);
    }

    private List<String> received(String prefix) {
        List<String> found = new ArrayList<>();
        for (String r : requests) if (r.startsWith(prefix)) found.add(r);
        return found;
    }

    /**
     * Depth first, each container listed before its children, so nested panels and their labels
     * are all found.
     */
    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) all.addAll(components((Container) c));
        }
        return all;
    }

    private JLabel label(String text) {
        // Searches only the first hosted applet and returns the first label whose text matches
        // exactly, or null.
        for (Component c : components(applets.get(0)))
            if (c instanceof JLabel && text.equals(((JLabel) c).getText())) return (JLabel) c;
        return null;
    }

    private JScrollBar bar(int orientation) {
        for (Component c : components(applets.get(0)))
            if (c instanceof JScrollBar && ((JScrollBar) c).getOrientation() == orientation) return (JScrollBar) c;
        return null;
    }

    private static void fill(BufferedImage image, Color color) {
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    // 黒地に描かせた画素
    private static BufferedImage painted(JComponent component) {
        // The component needs a non-zero width and height here, since a BufferedImage cannot be
        // empty.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        return image;
    }

    private static boolean all(BufferedImage image, Color color) {
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) {
                Color c = new Color(image.getRGB(x, y));
                // JPEG decoding shifts colours slightly, so channel differences are summed against
                // a tolerance: a pixel of (250,3,2) against pure red scores 5+3+2=10 and passes,
                // while anything over 24 fails.
                if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
                        + Math.abs(c.getBlue() - color.getBlue()) > 24) return false;
            }
        return true;
    }

    @Test
    public void viewerShowsTheImageAgainAndAgain() throws Exception {
        File cache = Files.createTempDirectory("imagecache").toFile();
        ImageIO.setCacheDirectory(cache);
        host(new videoviewer(), "IMAGE=cam/red.jpg", "INTERVAL=100");
        // Three fetches of the same path show the viewer keeps refreshing at its interval rather
        // than loading once.
        await("three fetches", () -> received("GET /cam/red.jpg").size() >= 3);
        ImagePanel panel = null;
        for (Component c : components(applets.get(0))) if (c instanceof ImagePanel) panel = (ImagePanel) c;
        // The panel should fill the whole 480 by 320 applet set up in host.
        assertEquals(new Dimension(480, 320), panel.getSize());
        assertTrue(all(painted(panel), Color.RED));
        // a reply that is no image leaves no cache file behind
        picture = "no image".getBytes(StandardCharsets.UTF_8);
        // The baseline is taken after the swap, so the five further fetches all receive the
        // non-image reply.
        int fetched = received("GET").size();
        await("five more fetches", () -> received("GET").size() >= fetched + 5);
        // At most one file may remain in the cache folder after those failed decodes.
        assertTrue(cache.list().length <= 1);
    }

    @Test
    public void panelExchangesStateWithTheCgi() throws Exception {
        host(new videopanel());
        await("the strap to turn orange", () -> label("T") != null && label("T").getBackground().equals(Color.ORANGE));
        String first = received("POST").get(0);
        assertTrue(first, first.startsWith("POST /video.cgi title="));
        // Before any reply arrives the panel is expected to post -1 for both angles and XX for
        // both readings.
        assertTrue(first, first.contains("&azimuth=-1&elevation=-1&temp=XX&hum=XX&"));
        for (String text : new String[] {"21℃", "55 %", "26/12/12 10:00:00", "123", "30"})
            assertNotNull(text, label(text));
        // With ismine=True in the reply the test expects this label to turn orange along with the
        // title.
        assertEquals(Color.ORANGE, label("γ-SGR").getBackground());
    }

    @Test
    public void panelFollowsTheServerWhenNotInControl() throws Exception {
        reply = "title=T&azimuth=300&elevation=20&temp=21&hum=55&time=t&ismine=True";
        host(new videopanel());
        await("the strap to turn orange", () -> label("T") != null && label("T").getBackground().equals(Color.ORANGE));
        // While the reply says the panel is in control, its bars keep their own 180 and 45 instead
        // of taking the server's 300 and 20.
        assertEquals(180, bar(Adjustable.HORIZONTAL).getValue());
        assertEquals(45, bar(Adjustable.VERTICAL).getValue());
        reply = "title=T&azimuth=200&elevation=30&temp=21&hum=55&time=t&ismine=False";
        // Once control is lost the bars follow the server, the vertical one inverted: elevation 30
        // gives 90-30=60.
        await("the bars to follow", () -> bar(Adjustable.HORIZONTAL).getValue() == 200
                && bar(Adjustable.VERTICAL).getValue() == 60 && label("T").getBackground().equals(Color.BLACK));
        // A reply without ismine is expected to leave the title black and still move the bars:
        // azimuth 100, elevation 10 gives 80.
        reply = "title=T&azimuth=100&elevation=10&temp=21&hum=55&time=t";
        await("the bars to follow", () -> bar(Adjustable.HORIZONTAL).getValue() == 100
                && bar(Adjustable.VERTICAL).getValue() == 80);
        assertEquals(Color.BLACK, label("T").getBackground());
    }

    @Test
    public void panelTurnsTheCameraFromTheScrollbars() throws Exception {
        // A one-minute interval leaves only the scroll bar changes to trigger further posts during
        // the test.
        host(new videopanel(), "CGIINTERVAL=60000");
        await("the first exchange", () -> label("T") != null && label("T").getBackground().equals(Color.ORANGE));
        // a slow CGI does not hold up the event thread
        delay = 2000;
        long began = System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> bar(Adjustable.HORIZONTAL).setValue(250));
        // setValue must return within a second while the server delays two, so the post has to be
        // sent off the event thread.
        assertTrue(System.currentTimeMillis() - began < 1000);
        await("the second post", () -> received("POST").size() == 2);
        delay = 0;
        // The vertical bar at 45 posts elevation 90-45=45.
        assertTrue(received("POST").get(1), received("POST").get(1).contains("&azimuth=250&elevation=45&"));
        bar(Adjustable.VERTICAL).setValue(20);
        await("the third post", () -> received("POST").size() == 3);
        // Setting the vertical bar to 20 posts elevation 90-20=70.
        assertTrue(received("POST").get(2), received("POST").get(2).contains("&azimuth=250&elevation=70&"));
    }

    @Test
    public void panelStopEndsAllRequestsAndStartResumesThem() throws Exception {
        JApplet applet = host(new videopanel(), "IMAGEINTERVAL=100", "CGIINTERVAL=500");
        await("images and posts", () -> received("GET /video.jpg").size() >= 2 && received("POST").size() >= 2);
        applet.stop();
        // Lets any request already in flight land before counting.
        Thread.sleep(300);
        int images = received("GET").size(), posts = received("POST").size();
        Thread.sleep(1500);
        // The list holds only POSTs and JPEG fetches, so an unchanged total proves neither kind
        // was sent while stopped.
        assertEquals(images + posts, requests.size());
        applet.start();
        await("images and posts again", () -> received("GET").size() >= images + 2 && received("POST").size() >= posts + 2);
    }

    @Test
    public void negativeOrMissingAnglesInTheReplyLeaveTheControlsAlone() throws Exception {
        reply = "title=T&azimuth=-1&elevation=-1&temp=21&hum=55&time=t&ismine=False";
        host(new videopanel(), "CGIINTERVAL=500");
        await("two exchanges", () -> received("POST").size() >= 2);
        // A reply with no angles or ismine; the new temperature label shows it was processed.
        reply = "title=T&temp=22&hum=55&time=t";
        await("two more exchanges", () -> received("POST").size() >= 4 && label("22℃") != null);
        // Without angles in the reply the test expects labels reading XXX and XX to be on the
        // panel.
        assertNotNull(label("XXX"));
        assertNotNull(label("XX"));
        // Neither the -1 angles nor the missing ones should move the bars from 180 and 45.
        assertEquals(180, bar(Adjustable.HORIZONTAL).getValue());
        assertEquals(45, bar(Adjustable.VERTICAL).getValue());
    }

    @Test
    public void intervalsBelowTheMinimumAreRaised() throws Exception {
        host(new videoviewer(), "IMAGE=viewer.jpg", "INTERVAL=1");
        // The viewer is hosted first, so label and bar, which use the first applet, would search
        // the viewer here; this test uses neither.
        host(new videopanel(), "IMAGE=panel.jpg", "IMAGEINTERVAL=1", "CGIINTERVAL=1");
        await("every request", () -> received("GET /viewer.jpg").size() > 0
                && received("GET /panel.jpg").size() > 0 && received("POST").size() > 0);
        int viewer = received("GET /viewer.jpg").size(), panel = received("GET /panel.jpg").size();
        int posts = received("POST").size();
        Thread.sleep(2000);
        // 100 ms and 500 ms at the least: about 20 images each and 4 posts in 2 s
        assertTrue(received("GET /viewer.jpg").size() - viewer <= 30);
        assertTrue(received("GET /panel.jpg").size() - panel <= 30);
        assertTrue(received("POST").size() - posts <= 8);
    }

    /**
     * The timeout also covers the case where painting the broken icon never returns.
     */
    @Test(timeout = 10000)
    public void kpanelTilesItsIconOverTheWholePanelAndIsWhiteWithout() {
        BufferedImage tile = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
        fill(tile, Color.RED);
        KPanel tiled = new KPanel(new ImageIcon(tile));
        // A 10 by 7 panel is not a multiple of the 3 by 3 tile, so partial tiles at the right and
        // bottom edges are checked as well.
        tiled.setSize(10, 7);
        assertTrue(all(painted(tiled), Color.RED));
        KPanel plain = new KPanel(null);
        plain.setSize(10, 7);
        assertTrue(all(painted(plain), Color.WHITE));
        // a wallpaper that failed to load draws nothing and returns
        KPanel failed = new KPanel(new ImageIcon(new byte[0]));
        failed.setSize(10, 7);
        painted(failed);
    }
}
