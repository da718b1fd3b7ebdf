/*
 * Binds a UDP socket on loopback at a port the system chooses and serves from a daemon thread
 * until close; domain() gives the host:port for the app's account. Each datagram is read as text
 * and its headers are found by regular expression. The reply copies Via, From, To with an added
 * tag, Call-ID and CSeq, so the client can match it to its request.
 */
package com.cydaDex.bjSip;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP registrar on 127.0.0.1 for the tests: challenges each REGISTER without credentials with a
 * 401, and answers one with credentials 200 when its MD5 digest matches the user's password, else
 * 403.
 */
class TestRegistrar implements AutoCloseable {
    private final DatagramSocket socket;
    private final String user;
    private final String password;
    /**
     * Written on the server thread and read by the test thread, hence volatile; set to null by a
     * failed check.
     */
    volatile String lastAuthorizedUser;

    TestRegistrar(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        // Port 0 lets the system pick a free port, which domain() reports.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "test-registrar");
        // A daemon thread, so a registrar left running cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    String domain() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        // The buffer is reused for every datagram, and each new packet resets its length to the
        // full buffer.
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String authorization = header(request, "Authorization");
                String status;
                if (authorization == null) {
                    // Fixed realm and nonce; the digest check below recomputes the response with
                    // the same two values.
                    status = "401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"panel\", nonce=\"n0nce\"";
                } else {
                    String name = param(authorization, "username");
                    // Digest without qop: the hash of user, realm and this registrar's password,
                    // then the nonce, then the hash of method and the uri taken from the header;
                    // the client's answer matches only if it used the same password.
                    String expected = md5(md5(name + ":panel:" + password) + ":n0nce:"
                            + md5("REGISTER:" + param(authorization, "uri")));
                    // A name other than the expected user also gets 403, even when its digest
                    // matches.
                    boolean ok = name.equals(user) && expected.equals(param(authorization, "response"));
                    lastAuthorizedUser = ok ? name : null;
                    status = ok ? "200 OK" : "403 Forbidden";
                }
                // Content-Length 0 and the blank line end a message that has no body.
                String answer = "SIP/2.0 " + status + "\r\n"
                        + "Via: " + header(request, "Via") + "\r\n"
                        + "From: " + header(request, "From") + "\r\n"
                        + "To: " + header(request, "To") + ";tag=reg\r\n"
                        + "Call-ID: " + header(request, "Call-ID") + "\r\n"
                        + "CSeq: " + header(request, "CSeq") + "\r\n"
                        + "Content-Length: 0\r\n\r\n";
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        } catch (Exception closed) {
            // the socket was closed
        }
    }

    private static String header(String message, String name) {
        // Case-insensitive and multiline, so the name must start a line; the lazy group stops
        // before an optional carriage return, and only the first match is returned.
        Matcher m = Pattern.compile("(?mi)^" + name + ":\\s*(.*?)\r?$").matcher(message);
        return m.find() ? m.group(1) : null;
    }

    private static String param(String header, String name) {
        // Reads only quoted values; a missing parameter gives an empty string, so an absent
        // username fails the user check instead of throwing.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %032x pads it back to 32 hex digits, so a digest
        // whose first byte is 0x0a still begins with "0a".
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Override
    public void close() {
        socket.close();
    }
}
