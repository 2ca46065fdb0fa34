/*
 * Tests the monitor by launching LorvaVel.server.Monitor as a child JVM in a temporary folder,
 * capturing its output in a file named "out", and acting over loopback as both the log source on
 * MonitorPort and the viewer on MonitorAppletPort. Messages in both directions use the framing of
 * send and receive: an int length followed by that many bytes. startMonitor picks the ports into
 * logPort and appletPort, which viewer and stream read, so it must run before either of them.
 * waitFor polls files to keep pace with the child process, and stopMonitor kills the process after
 * each test. One test instead drives GarbageCollector in this JVM over a table of Connection
 * objects.
 */
package LorvaVel.server;

import LorvaVel.util.Connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs Monitor.main as a separate java process and plays the viewer and the
 * authorization server over loopback.
 */
public class MonitorTest {

    /**
     * Each key gets a listener written to listeners.conf with description "about KEY", success
     * "passed KEY" and fail "refused KEY", which is the text the assertions look for.
     */
    private static final String[] KEYS = {"VERIFY_ALL_POLICIES", "SATISFY_POLICY", "CHECK_ACCESS"};
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced by each call to start, so only the last process started in a test is killed
     * afterwards.
     */
    private Process monitor;
    /**
     * Both ports stay zero until startMonitor assigns them.
     */
    private int logPort;
    private int appletPort;

    @After
    public void stopMonitor() {
        // Null when the test never started the monitor.
        if (monitor != null) monitor.destroyForcibly();
    }

    @Test
    public void startListensOnBothPortsAndPrintsTheListeners() throws Exception {
        String out = startMonitor();
        assertTrue(out, out.contains("Log Server is listening at port " + logPort));
        assertTrue(out, out.contains("Applet Server is listening at port " + appletPort));
        for (String key : KEYS) {
            // The monitor is expected to print each listener's key and description on consecutive
            // lines.
            assertTrue(out, out.contains("key = " + key + "\ndescription = about " + key));
        }
        // Connecting shows that both server sockets accept, and the process must still be running
        // afterwards.
        new Socket(LOOPBACK, logPort).close();
        new Socket(LOOPBACK, appletPort).close();
        assertTrue(monitor.isAlive());
    }

    @Test
    public void startErrorsExitWithTheirMessage() throws Exception {
        // noport.conf omits MonitorPort, and novalue.conf gives MonitorAppletPort no value.
        write("noport.conf", "MonitorLogFile monitor.log\nMonitorKeyFile listeners.conf\nMonitorAppletPort 1\n");
        write("novalue.conf", "MonitorLogFile monitor.log\nMonitorKeyFile listeners.conf\nMonitorPort 1\nMonitorAppletPort\n");
        // Each case holds the expected message first and the program arguments after it; the first
        // case passes no arguments, and missing.conf is never written.
        String[][] cases = {
            {"need a configuration file"},
            {"Unable to find configuration file", "missing.conf"},
            {"failed to specify MonitorPort", "noport.conf"},
            {"Value missing for keyword : MonitorAppletPort", "novalue.conf"}};
        for (String[] c : cases) {
            // Redirecting to the file truncates "out", so each case reads only its own output.
            start(Arrays.copyOfRange(c, 1, c.length));
            assertTrue(monitor.waitFor(10, TimeUnit.SECONDS));
            String out = Files.readString(path("out"));
            assertEquals(out, 1, monitor.exitValue());
            assertTrue(out, out.contains(c[0]));
            assertFalse(out, out.contains("NullPointerException"));
        }
    }

    @Test
    public void watchedSessionSendsTheHeardEventsToTheViewer() throws Exception {
        startMonitor();
        DataInputStream viewer = viewer("w1");
        // Waiting for the registration to appear ensures the session below is delivered to this
        // viewer.
        waitFor("out", "APPLET CONNECTION WITH KEY = w1");
        // Events 1 and 3 use known keys; event 2 and event 5 use a key with no listener and must
        // produce no viewer message; event 4's "Cert=" value continues on the next two messages.
        stream("w1", "1 NL.EVNT=VERIFY_ALL_POLICIES Monitor Start Resource=/doc;User=ann\n",
            "2 NL.EVNT=UNHEARD Monitor Start note\n",
            "3 NL.EVNT=CHECK_ACCESS Monitor Denied Resource=/doc;User=bob\n",
            "4 NL.EVNT=CHECK_ACCESS Monitor Success Cert=\n", "cert line one\n", "cert line two\n",
            "5 NL.EVNT=UNHEARD Debug1 Start end\n");
        String first = receive(viewer);
        // n is the session number that precedes every message of this session and its end marker.
        String n = first.substring(0, first.indexOf("##"));
        assertTrue(first, first.startsWith(n + "##1##1##/doc##VERIFY_ALL_POLICIES\n\nabout VERIFY_ALL_POLICIES\n"));
        assertTrue(first, first.contains("\nResource = /doc\n") && first.contains("\nUser = ann\n"));
        String second = receive(viewer);
        assertTrue(second, second.startsWith(n + "##4##3##/doc##CHECK_ACCESS\n\nrefused CHECK_ACCESS\n"));
        // Resource is absent here, so it prints as null; the continuation lines are joined, each
        // prefixed by a tab, e.g. "Cert = \tcert line one\n\tcert line two\n".
        assertEquals(n + "##2##3##null##CHECK_ACCESS\n\npassed CHECK_ACCESS\nCert = \tcert line one\n\tcert line two\n\n",
            receive(viewer));
        // When the stream socket closes, the viewer receives the end marker "-n##".
        assertEquals("-" + n + "##", receive(viewer));
        // Every streamed line, including unheard events and continuation lines, goes to the log,
        // and seeing event 5 confirms the whole stream was written.
        String log = waitFor("monitor.log", "5 NL.EVNT=UNHEARD");
        assertTrue(log, log.contains("UID=w1") && log.contains("2 NL.EVNT=UNHEARD") && log.contains("cert line two"));
    }

    @Test
    public void streamsEndingWhileAnotherStreamsToTheSameViewerKeepItsMessagesWhole() throws Exception {
        startMonitor();
        DataInputStream viewer = viewer("c1");
        waitFor("out", "APPLET CONNECTION WITH KEY = c1");
        String[] events = new String[1000];
        Arrays.fill(events, "NL.EVNT=CHECK_ACCESS Monitor Denied Resource=/doc;User=eve\n");
        // The long session runs on its own thread so that its frames interleave with the end
        // markers of the short sessions below.
        Thread busy = new Thread(() -> {
            try {
                stream("c1", events);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        busy.start();
        // The first event shows the long session is already delivering before the short sessions
        // start.
        assertTrue(receive(viewer).matches("\\d+##4##3##/doc##CHECK_ACCESS\n(.|\n)*"));
        // Each empty session yields only an end marker.
        for (int i = 0; i < 20; i++) stream("c1");
        int ends = 0;
        // Starting at 1 accounts for the event already read: 999 remaining events plus 21 end
        // markers (20 short sessions and the long one) gives 1020 reads.
        for (int i = 1; i < events.length + 21; i++) {
            int length = viewer.readInt();
            // A length outside this range means frames from two sessions were mixed byte by byte.
            assertTrue("message length " + length, length > 0 && length < 1000);
            byte[] bytes = new byte[length];
            viewer.readFully(bytes);
            String message = new String(bytes);
            // Every frame must be either a whole end marker or a whole event.
            assertTrue(message, message.matches("-\\d+##|\\d+##4##3##/doc##CHECK_ACCESS\n(.|\n)*"));
            if (message.startsWith("-")) ends++;
        }
        assertEquals(21, ends);
    }

    @Test
    public void registeringAgainClosesTheEarlierViewer() throws Exception {
        startMonitor();
        DataInputStream earlier = viewer("r1");
        waitFor("out", "APPLET CONNECTION WITH KEY = r1");
        DataInputStream later = viewer("r1");
        // A read of -1 shows the monitor closed the earlier viewer's socket.
        assertEquals(-1, earlier.read());
        // A registration without "UID=" is closed as well.
        assertEquals(-1, viewer(null).read());
        stream("r1");
        // The session's end marker reaches the later viewer.
        assertTrue(receive(later).matches("-\\d+##"));
    }

    @Test
    public void unwatchedSessionIsWrittenToTheLog() throws Exception {
        startMonitor();
        stream("u1", "1 NL.EVNT=CHECK_ACCESS Monitor Denied Resource=/doc;User=eve\n");
        // With no viewer registered, the header and its events are appended to monitor.log.
        waitFor("monitor.log", "session UID=u1\n1 NL.EVNT=CHECK_ACCESS Monitor Denied Resource=/doc;User=eve\n");
        stream(null, "2 NL.EVNT=CHECK_ACCESS Monitor Denied Resource=/doc;User=joe\n");
        // A header without a uid is logged as just "session".
        waitFor("monitor.log", "session\n2 NL.EVNT=CHECK_ACCESS Monitor Denied Resource=/doc;User=joe\n");
    }

    @Test
    public void collectorDropsViewerConnectionsWithPendingData() throws Exception {
        Hashtable<String, Connection> table = new Hashtable<>();
        // A backlog of 2 holds both client connections until they are accepted.
        try (ServerSocket server = new ServerSocket(0, 2, LOOPBACK);
             Socket busy = new Socket(LOOPBACK, server.getLocalPort());
             Socket idle = new Socket(LOOPBACK, server.getLocalPort())) {
            Socket busySide = server.accept();
            Socket idleSide = server.accept();
            table.put("busy", new Connection(busySide));
            table.put("idle", new Connection(idleSide));
            // One unread byte leaves pending data on busySide, while idleSide has none.
            busy.getOutputStream().write(1);
            Thread collector = new Thread(new GarbageCollector(table, 50));
            collector.setDaemon(true);
            collector.start();
            // Polls for up to 200 times 50 ms, about 10 seconds, until the collector removes the
            // busy entry.
            for (int i = 0; i < 200 && table.containsKey("busy"); i++) Thread.sleep(50);
            // The extra wait lets the collector make further passes, so the idle entry is shown to
            // survive them.
            Thread.sleep(200); // a few more passes
            assertFalse(table.containsKey("busy"));
            assertTrue(busySide.isClosed());
            assertTrue(table.containsKey("idle"));
            assertFalse(idleSide.isClosed());
        }
    }

    // Writes the settings and listeners files, starts the monitor on them and waits until it is ready
    private String startMonitor() throws Exception {
        logPort = freePort();
        appletPort = freePort();
        String listeners = "";
        for (String key : KEYS) {
            listeners += "LISTENER\nkey = " + key + "\ndescription = about " + key
                + "\nsuccess = passed " + key + "\nfail = refused " + key + "\nEND\n";
        }
        write("listeners.conf", listeners);
        // The file names are relative, and they resolve in the temporary folder because start runs
        // the process there.
        write("monitor.conf", "MonitorLogFile monitor.log\nMonitorKeyFile listeners.conf\nMonitorAppletPort "
            + appletPort + "\nMonitorPort " + logPort + "\n");
        start("monitor.conf");
        // The returned output covers everything the monitor printed up to "collector is ready".
        return waitFor("out", "collector is ready");
    }

    // Starts the monitor in the test's folder, with its output in the file "out"
    private void start(String... args) throws IOException {
        // Uses the same java binary and classpath as the test JVM.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "LorvaVel.server.Monitor"));
        command.addAll(List.of(args));
        // Merging stderr into stdout makes error messages appear in "out".
        monitor = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true)
            .redirectOutput(path("out").toFile()).start();
    }

    // Waits until the file holds the text, and returns the file
    private String waitFor(String file, String text) throws Exception {
        String content = "";
        // Rereads the whole file up to 200 times at 50 ms intervals; a file that does not exist
        // yet counts as empty.
        for (int i = 0; i < 200 && !content.contains(text); i++) {
            Thread.sleep(50);
            content = Files.exists(path(file)) ? Files.readString(path(file)) : "";
        }
        assertTrue(file + " lacks " + text + ":\n" + content, content.contains(text));
        return content;
    }

    // Registers a viewer with the uid (none if null) on MonitorAppletPort
    private DataInputStream viewer(String uid) throws IOException {
        Socket socket = new Socket(LOOPBACK, appletPort);
        // The 10-second read timeout makes a missing message fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        // Registration is one framed message; "hello" stands for any text without "UID=".
        send(new DataOutputStream(socket.getOutputStream()), uid == null ? "hello" : "UID=" + uid);
        return new DataInputStream(socket.getInputStream());
    }

    // Streams a log with the uid (none if null) and the messages to MonitorPort, then closes it
    private void stream(String uid, String... messages) throws IOException {
        try (Socket socket = new Socket(LOOPBACK, logPort)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            send(out, uid == null ? "session\n" : "session UID=" + uid + "\n");
            // Closing the socket at the end of try-with-resources is what ends the session.
            for (String message : messages) send(out, message);
        }
    }

    private static void send(DataOutputStream out, String message) throws IOException {
        // The length counts bytes in the platform's default charset, not characters.
        byte[] bytes = message.getBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String receive(DataInputStream in) throws IOException {
        // readFully blocks until every byte arrives and throws if the stream ends first.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes);
    }

    private void write(String file, String text) throws IOException {
        Files.writeString(path(file), text);
    }

    private Path path(String file) {
        // All files live in the per-test temporary folder, which the rule deletes after each test.
        return folder.getRoot().toPath().resolve(file);
    }

    private static int freePort() throws IOException {
        // Port 0 requests any free port, and the socket is closed before returning so the monitor
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
