/*
 * Stand-in for the game's bridge (not part of the app; the real one runs inside the game in the
 * X server). It sends a JSON state file to the app's port on loopback every 200 ms and prints each
 * command line the app sends back, for a bounded time.
 *
 *   java -cp target/classes com.caltania.bridge.GameBridgeStandIn stubs/sample-state.json [port] [seconds]
 */
package com.caltania.bridge;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameBridgeStandIn implements Runnable {
    private final byte[] state;
    private final int port;
    private final long runMs;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    public GameBridgeStandIn(String stateFile, int port, long runMs) throws Exception {
        this.state = Files.readAllBytes(Paths.get(stateFile));
        this.port = port;
        this.runMs = runMs;
    }

    /** Every command line received so far. */
    public List<String> getCommands() {
        synchronized (commands) { return new ArrayList<>(commands); }
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(50);
            InetAddress app = InetAddress.getLoopbackAddress();
            byte[] buf = new byte[4096];
            long end = System.currentTimeMillis() + runMs;
            long nextSend = 0;
            while (System.currentTimeMillis() < end) {
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(new DatagramPacket(state, state.length, app, port));
                    nextSend = System.currentTimeMillis() + 200;
                }
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String line = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                commands.add(line);
                System.out.println("BRIDGE " + line);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 47321;
        long seconds = args.length > 2 ? Long.parseLong(args[2]) : 30;
        new GameBridgeStandIn(args[0], port, seconds * 1000).run();
    }
}
