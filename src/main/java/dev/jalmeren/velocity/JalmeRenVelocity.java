/*
 * Velocity plugin entry point that, once the proxy has initialized, registers the shared channel
 * and the two listeners for backend plugin messages.
 */
package dev.jalmeren.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import org.slf4j.Logger;

@Plugin(
    id = "jalmeren",
    name = "JalmeRen",
    version = "1.3.5",
    description = "Cross-Server Home Plugin - Velocity",
    authors = {"JalmeRen"}
)
public class JalmeRenVelocity {

    // Every listener here matches plugin messages against this identifier, and the backend servers
    // must send on the same "jalmeren:main" channel.
    public static final MinecraftChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.from("jalmeren:main");

    private final ProxyServer server;
    private final Logger logger;

    @Inject
    public JalmeRenVelocity(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // Registration makes the proxy raise PluginMessageEvent for this channel, and both
        // listeners below depend on that event.
        server.getChannelRegistrar().register(CHANNEL);
        // Both listeners receive every message on the channel and each picks out its own action
        // string, so their order here does not decide who handles what.
        server.getEventManager().register(this, new SwitchServerListener(server, logger));
        server.getEventManager().register(this, new HomeMessageListener(this, server, logger));
        logger.info("JalmeRen Velocity gestartet.");
    }
}
