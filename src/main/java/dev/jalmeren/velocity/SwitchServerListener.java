/*
 * Moves a player to another backend server when a backend server sends a switch_server request on
 * the shared channel; the request names the player by UUID and the target by its registered name.
 */
package dev.jalmeren.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Handles "switch_server" requests from backend servers.
 */
public class SwitchServerListener {

    private final ProxyServer server;
    private final Logger logger;

    public SwitchServerListener(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(JalmeRenVelocity.CHANNEL)) return;
        if (!(event.getSource() instanceof ServerConnection)) return;

        // WICHTIG: Event sofort als handled markieren damit es nicht weitergeleitet wird
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        try {
            // The payload holds three strings in order: action, player UUID and target server
            // name; a shorter payload ends in EOFException, which is caught below.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(event.getData()));
            String action = dis.readUTF();
            if (!action.equals("switch_server")) return;

            String uuidStr    = dis.readUTF();
            String targetName = dis.readUTF();

            Optional<Player> playerOpt = server.getPlayer(UUID.fromString(uuidStr));
            if (playerOpt.isEmpty()) {
                logger.warn("switch_server: Spieler {} nicht online!", uuidStr);
                return;
            }
            // An unknown server name is logged and reported to the player in chat, and no
            // connection is attempted.
            Optional<RegisteredServer> targetOpt = server.getServer(targetName);
            if (targetOpt.isEmpty()) {
                logger.warn("switch_server: Server '{}' nicht gefunden!", targetName);
                playerOpt.get().sendMessage(net.kyori.adventure.text.Component.text(
                        "§cFehler: Server '" + targetName + "' nicht gefunden."));
                return;
            }
            Player player = playerOpt.get();
            logger.info("Wechsle {} zu {}", player.getUsername(), targetName);
            // The connection result is not observed, so unlike home_tp there is no follow-up
            // message to the backend after the switch.
            player.createConnectionRequest(targetOpt.get()).fireAndForget();

        } catch (IOException e) {
            logger.error("Fehler beim Lesen der Plugin-Message:", e);
        }
    }
}
