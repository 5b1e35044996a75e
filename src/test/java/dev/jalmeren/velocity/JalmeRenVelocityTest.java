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

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInProxy proxy;

    @BeforeEach
    void start() throws Exception {
        proxy = new StandInProxy(new PrintStream(out, true, StandardCharsets.UTF_8)).start();
        proxy.run("server lobby");
        proxy.run("server survival");
        proxy.run("join alice " + ALICE + " lobby");
        out.reset();
    }

    /** Alice's backend sends a message; returns what the proxy printed since the last call. */
    private String send(String channelAndFields) throws Exception {
        proxy.run("send alice " + channelAndFields);
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    @Test
    void switchServerMovesThePlayerAndIsNotForwarded() throws Exception {
        assertEquals("alice -> survival\n", send("jalmeren:main switch_server " + ALICE + " survival"));
    }

    @Test
    void switchServerErrorsAndForeignMessagesLeaveThePlayer() throws Exception {
        assertEquals("alice sees: §cFehler: Server 'nether' nicht gefunden.\n",
                send("jalmeren:main switch_server " + ALICE + " nether"));
        assertEquals("", send("jalmeren:main switch_server " + UNKNOWN + " survival"));
        assertEquals("other:main forwarded to alice\n",
                send("other:main switch_server " + ALICE + " survival"));

        PluginMessageEvent fromClient = proxy.fire(new PluginMessageEvent(
                proxy.getPlayer(UUID.fromString(ALICE)).orElseThrow(), JalmeRenVelocity.CHANNEL, new byte[0]));
        assertTrue(fromClient.getResult().isAllowed());
    }
}
