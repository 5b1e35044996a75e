/*
 * Drives the plugin through StandInProxy as alice's backend would and compares what the proxy
 * prints. Each test starts with the servers lobby and survival and with alice on lobby.
 * switch_server is expected to move alice, show an error for a missing server, stay silent for an
 * unknown player and leave foreign channels forwarded. home_tp must lead to a do_tp, either at
 * once or only after a switch and its scheduled task.
 */
package dev.jalmeren.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.proxy.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the plugin in the stand-in proxy, as a backend would reach it, and reads what it printed. */
class JalmeRenVelocityTest {

    private static final String ALICE = "3f6c1c2e-5b1a-4c5e-9a7d-1b2c3d4e5f60";
    private static final String UNKNOWN = "8a1d2e3f-4b5c-4d6e-8f70-a1b2c3d4e5f6";
    /**
     * The backend's reading of the do_tp that homeTp leads to: the home name is gone, and 1.5d,
     * 64d, -3.25d, 90f and 45f come back as 1.5, 64.0, -3.25, 90.0 and 45.0.
     */
    private static final String DO_TP = " <- jalmeren:main do_tp " + ALICE + " world 1.5 64.0 -3.25 90.0 45.0\n";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInProxy proxy;

    @BeforeEach
    void start() throws Exception {
        proxy = new StandInProxy(new PrintStream(out, true, StandardCharsets.UTF_8)).start();
        proxy.run("server lobby");
        proxy.run("server survival");
        proxy.run("join alice " + ALICE + " lobby");
        // Drops the alice -> lobby line from the join, so each test sees only its own output.
        out.reset();
    }

    private String printed() {
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    /** Alice's backend sends a message; returns what the proxy printed since the last call. */
    private String send(String channelAndFields) throws Exception {
        proxy.run("send alice " + channelAndFields);
        return printed();
    }

    @Test
    void switchServerMovesThePlayerAndIsNotForwarded() throws Exception {
        assertEquals("alice -> survival\n", send("jalmeren:main switch_server " + ALICE + " survival"));
    }

    @Test
    void switchServerErrorsAndForeignMessagesLeaveThePlayer() throws Exception {
        assertEquals("alice sees: §cFehler: Server 'nether' nicht gefunden.\n",
                send("jalmeren:main switch_server " + ALICE + " nether"));
        // An unknown UUID prints nothing at all, so the message is marked handled and gets no
        // reply.
        assertEquals("", send("jalmeren:main switch_server " + UNKNOWN + " survival"));
        // other:main is not registered, so the proxy forwards it without firing any event.
        assertEquals("other:main forwarded to alice\n",
                send("other:main switch_server " + ALICE + " survival"));

        // Here the source is the player, not a server connection, and the result must stay
        // forward.
        PluginMessageEvent fromClient = proxy.fire(new PluginMessageEvent(
                proxy.getPlayer(UUID.fromString(ALICE)).orElseThrow(), JalmeRenVelocity.CHANNEL, new byte[0]));
        assertTrue(fromClient.getResult().isAllowed());
    }

    private static String homeTp(String uuid, String target) {
        return "jalmeren:main home_tp " + uuid + " home " + target + " world 1.5d 64d -3.25d 90f 45f";
    }

    @Test
    void homeTpSwitchesThePlayerThenSendsDoTp() throws Exception {
        assertEquals("alice -> survival\n", send(homeTp(ALICE, "survival")));
        // The do_tp comes from a scheduled task, so it is read only after all tasks have run.
        proxy.awaitTasks();
        assertEquals("survival" + DO_TP, printed());
    }

    @Test
    void homeTpToTheCurrentServerSendsDoTpAtOnce() throws Exception {
        // Lobby matches the current server despite its case, so no switch line comes before the
        // do_tp.
        assertEquals("lobby" + DO_TP, send(homeTp(ALICE, "Lobby")));
    }

    @Test
    void homeTpErrorsSendNoDoTp() throws Exception {
        assertEquals("alice sees: §cFehler: Ziel-Server 'nether' nicht gefunden.\n", send(homeTp(ALICE, "nether")));
        assertEquals("", send(homeTp(UNKNOWN, "survival")));
        proxy.run("server down offline");
        // What the failed connect prints is not checked; the test only requires that no do_tp
        // follows.
        send(homeTp(ALICE, "down"));
        proxy.awaitTasks();
        assertEquals("", printed());
    }
}
