package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.lifecycle.ByteCodec;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import org.junit.Test;

/** The stand-in's TCP session, spoken as app.taxi.ServerSessionThread speaks it (frames, XOR keys, packet 56). */
public class DispatchServerTest {
    final ByteCodec codec = new ByteCodec(null, 9);

    byte[] frame(int command, int key, int number, byte[] body) {
        byte[] f = new byte[16 + body.length];
        codec.writeInt(f, 0, f.length);
        codec.writeInt(f, 4, command);
        codec.writeInt(f, 8, key);
        codec.writeInt(f, 12, number);
        System.arraycopy(body, 0, f, 16, body.length);
        return f;
    }

    byte[] read(DataInputStream in, int[] header) throws Exception {
        byte[] h = new byte[16];
        in.readFully(h);
        for (int i = 0; i < 4; i++) header[i] = codec.readInt(h, i * 4);
        byte[] body = new byte[header[0] - 16];
        in.readFully(body);
        return body;
    }

    /** Sends the authorization as the app does; the session key, or null when refused. */
    byte[] authorize(Socket socket, String key3) throws Exception {
        String auth = "<mdv ver=\"1\" command=\"authorization\" ><KEY3>" + key3 + "</KEY3><Signature>5e1f0a2</Signature></mdv>";
        byte[] body = new byte[auth.length() + 40];
        System.arraycopy(auth.getBytes(), 0, body, 39, auth.length());
        for (int i = 0; i < body.length; i++) body[i] ^= 77;
        socket.getOutputStream().write(frame(259, 77 + 3, 0, body));
        int[] h = new int[4];
        byte[] reply = read(new DataInputStream(socket.getInputStream()), h);
        for (int i = 0; i < reply.length; i++) reply[i] ^= h[2] - 2;
        assertEquals(0x80000103, h[1]);
        if (reply[0] != 0) return null;
        byte[] key = new byte[30], base = codec.keyBytes("5e1f0a2");
        for (int i = 0; i < 30; i++) key[i] = (byte) (reply[48 + i] ^ (i < base.length ? base[i] : 0));
        return key;
    }

    /** Packet 56 with the text at 39, bodies XOR-ed with the session key both ways; the reply text. */
    String command(Socket socket, byte[] key, String text) throws Exception {
        byte[] body = new byte[39 + text.length()];
        System.arraycopy(text.getBytes(), 0, body, 39, text.length());
        for (int i = 0; i < body.length; i++) body[i] ^= key[i % 29];
        socket.getOutputStream().write(frame(56, 0, 10, body));
        int[] h = new int[4];
        byte[] reply = read(new DataInputStream(socket.getInputStream()), h);
        for (int i = 0; i < reply.length; i++) reply[i] ^= key[i % 29];
        assertEquals(0x80000038, h[1]);
        assertEquals(10, h[3]);
        return codec.readString(reply, 39, reply.length - 39);
    }

    @Test
    public void aKnownKeyIsAuthorizedAndItsCommandsChangeTheServerState() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        try (Socket ivanov = new Socket("127.0.0.1", server.tcpPort()); Socket petrov = new Socket("127.0.0.1", server.tcpPort())) {
            byte[] key = authorize(ivanov, "K3-7F2A-91C4-DEMO");
            String take = "<mdv ver=\"1\" command=\"set_order_status\" orderid=\"1002\" status=\"2\" time=\"2026-12-16T10:00:00\" />";
            assertTrue(command(ivanov, key, take).contains("<ret_code>1</ret_code>"));
            assertEquals("K3-7F2A-91C4-DEMO", server.find("Order", "ID", "1002").get("driver"));
            // the order is gone from the list, and another driver can't take it
            byte[] key2 = authorize(petrov, "K3-1B6D-22E8-DEMO");
            assertFalse(command(petrov, key2, "<mdv ver=\"1\" command=\"list_order\" />").contains("ID=\"1002\""));
            assertTrue(command(petrov, key2, take).contains("<ret_code>0</ret_code>"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnknownKeyIsRefused() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        try (Socket socket = new Socket("127.0.0.1", server.tcpPort())) {
            assertNull(authorize(socket, "K3-0000-0000-NONE"));
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            server.stop();
        }
    }
}
