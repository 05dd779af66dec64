/*
 * Stand-in for a network receipt or dot-matrix printer (a device), for tests and runs by hand:
 *
 *   java stubs/StandInPrinter.java ADDRESS TYPE NAME OUTDIR
 *
 * On ADDRESS:3040 (UDP) it answers search requests from loopback senders (127.0.0.0/8) only, with
 * the reply that NetfinderPrinterInfo parses. On ADDRESS:9100 (TCP) it answers the type probe
 * (1D 49 01) with TYPE and writes everything else a connection sends to OUTDIR/job-N.bin.
 * It prints "listening on ADDRESS" once both sockets are open.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPrinter {
    private static final byte[] PROBE = { 0x1d, 0x49, 0x01 };

    public static void main(String[] args) throws Exception {
        InetAddress addr = InetAddress.getByName(args[0]);
        int type = Integer.parseInt(args[1]);
        String name = args[2];
        Path outDir = Path.of(args[3]);
        Files.createDirectories(outDir);

        DatagramSocket udp = new DatagramSocket(3040, addr);
        ServerSocket tcp = new ServerSocket(9100, 50, addr);
        Thread search = new Thread(() -> answerSearches(udp, addr, type, name));
        search.setDaemon(true);
        search.start();
        System.out.println("listening on " + addr.getHostAddress());
        System.out.flush();

        AtomicInteger jobs = new AtomicInteger();
        while (true) {
            Socket s = tcp.accept();
            new Thread(() -> serve(s, type, outDir, jobs)).start();
        }
    }

    private static void answerSearches(DatagramSocket udp, InetAddress addr, int type, String name) {
        byte[] buf = new byte[1500];
        byte[] ip = addr.getAddress();
        byte[] tail = (name + "\0stand-in printer, type " + type + "\0").getBytes(StandardCharsets.UTF_8);
        while (true) {
            DatagramPacket req = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(req);
                if (req.getLength() < 4 || !req.getAddress().isLoopbackAddress()) {
                    continue;
                }
                byte[] rsp = new byte[32 + tail.length];
                rsp[0] = 0x01;
                rsp[1] = 0x01; // fixed address, not DHCP
                rsp[2] = buf[req.getOffset() + 2]; // check bytes
                rsp[3] = buf[req.getOffset() + 3];
                rsp[14] = 0x02; // locally administered MAC made from the address
                System.arraycopy(ip, 0, rsp, 16, 4);
                System.arraycopy(ip, 0, rsp, 20, 4);
                rsp[24] = (byte) 0xff; // mask 255.0.0.0, no gateway
                System.arraycopy(tail, 0, rsp, 32, tail.length);
                udp.send(new DatagramPacket(rsp, rsp.length, req.getSocketAddress()));
            } catch (Exception e) {
                System.err.println("search: " + e);
            }
        }
    }

    private static void serve(Socket s, int type, Path outDir, AtomicInteger jobs) {
        try (s) {
            InputStream in = s.getInputStream();
            byte[] head = in.readNBytes(PROBE.length);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (Arrays.equals(head, PROBE)) {
                s.getOutputStream().write(type);
                s.getOutputStream().flush();
            } else {
                data.write(head);
            }
            in.transferTo(data);
            if (data.size() > 0) {
                Path tmp = Files.createTempFile(outDir, "job", ".part");
                Files.write(tmp, data.toByteArray());
                Path job = outDir.resolve("job-" + jobs.incrementAndGet() + ".bin");
                Files.move(tmp, job, StandardCopyOption.ATOMIC_MOVE);
                System.out.println("wrote " + data.size() + " bytes to " + job);
            }
        } catch (Exception e) {
            System.err.println("printer: " + e);
        }
    }
}
