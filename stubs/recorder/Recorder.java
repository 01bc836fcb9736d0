// Stand-in for the recorder (a device): answers the app's camera requests over HTTP from a card folder and sends its UDP notices.
package recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A dashcam on the bench. Its card is a folder holding SD/Normal/F (loop recordings), SD/Event/F
 * (locked clips), SD/Photo/F and SD/Share/F (captures). URL scheme:
 * <pre>
 * GET  /cmd?action=get&amp;property=P        OK and key=value lines (product, menu, status, session,
 *                                          time, sdcard, upgrade, or a setting)
 * GET  /cmd?action=set&amp;property=P&amp;value=V  OK (time sets the clock)
 * GET  /cmd?action=mode&amp;to=playback|preview|setting, record&amp;on=1|0, camera&amp;front=1|0,
 *           login, logout                  OK
 * GET  /cmd?action=capture&amp;what=photo|video  OK, then the UDP notice of the new file
 * GET  /cmd?action=list&amp;folder=/SD/x/F&amp;from=N[&amp;count=N][&amp;format=all|EXT]   XML, newest first
 * GET  /cmd?action=delete&amp;path=/SD/x/F/name  OK, or the 404 page
 * GET  /SD/x/F/name, /thumb/x/F/name       the file, a JPEG thumbnail
 * POST /upload (multipart)                 stores the firmware file on the card, OK
 * </pre>
 * Errors are "ERROR" lines, unknown things the 404 page, and everything "503 Service Unavailable"
 * while busy.
 */
public class Recorder {
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private static final String NOT_FOUND = "<html><body><h1>404 Not Found</h1></body></html>";
    private static final String FW_VERSION = "1.0";
    private static final String DEVICE_ID = "Recorder:RC:R1:EU:" + FW_VERSION;
    private static final Pattern STAMP = Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)-(\\d\\d)(\\d\\d)(\\d\\d)");

    private final File card;
    private final InetSocketAddress notify;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private String mode = "preview";
    private boolean recording = true;
    private boolean front = true;
    private int cameras = 2;
    private long clockOffset;
    private String firmware = "none";
    private volatile boolean busy;

    /** Serves card on address:port; notify (may be null) receives the UDP notices. */
    public Recorder(File card, String address, int port, InetSocketAddress notify) throws IOException {
        this.card = card;
        this.notify = notify;
        settings.put("bandwidth", "2500000");
        settings.put("battery", "100");
        settings.put("wifi", "Recorder_DVR_" + port);
        settings.put("wifipassword", "1234567890");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: recorder.Recorder <card folder> <address> <port> [<notifyHost>:<notifyPort>]");
            System.exit(2);
        }
        InetSocketAddress notify = null;
        if (args.length > 3) {
            int colon = args[3].lastIndexOf(':');
            notify = new InetSocketAddress(args[3].substring(0, colon), Integer.parseInt(args[3].substring(colon + 1)));
        }
        new Recorder(new File(args[0]), args[1], Integer.parseInt(args[2]), notify);
        System.out.println("recorder at http://" + args[1] + ":" + args[2] + "/ with card " + args[0]);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** While busy (another phone holds the recorder) every request gets 503. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** With one camera a clip capture locks an event instead, and there is no rear view. */
    public synchronized void setCameraCount(int cameras) {
        this.cameras = cameras;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (busy) {
                reply(exchange, 503, "503 Service Unavailable");
            } else if (path.equals("/cmd")) {
                command(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
                upload(exchange);
            } else if (path.startsWith("/SD/") && isFile(file(path))) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".JPG") ? "image/jpeg"
                        : path.endsWith(".MP4") ? "video/mp4" : "application/octet-stream");
                exchange.sendResponseHeaders(200, file(path).length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file(path).toPath(), out);
                }
            } else if (path.startsWith("/thumb/") && isFile(file("/SD/" + path.substring(7)))) {
                send(exchange, "image/jpeg", thumbnail(file("/SD/" + path.substring(7))));
            } else {
                reply(exchange, 404, NOT_FOUND);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void command(HttpExchange exchange, Map<String, String> query) throws IOException {
        String action = String.valueOf(query.get("action"));
        String answer = OK;
        switch (action) {
            case "get":
                String lines = property(String.valueOf(query.get("property")));
                answer = lines == null ? null : OK + lines;
                break;
            case "set":
                answer = set(query.get("property"), query.get("value")) ? OK : ERROR;
                break;
            case "mode":
                mode = String.valueOf(query.get("to"));
                recording = recording && mode.equals("preview");
                break;
            case "record":
                recording = "1".equals(query.get("on"));
                break;
            case "camera":
                boolean toFront = "1".equals(query.get("front"));
                front = toFront || cameras > 1 ? toFront : front;
                answer = front == toFront ? OK : ERROR;
                break;
            case "login":
            case "logout":
                break;
            case "capture":
                capture(exchange, String.valueOf(query.get("what")));
                return;
            case "list":
                list(exchange, query);
                return;
            case "delete":
                File target = file(query.get("path"));
                answer = isFile(target) && target.delete() ? OK : null;
                break;
            default:
                answer = null;
        }
        if (answer == null) {
            reply(exchange, 404, NOT_FOUND);
        } else {
            reply(exchange, 200, answer);
        }
    }

    private String property(String name) {
        switch (name) {
            case "product":
                return "\nCamera.Menu.DeviceID=" + DEVICE_ID;
            case "menu":
                StringBuilder menu = new StringBuilder("\nCamera.Menu.DeviceID=" + DEVICE_ID
                        + "\nCamera.Menu.FWversion=" + FW_VERSION + "\nCamera.Menu.CameraNum=" + cameras);
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    menu.append("\nCamera.Menu.").append(setting.getKey()).append('=').append(setting.getValue());
                }
                return menu.toString();
            case "status":
                return "\nCamera.Preview.MJPEG.status.record=" + (recording ? "Recording" : "Standby")
                        + "\nCamera.Preview.MJPEG.status.mode=" + (mode.equals("preview") ? "Videomode" : "Idlemode");
            case "session":
                return "\nCamera.Preview.RTSP.av=4";
            case "time":
                return "\nCamera.Menu.Time=" + format("yyyy-MM-dd HH:mm:ss", now());
            case "sdcard":
                return "\nCamera.Menu.SD.Total=" + card.getTotalSpace() + "\nCamera.Menu.SD.Free="
                        + card.getUsableSpace() + "\nCamera.Menu.SD.Files=" + files(new File(card, "SD"), "all").size();
            case "upgrade":
                return "\nCamera.Menu.FWversion=" + FW_VERSION + "\nCamera.Menu.Upgrade=" + firmware;
            default:
                return settings.containsKey(name) ? "\nCamera.Menu." + name + "=" + settings.get(name) : null;
        }
    }

    private boolean set(String name, String value) {
        if (name == null || value == null) {
            return false;
        }
        if (name.equals("time")) {
            try {
                clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value).getTime()
                        - System.currentTimeMillis();
            } catch (ParseException e) {
                return false;
            }
        } else {
            settings.put(name, value);
        }
        return true;
    }

    /** A photo into SD/Photo/F, a clip (the newest loop recording) into SD/Share/F, or on a one-camera recorder that clip locked into SD/Event/F. */
    private void capture(HttpExchange exchange, String what) throws IOException {
        if (!mode.equals("preview") || !(what.equals("photo") || what.equals("video"))) {
            reply(exchange, 200, ERROR);
            return;
        }
        boolean lock = cameras == 1;
        String folder = what.equals("photo") ? "Photo" : lock ? "Event" : "Share";
        String prefix = what.equals("photo") ? "IMG" : lock ? "EMER" : "SHARE";
        long time = now();
        File file;
        do {
            file = new File(card, "SD/" + folder + "/F/" + prefix + format("yyMMdd-HHmmss", time)
                    + (what.equals("photo") ? ".JPG" : ".MP4"));
            time += 1000;
        } while (file.exists());
        file.getParentFile().mkdirs();
        if (what.equals("photo")) {
            Files.write(file.toPath(), jpeg(image(640, 360, null)));
        } else {
            List<File> loop = files(new File(card, "SD/Normal/F"), "MP4");
            Files.write(file.toPath(), loop.isEmpty() ? new byte[0] : Files.readAllBytes(loop.get(0).toPath()));
        }
        reply(exchange, 200, OK);
        String path = "SD\\" + folder + "\\F\\" + file.getName();
        notice(what.equals("photo") ? "capture_pic=" + path : lock ? "lock_video=" + path + ",1" : "capture_video=" + path);
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        File dir = file(query.get("folder"));
        if (dir == null || !dir.isDirectory()) {
            reply(exchange, 404, NOT_FOUND);
            return;
        }
        List<File> files = files(dir, query.containsKey("format") ? query.get("format") : "all");
        int from = Integer.parseInt(query.containsKey("from") ? query.get("from") : "0");
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : files.size();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list amount=\"" + files.size() + "\">\n");
        for (File file : files.subList(Math.min(from, files.size()), Math.min(from + count, files.size()))) {
            String name = file.getName();
            xml.append("<file><name>").append(cardPath(file)).append("</name><format>")
                    .append(name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US))
                    .append("</format><size>").append(file.length()).append("</size><time>")
                    .append(time(file)).append("</time></file>\n");
        }
        xml.append("</list>");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        send(exchange, "text/xml; charset=utf-8", body);
    }

    /** Stores the file part of a multipart POST on the card as the firmware to install. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(text);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = type.contains("boundary=") ? text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start) : -1;
        if (!name.find() || start < 4 || end < 0) {
            reply(exchange, 200, ERROR);
            return;
        }
        String fileName = new File(name.group(1)).getName();
        Files.write(new File(card, fileName).toPath(), Arrays.copyOfRange(body, start, end));
        synchronized (this) {
            firmware = fileName;
        }
        reply(exchange, 200, OK);
    }

    /** The files of dir (and below) of one extension or "all", newest first. */
    private List<File> files(File dir, String format) {
        List<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            if (entry.isDirectory()) {
                files.addAll(files(entry, format));
            } else if (format.equals("all") || entry.getName().toUpperCase(Locale.US).endsWith("." + format.toUpperCase(Locale.US))) {
                files.add(entry);
            }
        }
        files.sort((a, b) -> (time(b) + b.getName()).compareTo(time(a) + a.getName()));
        return files;
    }

    /** The time in the name (yyMMdd-HHmmss), else the file's own. */
    private static String time(File file) {
        Matcher stamp = STAMP.matcher(file.getName());
        return stamp.find() ? "20" + stamp.group(1) + "-" + stamp.group(2) + "-" + stamp.group(3) + " "
                + stamp.group(4) + ":" + stamp.group(5) + ":" + stamp.group(6)
                : format("yyyy-MM-dd HH:mm:ss", file.lastModified());
    }

    /** The card file of a /SD/... path, or null. */
    private File file(String path) {
        return path == null || !path.startsWith("/SD/") || path.contains("..") ? null : new File(card, path.substring(1));
    }

    private static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    private String cardPath(File file) {
        return "/" + card.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** A photo's picture scaled down, a plain frame for anything else. */
    private static byte[] thumbnail(File file) throws IOException {
        return jpeg(image(160, 90, ImageIO.read(file)));
    }

    private static BufferedImage image(int width, int height, BufferedImage source) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, width, height);
        if (source != null) {
            graphics.drawImage(source, 0, 0, width, height, null);
        }
        graphics.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void notice(String text) throws IOException {
        if (notify != null) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(data, data.length, notify));
            }
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
