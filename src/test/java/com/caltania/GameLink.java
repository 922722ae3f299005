/*
 * Test helper that acts as the game side of the UDP bridge over one loopback socket, and also
 * dispatches touches to views. send() pushes a JSON state to the app's fixed port and drives the
 * Robolectric main looper until the receiver takes it, and commands() reads back the command lines
 * the app sends. The touch helpers build raw MotionEvents, and tap() runs the looper afterwards.
 * Callers close the link to free the socket.
 */
package com.caltania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Test side of the game's bridge: sends states to the app's port and reads its command lines. */
final class GameLink implements AutoCloseable {
    /**
     * A single socket does both jobs: it sends states and it receives the app's command lines.
     */
    final DatagramSocket socket;

    GameLink() throws Exception {
        // Port 0 lets the OS pick a free ephemeral port, and binding to loopback keeps the traffic
        // on this machine.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 100 ms timeout makes receive() return regularly, so commands() can check its
        // deadline and its early exit.
        socket.setSoTimeout(100);
    }

    static JSONObject sampleState() throws Exception {
        // The path is relative, so it resolves against the working directory the tests run in.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample-state.json")), StandardCharsets.UTF_8));
    }

    /** Sends one state datagram and runs the main looper until the receiver has taken it. */
    void send(SkybladeBridgeReceiver receiver, JSONObject state) throws Exception {
        // getState() is compared by reference, so the loop waits until the receiver returns a
        // different object, not a changed one.
        SkybladeBridgeReceiver.BridgeState before = receiver.getState();
        byte[] data = state.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), SkybladeBridgeReceiver.DEFAULT_PORT));
        // The 3 s limit bounds the wait. Idling the paused main looper every 5 ms lets the
        // receiver's posted work run, because without that the state would never appear.
        long end = System.currentTimeMillis() + 3000;
        while (receiver.getState() == before && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reaching the deadline with the same object fails the test instead of letting later
        // asserts run against stale state.
        if (receiver.getState() == before) throw new AssertionError("state not received");
    }

    /** Command lines the app sent, waiting up to waitMs for at least one. */
    List<String> commands(long waitMs) throws Exception {
        List<String> out = new ArrayList<>();
        byte[] buf = new byte[4096];
        // For example, with waitMs 1000 and the first line arriving at 200 ms, end drops to 350
        // ms. A later line cannot push it further because of the min. So collection stops at most
        // about 150 ms after the first line.
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                // The String constructor copies the bytes, so reusing buf for the next packet is
                // fine.
                out.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                end = Math.min(end, System.currentTimeMillis() + 150);
            } catch (SocketTimeoutException e) {
                // A timeout before anything arrives keeps waiting until the deadline. A timeout
                // after at least one line ends collection early.
                if (!out.isEmpty()) break;
            }
        }
        return out;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both "now", with meta state 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // This returns the event to MotionEvent's pool once the view has handled it.
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // Runs whatever the down and up handlers posted, so callers can assert right after tap().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        socket.close();
    }
}
