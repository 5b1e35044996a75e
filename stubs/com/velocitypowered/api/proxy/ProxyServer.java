// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    Optional<Player> getPlayer(UUID uuid);

    Optional<RegisteredServer> getServer(String name);

    EventManager getEventManager();

    Scheduler getScheduler();

    ChannelRegistrar getChannelRegistrar();
}
