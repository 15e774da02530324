package games.my.mrgs;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import games.my.mrgs.internal.MrgsTestBase;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MRGSHostCheckerTest extends MrgsTestBase {
    private final List<ServerSocket> servers = new ArrayList<>();

    @After
    public void closeHosts() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    /**
     * A host of this machine that answers each request with 204 after the delay; the first `garbled`
     * requests get a reply that isn't HTTP.
     */
    private String host(long delayMillis, int garbled) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        AtomicInteger requests = new AtomicInteger();
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // the request line and headers
                    }
                    Thread.sleep(delayMillis);
                    String reply = requests.incrementAndGet() <= garbled ? "NOT HTTP\r\n\r\n"
                            : "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n";
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    private static String refusedHost() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static MRGSHostChecker.HostCheckResult check(List<String> hosts, MRGSHostChecker.HostCheckConfig config)
            throws InterruptedException {
        AtomicReference<MRGSHostChecker.HostCheckResult> result = new AtomicReference<>();
        MRGSHostChecker.getInstance().check(hosts, config, result::set);
        MrgsHost.await(() -> result.get() != null, 20000);
        assertNotNull("no result on the main looper", result.get());
        return result.get();
    }

    @Test
    public void reachableHostsComeSortedByLatencyAndARefusedHostIsReportedFailed() throws Exception {
        String slow = host(400, 0);
        String refused = refusedHost();
        String fast = host(0, 0);

        MRGSHostChecker.HostCheckResult result = check(Arrays.asList(slow, refused, fast),
                MRGSHostChecker.HostCheckConfig.newBuilder().build());

        assertEquals(2, result.getHosts().size());
        assertEquals(fast, result.getHosts().get(0).getHost());
        assertEquals(slow, result.getHosts().get(1).getHost());
        assertTrue(result.getHosts().get(1).getResponseTimeMs() >= 400);
        assertEquals(204, result.getBestHost().getHttpStatusCode());
        assertEquals(fast, result.getBestHost().getHost());
        assertEquals(1, result.getUnreachableHosts().size());
        assertEquals(refused, result.getUnreachableHosts().get(0).getHost());
        assertEquals(MRGSHostChecker.ERROR_CONNECTION_REFUSED, result.getUnreachableHosts().get(0).getError().getErrorCode());
    }

    @Test
    public void retriesAFailedAttemptAndRejectsANonHttpHostWithoutTrying() throws Exception {
        String flaky = host(0, 1);
        MRGSHostChecker.HostCheckConfig once = MRGSHostChecker.HostCheckConfig.newBuilder().build();
        MRGSHostChecker.HostCheckConfig twice = MRGSHostChecker.HostCheckConfig.newBuilder()
                .setRetryCount(1).setRetryDelayMs(50).build();

        MRGSHostChecker.HostCheckResult first = check(Arrays.asList(flaky, "ftp://127.0.0.1/"), once);
        assertEquals(0, first.getHosts().size());
        assertEquals(MRGSHostChecker.ERROR_NETWORK, first.getUnreachableHosts().get(0).getError().getErrorCode());
        assertEquals(MRGSHostChecker.ERROR_INVALID_HOST, first.getUnreachableHosts().get(1).getError().getErrorCode());

        String flakyAgain = host(0, 1);
        MRGSHostChecker.HostCheckResult second = check(Arrays.asList(flakyAgain), twice);
        assertEquals(flakyAgain, second.getBestHost().getHost());
        assertTrue(second.getUnreachableHosts().isEmpty());
    }
}
