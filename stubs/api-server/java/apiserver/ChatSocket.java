// Chat socket of the local API stand-in: a socket.io server (netty-socketio) on 127.0.0.1 with the path /socket; a connection whose auth carries a known user's hash gets "messages count", that user's unread count.
package apiserver;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.util.internal.ThreadExecutorMap;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

final class ChatSocket {

    private ChatSocket() {}

    /** Serves on a free loopback port, read back with getConfiguration().getPort(). */
    static SocketIOServer start(ApiServer server) throws IOException {
        Configuration config = new Configuration();
        config.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            config.setPort(free.getLocalPort());
        }
        config.setContext("/socket");
        SocketIOServer io = new SocketIOServer(config);
        // netty-socketio 2.0.12 calls the default namespace's connect listeners at the handshake, before the client's
        // CONNECT packet brings the auth, and it calls the auth listener before it answers that packet. The app's client
        // (socket.io-client 2.1.0) hands an event that comes before that answer to its listeners with the event's name as
        // the first argument, so the count is sent by a task on the same event loop, which runs after the answer.
        io.getNamespace("").addAuthTokenListener((auth, client) -> {
            Object hash = auth instanceof Map ? ((Map<?, ?>) auth).get("userHash") : null;
            ThreadExecutorMap.currentExecutor().execute(() -> {
                Integer count = null;
                synchronized (server.lock) {
                    for (JSONObject u : server.store.users) if (u.optString("hash").equals(hash)) count = server.store.unread(u.optInt("id"));
                }
                if (count != null) client.sendEvent("messages count", count);
            });
            return AuthTokenResult.AuthTokenResultSuccess;
        });
        io.start();
        return io;
    }
}
