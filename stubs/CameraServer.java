// Stand-in for the camera's web server and its CGI (a server that turns a camera and reads sensors).
// It holds one camera and which client controls it, draws each frame on request, and serves the art.
// From the project's root: java stubs/CameraServer.java [PORT] [TITLE] [TEMP] [HUM]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;

public class CameraServer {
    static String title, temp, hum;
    static int azimuth = 180, elevation = 45;
    static int clients = 0;
    static String controller = null;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        title = args.length > 1 ? args[1] : "Live camera";
        temp = args.length > 2 ? args[2] : "20";
        hum = args.length > 3 ? args[3] : "50";
        // With no executor the requests are handled one at a time, so the camera needs no lock.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CameraServer::handle);
        server.start();
        System.out.println("Camera server on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        if (exchange.getRequestMethod().equals("POST")) {
            answer = cgi(exchange).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".jpg")) {
            answer = frame();
        } else {
            Path file = Paths.get("src/main/webapp", path);
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            answer = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    // The CGI: the client posts its labels and the angles it wants; the reply is the camera's state.
    static String cgi(HttpExchange exchange) throws IOException {
        String client;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.contains("client=")) {
            client = cookie.substring(cookie.indexOf("client=") + 7).split(";")[0];
        } else {
            client = Integer.toString(++clients);
            exchange.getResponseHeaders().add("Set-Cookie", "client=" + client);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] tokens = body.split("[&=]", 14);
        int wantedAzimuth = -1, wantedElevation = -1;
        for (int i = 0; i + 1 < tokens.length; i += 2) {
            if (tokens[i].equals("azimuth")) wantedAzimuth = Integer.parseInt(tokens[i + 1].trim());
            if (tokens[i].equals("elevation")) wantedElevation = Integer.parseInt(tokens[i + 1].trim());
        }
        if (controller == null && (wantedAzimuth >= 0 || wantedElevation >= 0)) {
            controller = client;
        }
        if (client.equals(controller)) {
            if (wantedAzimuth >= 0) azimuth = wantedAzimuth;
            if (wantedElevation >= 0) elevation = wantedElevation;
        }
        String reply = "title=" + title + "&azimuth=" + azimuth + "&elevation=" + elevation
                + "&temp=" + temp + "&hum=" + hum
                + "&time=" + new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date())
                + "&ismine=" + (client.equals(controller) ? "True" : "False");
        System.out.println("client " + client + " posted: " + body);
        System.out.println("  reply: " + reply);
        return reply;
    }

    // One camera frame: the time and the angles, and a mark that moves as the camera turns.
    static byte[] frame() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 60, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        g.fillOval(azimuth * 300 / 360, (90 - elevation) * 220 / 90, 20, 20);
        g.setColor(Color.WHITE);
        g.drawString(new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS").format(new Date()), 10, 20);
        g.drawString("azimuth " + azimuth + "  elevation " + elevation, 10, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
