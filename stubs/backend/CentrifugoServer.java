// Stand-in for the support's Centrifugo server (part of the game's server stand-in MrgsBackend,
// which hands it the connections that ask for /connection/websocket on its HTTPS port, where the
// support core connects by default): answers the websocket handshake and Centrifugo's JSON
// commands: connect with a connection token that the support back end issued, subscribe to the
// user's own channel (support#<userId>) and publish to a channel; each publication is pushed to
// the channel's subscribers.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

public final class CentrifugoServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final Function<String, String> userOfToken;
    /** The connections subscribed to each channel. */
    public final Map<String, Set<Connection>> subscribers = new ConcurrentHashMap<>();

    /** userOfToken gives the user of a connection token, or null for a token never issued. */
    CentrifugoServer(Function<String, String> userOfToken) {
        this.userOfToken = userOfToken;
    }

    /** Serves a connection whose request head (up to its blank line) was read; returns when it closes. */
    void serve(Socket socket, String head) {
        new Connection(socket).serve(head);
    }

    /** Pushes the data to the channel's subscribers; the count of those reached. */
    public int publish(String channel, JSONObject data) throws JSONException {
        Set<Connection> set = subscribers.getOrDefault(channel, Set.of());
        JSONObject push = new JSONObject().put("result", new JSONObject().put("channel", channel)
                .put("data", new JSONObject().put("data", data)));
        for (Connection c : set) {
            c.sendText(push.toString());
        }
        return set.size();
    }

    public final class Connection {
        private final Socket socket;
        private final String client = UUID.randomUUID().toString();
        private String user;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve(String head) {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                handshake(head, s.getOutputStream());
                while (true) {
                    int b0 = in.readUnsignedByte();
                    int b1 = in.readUnsignedByte();
                    long length = b1 & 0x7F;
                    if (length == 126) {
                        length = in.readUnsignedShort();
                    } else if (length == 127) {
                        length = in.readLong();
                    }
                    byte[] mask = new byte[4];
                    if ((b1 & 0x80) != 0) {
                        in.readFully(mask);
                    }
                    byte[] payload = new byte[(int) length];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    int opcode = b0 & 0x0F;
                    if (opcode == 8) {
                        send(8, payload);
                        return;
                    } else if (opcode == 9) {
                        send(10, payload);
                    } else if (opcode == 1) {
                        sendText(answer(new JSONObject(new String(payload, StandardCharsets.UTF_8))).toString());
                    }
                }
            } catch (IOException | JSONException e) {
                // the client went away or sent what isn't Centrifugo
            } finally {
                for (Set<Connection> set : subscribers.values()) {
                    set.remove(this);
                }
            }
        }

        private void handshake(String head, OutputStream out) throws IOException {
            String key = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                throw new IOException("not a websocket upgrade");
            }
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        /** connect (no method), subscribe (1), publish (3); errors as Centrifugo gives them. */
        private JSONObject answer(JSONObject command) throws JSONException {
            JSONObject reply = new JSONObject().put("id", command.optInt("id"));
            JSONObject params = command.optJSONObject("params");
            int method = command.optInt("method", 0);
            if (method == 0) {
                user = params != null ? userOfToken.apply(params.optString("token")) : null;
                return user != null ? reply.put("result", new JSONObject().put("client", client))
                        : reply.put("error", new JSONObject().put("code", 109).put("message", "token expired"));
            }
            String channel = params != null ? params.optString("channel") : "";
            if (user == null) {
                return reply.put("error", new JSONObject().put("code", 101).put("message", "unauthorized"));
            }
            if (method == 1 && channel.endsWith("#" + user)) {
                subscribers.computeIfAbsent(channel, k -> new CopyOnWriteArraySet<>()).add(this);
                return reply.put("result", new JSONObject());
            }
            if (method == 3 && subscribers.containsKey(channel)) {
                publish(channel, params.getJSONObject("data"));
                return reply.put("result", new JSONObject());
            }
            return reply.put("error", new JSONObject().put("code", 103).put("message", "permission denied"));
        }

        synchronized void sendText(String text) {
            try {
                send(1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // the connection is closing
            }
        }

        private synchronized void send(int opcode, byte[] payload) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xFF);
            }
            out.write(payload);
            out.flush();
        }
    }
}
