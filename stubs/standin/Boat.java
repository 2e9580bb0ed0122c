package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the bait boat, a device that is not rebuilt here: a TCP server on 127.0.0.1:4313
 * that speaks the lines the app reads and sends. On each link it sends its device info
 * ("FW~3,app code,version,model,customer id"), its power chip state ("FW~5,state") and then its
 * battery reading ("FW~2,reading") every second. It acks each command line ("FW~0,...") with
 * "FW~1,OK", takes a firmware image after "Ota-Length: N" (N raw bytes; all of them, and no more
 * than its flash holds: next version; else "FW~4,0") or a version after "upgrade from server,version,...".
 * Closing it drops its links.
 */
public class Boat implements Closeable {
    public static final int PORT = 4313;
    private final ServerSocket server = new ServerSocket();
    private final Thread acceptor;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final String appCode;
    private final String model;
    private final int customerId;
    private final int battery;
    private final String powerState;
    private final int flashSize;
    private volatile String version;
    private volatile byte[] firmware;

    public Boat(String appCode, String version, String model, int customerId, int battery, String powerState,
                int flashSize) throws IOException {
        this.appCode = appCode;
        this.version = version;
        this.model = model;
        this.customerId = customerId;
        this.battery = battery;
        this.powerState = powerState;
        this.flashSize = flashSize;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        acceptor = start(this::accept);
    }

    /** Every line read so far, commands and update requests, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** The last firmware image received whole, or null. */
    public byte[] firmware() {
        return firmware;
    }

    /** Switches the boat off: no new link, and every open one closed. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join(); // the listening socket is closed once its accept() has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket link : links) {
            link.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket link = server.accept();
                links.add(link);
                start(() -> serve(link));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket link) {
        try {
            InputStream in = new BufferedInputStream(link.getInputStream());
            OutputStream out = link.getOutputStream();
            sendInfo(out);
            send(out, "FW~5," + powerState);
            start(() -> {
                try {
                    while (true) {
                        send(out, "FW~2," + battery);
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    // the link is gone
                }
            });
            String line;
            while ((line = readLine(in)) != null) {
                received.add(line);
                if (line.startsWith("Ota-Length: ")) {
                    receiveFirmware(link, in, out, Integer.parseInt(line.substring("Ota-Length: ".length()).trim()));
                } else if (line.startsWith("upgrade from server,")) {
                    version = line.split(",")[1];
                    sendInfo(out);
                    send(out, "FW~4,2");
                } else if (line.startsWith("FW~0,")) {
                    send(out, "FW~1,OK");
                }
            }
        } catch (IOException e) {
            // the link is gone
        } finally {
            links.remove(link);
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void receiveFirmware(Socket link, InputStream in, OutputStream out, int length) throws IOException {
        send(out, "FW~4,-2");
        byte[] image = new byte[length];
        int got = 0;
        link.setSoTimeout(3000);
        try {
            int n;
            while (got < length && (n = in.read(image, got, length - got)) > 0) {
                got += n;
            }
        } catch (SocketTimeoutException e) {
            // fewer bytes than announced
        }
        link.setSoTimeout(0);
        if (got < length || length > flashSize) {
            send(out, "FW~4,0");
            return;
        }
        firmware = image;
        String[] parts = version.split("\\.");
        version = parts[0] + "." + String.format("%0" + parts[1].length() + "d", Integer.parseInt(parts[1]) + 1);
        sendInfo(out);
        send(out, "FW~4,2");
    }

    private void sendInfo(OutputStream out) throws IOException {
        send(out, "FW~3," + appCode + "," + version + "," + model + "," + customerId);
    }

    private static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task, "boat");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
