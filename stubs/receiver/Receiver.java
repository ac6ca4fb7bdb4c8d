/*
 * Stand-in for the TV receiver that the app controls (the device can't be had here). It speaks
 * the protocol as the app's code speaks it (../shared/RECEIVER.md): discovery and pictures on UDP
 * 48689, text commands on one TCP port, files fetched from the phone's HTTP server, its own screen
 * sent to the phone in mirror mode, and the keyboard packets to the phone's UDP 12305.
 *
 * Run: java stubs/receiver/Receiver.java [--name N] [--port P] [--speaker-port P] [--password W]
 *      [--out DIR] [--space BYTES]
 * Standard input: "keyboard open" or "keyboard close" sends the keyboard packet to the phone.
 */
package receiver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

public class Receiver {
    public static final int DISCOVERY_PORT = 48689;
    /** The phone's port for the receiver's screen in mirror mode (RemoteMainActivity.MIRROR_PORT). */
    public static final int PHONE_MIRROR_PORT = 48688;
    public static final int PHONE_KEYBOARD_PORT = 12305;

    public final String name;
    public final int tcpPort;
    final int speakerPort;
    final String password;
    public final File outDir;
    final long space;

    /** Every command received, as "NAME ARGS". */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    public final String serial = "sn=" + Long.toHexString(System.nanoTime() & 0xffffff);

    private DatagramSocket udp;
    private ServerSocket server;
    private Thread accepting;
    private volatile boolean running;
    private volatile InetAddress phone;
    private volatile String httpBase;
    public volatile String token;
    public int screenWidth = 1280, screenHeight = 720;
    public final List<App> apps = Collections.synchronizedList(new ArrayList<App>());
    public volatile String runningApp;
    public volatile int lastKey = -1;
    public volatile String typedText = "";
    public volatile String openedLink;

    // what is playing: position runs on while playing
    public volatile String playing;
    public volatile long duration;
    private long positionBase, playStart;
    public volatile boolean paused = true;
    public volatile int volume = 8;
    public final int maxVolume = 15;

    public volatile String shownImage;
    public volatile boolean slideshow;
    public volatile String desktop;
    public volatile int rotation;

    public volatile String copyName = "";
    public volatile int copyPercent;
    public volatile String copyStatus = "N";

    private volatile Thread mirror;
    public volatile int framesReceived;
    private final Map<Long, byte[][]> partialFrames = new HashMap<Long, byte[][]>();

    public static class App {
        public final String label, packageName, versionName;
        public final int versionCode;
        public final byte[] icon;

        App(String label, String packageName, String versionName, int versionCode, Color color) {
            this.label = label;
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.icon = png(color);
        }
    }

    public Receiver(String name, int tcpPort, int speakerPort, String password, File outDir, long space) {
        this.name = name;
        this.tcpPort = tcpPort;
        this.speakerPort = speakerPort;
        this.password = password;
        this.outDir = outDir;
        this.space = space;
        apps.add(new App("Settings", "com.tv.settings", "1.0", 1, Color.GRAY));
        apps.add(new App("Video", "com.tv.video", "2.1", 0, Color.RED));
        apps.add(new App("Music", "com.tv.music", "3.0", 0, Color.BLUE));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Receiver receiver = new Receiver(options.getOrDefault("--name", "WiseLink TV"),
                Integer.parseInt(options.getOrDefault("--port", "2012")),
                Integer.parseInt(options.getOrDefault("--speaker-port", "25123")),
                options.get("--password"), new File(options.getOrDefault("--out", "receiver-out")),
                Long.parseLong(options.getOrDefault("--space", "1000000000")));
        receiver.start();
        System.out.println("receiver " + receiver.name + " on TCP " + receiver.tcpPort + ", UDP " + DISCOVERY_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().startsWith("keyboard")) {
                receiver.sendKeyboard(line.contains("open"));
            }
        }
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        outDir.mkdirs();
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(DISCOVERY_PORT));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        running = true;
        thread("receiver-udp", this::receiveUdp);
        accepting = thread("receiver-tcp", () -> {
            while (running) {
                try {
                    Socket client = server.accept();
                    thread("receiver-client", () -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void stop() {
        running = false;
        mirror = null;
        udp.close();
        try {
            server.close();
            accepting.join(); // until then a blocked accept can still take a connection
        } catch (IOException | InterruptedException e) {
        }
    }

    private static Thread thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void log(String line) {
        System.out.println(line);
    }

    // ---- UDP: discovery and the phone's pictures ----

    private void receiveUdp() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
            if (data.length >= 33 && new String(data, 20, 13).equals("FindECloudBox")) {
                log("<- discovery from " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                byte[] reply = ("ECloudBox:" + name + ":" + tcpPort + ":" + speakerPort + ":1:" + serial).getBytes();
                try {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
                } catch (IOException e) {
                    log("discovery reply failed: " + e.getMessage());
                }
            } else if (data.length >= 44 && ByteBuffer.wrap(data).getInt(0) == 1) {
                receiveChunk(ByteBuffer.wrap(data));
            }
        }
    }

    /** Keeps the newest whole JPEG that the chunks make up. */
    private void receiveChunk(ByteBuffer chunk) {
        long frame = chunk.getLong(8);
        int length = chunk.getInt(16), index = chunk.getInt(20), last = chunk.getInt(24), size = chunk.getInt(36);
        if (index < 0 || index > last || size < 0 || 44 + size > chunk.limit()) {
            return;
        }
        byte[][] parts = partialFrames.computeIfAbsent(frame, f -> new byte[last + 1][]);
        if (parts.length != last + 1) {
            return;
        }
        parts[index] = java.util.Arrays.copyOfRange(chunk.array(), 44, 44 + size);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part == null) {
                return;
            }
            jpeg.write(part, 0, part.length);
        }
        partialFrames.keySet().removeIf(f -> f <= frame);
        if (jpeg.size() != length) {
            return;
        }
        try {
            File tmp = new File(outDir, "frame.jpg.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                jpeg.writeTo(out);
            }
            tmp.renameTo(new File(outDir, "frame.jpg"));
            framesReceived++;
            if (framesReceived == 1 || framesReceived % 50 == 0) {
                log("<- picture frame " + framesReceived + " (" + length + " bytes)");
            }
        } catch (IOException e) {
            log("frame not saved: " + e.getMessage());
        }
    }

    // ---- TCP: the commands ----

    private void serve(Socket client) {
        phone = client.getInetAddress();
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                pending.append(new String(buffer, 0, read, "UTF-8"));
                int end;
                while ((end = pending.indexOf("\r\n\r\n")) >= 0) {
                    String command = pending.substring(0, end);
                    pending.delete(0, end + 4);
                    int split = command.indexOf("\r\n");
                    String cmd = split < 0 ? command : command.substring(0, split);
                    String args = split < 0 ? "" : command.substring(split + 2);
                    commands.add(cmd + " " + args);
                    log("<- " + cmd + " " + args.replace("\r\n", " | "));
                    byte[] reply = handle(cmd, args);
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            log("connection closed: " + e.getMessage());
        }
    }

    /** Acts on one command; the answer, or null for none. */
    synchronized byte[] handle(String cmd, String args) {
        String arg = args.trim();
        switch (cmd) {
            case "auth": {
                String[] parts = arg.split(" ");
                httpBase = "http://" + phone.getHostAddress() + ":" + parts[1];
                return null;
            }
            case "GETPASSWORDCONFIG":
                return (password == null ? "open" : "password:on").getBytes();
            case "CHECKPASSWORD":
                return (arg.equals(password) ? "success" : "failed").getBytes();
            case "getFeatures":
                token = UUID.randomUUID().toString();
                return ("server_features:" + token).getBytes();
            case "GETFBINFO":
                return (screenWidth + "\r\n" + screenHeight + "\r\n").getBytes();
            case "GETAPPINFOSEVNET":
                return appList();
            case "STARTAPPEVNET":
                runningApp = arg;
                return null;
            case "uninstallApp":
                apps.removeIf(app -> app.packageName.equals(arg));
                return null;
            case "KEYEVENT":
                lastKey = Integer.parseInt(arg);
                return null;
            case "CONTENT": {
                String[] parts = args.split("\r\n", 2);
                typedText += parts.length > 1 ? parts[1] : "";
                return null;
            }
            case "OpenLink":
                openedLink = arg;
                return null;
            case "SWICHEVENT":
                setMirror("1".equals(arg));
                return null;
            case "Openfile":
                open(arg.substring(arg.indexOf(' ') + 1).split(" "));
                return null;
            case "Savefile":
                save(arg.substring(arg.indexOf(' ') + 1).split(" ")[0]);
                return null;
            case "CopyControl":
                return ("getCopyProgress\r\n" + copyName + "\r\n" + copyPercent + "\r\n" + copyStatus).getBytes();
            case "MediaControl":
                return media(arg);
            case "serverinfo":
                return "version:30".getBytes();
            case "ImageControl":
                return image(arg);
            default:
                return null; // sayHello, HeartBeat, touches, mouse and the Wi-Fi commands change nothing here
        }
    }

    private byte[] appList() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        synchronized (apps) {
            for (App app : apps) {
                field(body, app.label.getBytes());
                field(body, app.packageName.getBytes());
                field(body, app.versionName.getBytes());
                field(body, le(app.versionCode));
                field(body, app.icon);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(le(body.size() + 4), 0, 4);
        all.write(body.toByteArray(), 0, body.size());
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] data) {
        out.write(le(data.length), 0, 4);
        out.write(data, 0, data.length);
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- playing and showing: the files come from the phone's HTTP server ----

    private void open(String[] parts) {
        String path = parts[0];
        String mime = parts.length > 1 ? parts[1] : "";
        thread("receiver-fetch", () -> {
            try {
                byte[] data = fetch(path, null);
                String fileName = new File(URLDecoder.decode(path, "UTF-8")).getName();
                synchronized (this) {
                    if (mime.startsWith("image")) {
                        shownImage = fileName;
                    } else {
                        playing = fileName;
                        duration = Math.max(1000, data.length / 16); // as a 128 kbit/s stream
                        positionBase = 0;
                        playStart = System.currentTimeMillis();
                        paused = false;
                    }
                }
                log("   fetched " + fileName + " (" + data.length + " bytes, " + mime + ")");
            } catch (IOException e) {
                log("   fetch failed: " + e.getMessage());
            }
        });
    }

    private void save(String path) {
        thread("receiver-save", () -> {
            synchronized (this) {
                copyPercent = 0;
                copyStatus = "N";
            }
            try {
                copyName = new File(URLDecoder.decode(path, "UTF-8")).getName();
                File saved = new File(outDir, "saved");
                saved.mkdirs();
                byte[] data = fetch(path, saved);
                copyStatus = data == null ? "SD" : "T";
            } catch (IOException e) {
                copyStatus = "E";
                log("   save failed: " + e.getMessage());
            }
        });
    }

    /** Reads the phone's file; with a folder, saves it there as it arrives (null when it won't fit). */
    private byte[] fetch(String encodedPath, File folder) throws IOException {
        if (httpBase == null) {
            throw new IOException("no auth yet");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(httpBase + encodedPath).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + encodedPath);
        }
        long total = connection.getContentLengthLong();
        if (folder != null && total > space) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                data.write(buffer, 0, read);
                if (total > 0) {
                    copyPercent = (int) (100L * data.size() / total);
                }
            }
        }
        if (folder != null) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, copyName))) {
                data.writeTo(out);
            }
        }
        return data.toByteArray();
    }

    private long position() {
        if (playing == null) {
            return -1;
        }
        long position = paused ? positionBase : positionBase + System.currentTimeMillis() - playStart;
        return Math.min(position, duration);
    }

    private byte[] media(String arg) {
        String[] parts = arg.split(" ");
        long position = position();
        switch (parts[0]) {
            case "play":
                if (paused && playing != null) {
                    playStart = System.currentTimeMillis();
                    paused = false;
                }
                return null;
            case "pause":
                positionBase = position;
                paused = true;
                return null;
            case "finish":
                playing = null;
                paused = true;
                return null;
            case "seekTo":
                positionBase = Long.parseLong(parts[1]);
                playStart = System.currentTimeMillis();
                return null;
            case "setVolume":
                volume = Math.max(0, Math.min(maxVolume, Integer.parseInt(parts[1])));
                return null;
            case "getPlayingInfo": {
                long reported = playing != null && position >= duration ? -2 : position;
                return (duration + "\r\n" + reported + "\r\n" + volume + "\r\n" + maxVolume + "\r\n").getBytes();
            }
            case "getMediaDuration":
                return ("MediaDuration:" + duration).getBytes();
            case "getCurrentPosition":
                return ("CurrentPosition:" + position).getBytes();
            case "getCurrentVolume":
                return ("CurrentVolume:" + volume + "/" + maxVolume).getBytes();
            case "getDuration":
                return String.valueOf(duration).getBytes();
            case "getCurrentPos":
                return String.valueOf(position).getBytes();
            case "getVolume":
                return (volume + "/" + maxVolume).getBytes();
            default:
                return null;
        }
    }

    private byte[] image(String arg) {
        String[] parts = arg.split(" ");
        switch (parts[0]) {
            case "play":
                slideshow = true;
                return null;
            case "finish":
                slideshow = false;
                shownImage = null;
                return null;
            case "theme":
                desktop = shownImage;
                return null;
            case "rotate":
                rotation = (rotation + Integer.parseInt(parts[1])) % 360;
                return null;
            case "imagecurrentpos":
                return (shownImage == null ? "none" : "@" + shownImage + "$").getBytes();
            default:
                return null; // scale and translate only move the picture
        }
    }

    // ---- mirror mode and the keyboard: the receiver sends to the phone ----

    private void setMirror(boolean on) {
        if (!on) {
            mirror = null;
            return;
        }
        if (mirror != null) {
            return;
        }
        Thread sender = new Thread(this::sendScreen, "receiver-mirror");
        sender.setDaemon(true);
        mirror = sender;
        sender.start();
    }

    /** Draws its state as its screen and sends it in 44-byte-header chunks, five times a second. */
    private void sendScreen() {
        try (DatagramSocket socket = new DatagramSocket()) {
            long frame = 0;
            while (mirror == Thread.currentThread() && running) {
                BufferedImage screen = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = screen.createGraphics();
                g.setColor(new Color(20, 40, 90));
                g.fillRect(0, 0, 640, 360);
                g.setColor(Color.WHITE);
                g.drawString(name + "  frame " + frame, 20, 30);
                g.drawString("playing: " + playing + "  app: " + runningApp, 20, 60);
                g.fillRect((int) (frame * 8 % 640), 300, 40, 40);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(screen, "jpg", jpeg);
                byte[] data = jpeg.toByteArray();
                int last = (data.length - 1) / 1400;
                for (int i = 0; i <= last; i++) {
                    int size = Math.min(1400, data.length - i * 1400);
                    ByteBuffer chunk = ByteBuffer.allocate(1450);
                    chunk.putInt(1).putInt(0).putLong(frame).putInt(data.length).putInt(i).putInt(last)
                            .putLong(System.currentTimeMillis()).putInt(size).putInt(0).put(data, i * 1400, size);
                    socket.send(new DatagramPacket(chunk.array(), 1450, phone, PHONE_MIRROR_PORT));
                }
                frame++;
                Thread.sleep(200);
            }
        } catch (Exception e) {
            log("mirror stopped: " + e.getMessage());
        }
    }

    /** The phone opens its keyboard for 1536 and closes it for any other code. */
    public void sendKeyboard(boolean open) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(20);
        packet.putInt(16, open ? 1536 : 1537);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress target = phone != null ? phone : InetAddress.getLoopbackAddress();
            socket.send(new DatagramPacket(packet.array(), 20, target, PHONE_KEYBOARD_PORT));
        }
        log("-> keyboard " + (open ? "open" : "close"));
    }
}
