/*
 * A plain stand-in for the PC program, which is another program and can't be had here.
 * A TCP server on this machine: it prints each line the phone sends (UTF-8) and sends the phone
 * each line given on standard input (GB2312, as the phone reads it), and takes the phone's next
 * connection after one drops.
 * Run: java stubs/PcStandIn.java PORT
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PcStandIn {
    static volatile Socket phone;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalSocketAddress());
        Thread input = new Thread(PcStandIn::sendInput);
        input.setDaemon(true);
        input.start();
        while (true) {
            try (Socket socket = server.accept()) {
                phone = socket;
                System.out.println("phone connected: " + socket.getRemoteSocketAddress());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                System.out.println("link error: " + e.getMessage());
            }
            phone = null;
            System.out.println("phone disconnected");
        }
    }

    // Sends each line of standard input to the phone that is connected now.
    static void sendInput() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = stdin.readLine()) != null; ) {
                Socket socket = phone;
                if (socket == null) {
                    System.out.println("no phone connected: not sent");
                    continue;
                }
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write((line + "\n").getBytes("GB2312"));
                    out.flush();
                } catch (IOException e) {
                    System.out.println("not sent: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("standard input closed: " + e.getMessage());
        }
    }
}
