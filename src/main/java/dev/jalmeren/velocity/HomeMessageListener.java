/*
 * Turns a home_tp request from a backend server into a teleport that may span servers.
 * onPluginMessage decodes the request and resolves the player and target server. It sends do_tp at
 * once if the player is already there, or else requests a server switch first. After a successful
 * switch, scheduleDoTp polls until the player's current server matches the target, and then
 * sendDoTp writes do_tp back over that connection. All values travel as parameters through this
 * chain, and the class holds no per-request state.
 */
package dev.jalmeren.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class HomeMessageListener {

    private final JalmeRenVelocity plugin;
    private final ProxyServer server;
    private final Logger logger;

    public HomeMessageListener(JalmeRenVelocity plugin, ProxyServer server, Logger logger) {
        this.plugin = plugin;
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Only messages on the shared channel that come from a backend server connection are
        // taken; anything a client sends returns before the result is changed.
        if (!event.getIdentifier().equals(JalmeRenVelocity.CHANNEL)) return;
        if (!(event.getSource() instanceof ServerConnection)) return;
        // WICHTIG: Event sofort als handled markieren damit es nicht weitergeleitet wird
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(event.getData()));

            // The payload is read in a fixed order: action, player UUID, a skipped string, target
            // server name, world, x, y and z as doubles, then yaw and pitch as floats. A payload
            // cut short throws EOFException, which lands in the IOException handler.
            String action = dis.readUTF();
            // Other actions, such as switch_server, are left to the other listener, but this event
            // has already been marked handled.
            if (!action.equals("home_tp")) return;

            String uuidStr         = dis.readUTF();
            dis.readUTF(); // Feld wird hier nicht benötigt
            String targetServerName= dis.readUTF();
            String worldName       = dis.readUTF();
            double x               = dis.readDouble();
            double y               = dis.readDouble();
            double z               = dis.readDouble();
            float yaw              = dis.readFloat();
            float pitch            = dis.readFloat();

            UUID uuid = UUID.fromString(uuidStr);
            Optional<Player> playerOpt = server.getPlayer(uuid);
            if (playerOpt.isEmpty()) {
                logger.warn("home_tp: Spieler {} nicht online!", uuidStr);
                return;
            }
            Player player = playerOpt.get();

            Optional<RegisteredServer> targetOpt = server.getServer(targetServerName);
            if (targetOpt.isEmpty()) {
                // Der Server-Name muss dem technischen Namen in velocity.toml entsprechen
                logger.warn("home_tp: Server '{}' nicht in velocity.toml gefunden!", targetServerName);
                player.sendMessage(net.kyori.adventure.text.Component.text(
                    "§cFehler: Ziel-Server '" + targetServerName + "' nicht gefunden."));
                return;
            }
            RegisteredServer targetServer = targetOpt.get();

            // Names are compared ignoring case, and a player with no current server counts as not
            // on the target and goes through a switch.
            boolean alreadyOnTarget = player.getCurrentServer()
                    .map(s -> s.getServerInfo().getName().equalsIgnoreCase(targetServerName))
                    .orElse(false);

            if (alreadyOnTarget) {
                sendDoTp(player, targetServerName, worldName, x, y, z, yaw, pitch);
            } else {
                logger.info("Wechsle {} von {} zu {}", player.getUsername(),
                        player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("?"),
                        targetServerName);

                // The teleport is not sent as soon as connect completes but is handed to the
                // polling scheduler, because sendDoTp writes over whatever server the player is
                // currently on.
                player.createConnectionRequest(targetServer).connect().thenAccept(result -> {
                    if (result.isSuccessful()) {
                        // Erster Versuch nach 1.5s
                        scheduleDoTp(player, targetServerName,
                                worldName, x, y, z, yaw, pitch, 1);
                    } else {
                        logger.warn("Server-Wechsel fuer {} fehlgeschlagen: {}",
                                player.getUsername(), result.getReasonComponent());
                    }
                });
            }

        } catch (IOException e) {
            logger.error("Fehler beim Lesen der Plugin-Message:", e);
        }
    }

    /**
     * Each run checks whether the player is on the target, and each retry schedules a fresh task
     * with attempt + 1. Attempt 1 waits 1500 ms and attempts 2 to 10 wait 500 ms each, so the last
     * check comes about 1500 + 9 × 500 = 6000 ms after the switch.
     */
    private void scheduleDoTp(Player player, String targetServerName,
                               String worldName, double x, double y, double z, float yaw, float pitch,
                               int attempt) {
        // attempt 1: 1.5s, danach 0.5s pro Versuch, maximal 10 Versuche
        server.getScheduler().buildTask(plugin, () -> {
            boolean onTarget = player.getCurrentServer()
                    .map(s -> s.getServerInfo().getName().equalsIgnoreCase(targetServerName))
                    .orElse(false);
            if (onTarget) {
                sendDoTp(player, targetServerName, worldName, x, y, z, yaw, pitch);
            } else if (attempt < 10) {
                // Noch nicht auf dem Ziel-Server: erneut versuchen
                scheduleDoTp(player, targetServerName,
                        worldName, x, y, z, yaw, pitch, attempt + 1);
            } else {
                logger.warn("do_tp fuer {} nach {} Versuchen aufgegeben.", player.getUsername(), attempt);
            }
        }).delay(attempt == 1 ? 1500 : 500, TimeUnit.MILLISECONDS).schedule();
    }

    /**
     * Builds the do_tp reply in the order action, player UUID, world, x, y, z, yaw, pitch, and the
     * receiving server must read it the same way; targetServerName is used only in the log line.
     */
    private void sendDoTp(Player player, String targetServerName,
                          String worldName, double x, double y, double z, float yaw, float pitch) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF("do_tp");
            dos.writeUTF(player.getUniqueId().toString());
            dos.writeUTF(worldName);
            dos.writeDouble(x);
            dos.writeDouble(y);
            dos.writeDouble(z);
            dos.writeFloat(yaw);
            dos.writeFloat(pitch);

            // The message goes through the player's current connection, not to targetServer
            // directly. With no current server nothing is sent, yet the info line below is still
            // logged.
            player.getCurrentServer().ifPresent(conn ->
                    conn.sendPluginMessage(JalmeRenVelocity.CHANNEL, bos.toByteArray()));

            logger.info("do_tp gesendet an {} fuer Spieler {}", targetServerName, player.getUsername());
        } catch (IOException e) {
            logger.error("Fehler beim Senden der do_tp Message:", e);
        }
    }
}
