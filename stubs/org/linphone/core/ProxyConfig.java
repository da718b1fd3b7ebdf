// Stand-in for the SIP engine's account configuration (the real SDK is not served here): only what this app
// calls, and a real SIP REGISTER over UDP with digest authentication (RFC 3261, RFC 2617).
package org.linphone.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An account (user name, password, domain as host or host:port) of a core, and the state of its
 * registration.
 */
public class ProxyConfig {
    private static final int DEFAULT_PORT = 5060;
    private static final int TIMEOUT_MS = 4000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Core core;
    private final String username;
    private final String domain;
    private final String password;
    private volatile RegistrationState state = RegistrationState.None;

    ProxyConfig(Core core, String username, String domain, String password) {
        this.core = core;
        this.username = username;
        this.domain = domain;
        this.password = password;
    }

    public RegistrationState getState() {
        return state;
    }

    void setState(RegistrationState state) {
        this.state = state;
    }

    /** Progress at once, then Ok or Failed when the registrar has answered, or has not in time. */
    void register() {
        // This stub sends a single REGISTER per call and never refreshes it before the 3600-second
        // expiry or retries after Failed, unlike the Linphone core, which keeps an account
        // registered on its own. A new attempt here needs another setDefaultProxyConfig.
        core.post(this, RegistrationState.Progress, "Registration in progress");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = exchange();
                    int code = statusCode(answer);
                    if (code >= 200 && code < 300) {
                        core.post(ProxyConfig.this, RegistrationState.Ok, "Registration successful");
                    } else {
                        core.post(ProxyConfig.this, RegistrationState.Failed, answer.split("\r\n", 2)[0]);
                    }
                } catch (IOException | RuntimeException e) {
                    core.post(ProxyConfig.this, RegistrationState.Failed, String.valueOf(e));
                }
            }
        }, "sip-register");
        worker.setDaemon(true);
        worker.start();
    }

    /** Sends REGISTER, answers one digest challenge, and returns the final answer. */
    private String exchange() throws IOException {
        String host = domain;
        int port = DEFAULT_PORT;
        int colon = domain.lastIndexOf(':');
        if (colon > 0) {
            host = domain.substring(0, colon);
            port = Integer.parseInt(domain.substring(colon + 1));
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            socket.setSoTimeout(TIMEOUT_MS);
            String callId = random() + "@" + socket.getLocalAddress().getHostAddress();
            String tag = random();
            String answer = send(socket, request(socket, 1, callId, tag, ""));
            int code = statusCode(answer);
            if (code == 401 || code == 407) {
                String challenge = header(answer, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
                String authorization = (code == 401 ? "Authorization: " : "Proxy-Authorization: ")
                        + digest(challenge) + "\r\n";
                answer = send(socket, request(socket, 2, callId, tag, authorization));
            }
            return answer;
        }
    }

    /**
     * Via and Contact always say UDP here, because this stub ignores the transport set on
     * AccountCreator, unlike Linphone, which registers over the transport the account was given.
     */
    private String request(DatagramSocket socket, int cseq, String callId, String tag, String authorization) {
        String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        String aor = "<sip:" + username + "@" + domain + ">";
        return "REGISTER sip:" + domain + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + random() + ";rport\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: " + aor + ";tag=" + tag + "\r\n"
                + "To: " + aor + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " REGISTER\r\n"
                + "Contact: <sip:" + username + "@" + local + ">\r\n"
                + "Expires: 3600\r\n"
                + authorization
                + "Content-Length: 0\r\n\r\n";
    }

    /** Sends the request and waits past provisional answers for the final one. */
    private static String send(DatagramSocket socket, String request) throws IOException {
        byte[] data = request.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length));
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (statusCode(answer) >= 200) {
                return answer;
            }
        }
    }

    /** The Digest credentials for a challenge, with qop=auth when the registrar offers it. */
    private String digest(String challenge) {
        Map<String, String> params = new HashMap<>();
        Matcher m = PARAM.matcher(challenge == null ? "" : challenge);
        while (m.find()) {
            params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String realm = params.getOrDefault("realm", "");
        String nonce = params.getOrDefault("nonce", "");
        String uri = "sip:" + domain;
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5("REGISTER:" + uri);
        String credentials = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", algorithm=MD5";
        String qop = params.get("qop");
        if (qop != null && qop.contains("auth")) {
            String cnonce = random();
            credentials += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                    + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            credentials += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        if (params.containsKey("opaque")) {
            credentials += ", opaque=\"" + params.get("opaque") + "\"";
        }
        return credentials;
    }

    /** The status code of an answer, 0 for anything that is not one. */
    private static int statusCode(String message) {
        String[] parts = message.split(" ", 3);
        if (parts.length < 2 || !parts[0].equals("SIP/2.0")) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
