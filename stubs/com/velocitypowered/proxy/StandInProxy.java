// Stand-in for the Velocity proxy and its backend servers, which are not rebuilt here: it loads the
// plugin, fires its events and carries plugin messages, driven by commands on standard input.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.proxy.messages.*;
import com.velocitypowered.api.proxy.server.*;
import com.velocitypowered.api.scheduler.*;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, EventManager, Scheduler, ChannelRegistrar {

    private final PrintStream out;
    private final Logger logger = LoggerFactory.getLogger("proxy");
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Backend> servers = new ConcurrentHashMap<>();
    private final Map<UUID, Client> players = new ConcurrentHashMap<>();
    // The main thread is one party; each scheduled task is another until it has run.
    private final Phaser tasks = new Phaser(1);
    private Object plugin;

    public StandInProxy(PrintStream out) { this.out = out; }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        StandInProxy proxy = new StandInProxy(System.out).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) proxy.run(line);
        }
        proxy.awaitTasks();
    }

    /** Creates the plugin that velocity-plugin.json names, registers it and initializes it. */
    public StandInProxy start() throws Exception {
        Matcher main = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(getClass()
                .getResourceAsStream("/velocity-plugin.json").readAllBytes(), StandardCharsets.UTF_8));
        main.find();
        Logger pluginLogger = LoggerFactory.getLogger(main.group(1));
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(pluginLogger);
        }).getInstance(Class.forName(main.group(1)));
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
        return this;
    }

    public void run(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "server" -> servers.put(words[1].toLowerCase(),
                    new Backend(new ServerInfo(words[1]), words.length > 2 && words[2].equals("offline")));
            case "join" -> {
                Client client = new Client(words[1], UUID.fromString(words[2]));
                players.put(client.uuid, client);
                client.connectTo(getServer(words[3]).orElseThrow());
            }
            case "send" -> {
                Client client = players.values().stream()
                        .filter(p -> p.name.equals(words[1])).findFirst().orElseThrow();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                for (String field : Arrays.copyOfRange(words, 3, words.length)) {
                    if (field.matches("-?[\\d.]+d")) data.writeDouble(Double.parseDouble(field));
                    else if (field.matches("-?[\\d.]+f")) data.writeFloat(Float.parseFloat(field));
                    else data.writeUTF(field);
                }
                ChannelIdentifier channel = MinecraftChannelIdentifier.from(words[2]);
                if (!channels.contains(channel) || fire(new PluginMessageEvent(client.current, channel,
                        bytes.toByteArray())).getResult().isAllowed()) {
                    out.println(channel + " forwarded to " + client.name);
                }
            }
            default -> throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** Calls each listener's @Subscribe methods that take the event; a failing one is logged. */
    public <E> E fire(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        logger.error("Fehler in {}:", method, e.getCause());
                    }
                }
            }
        }
        return event;
    }

    /** Waits until every scheduled task, and each task those schedule, has run. */
    public void awaitTasks() { tasks.arriveAndAwaitAdvance(); }

    private void checkPlugin(Object plugin) {
        if (plugin != this.plugin) throw new IllegalArgumentException("plugin is not registered");
    }

    public void register(Object plugin, Object listener) {
        checkPlugin(plugin);
        listeners.add(listener);
    }

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        checkPlugin(plugin);
        return new TaskBuilder() {
            private long delayMillis;

            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            public ScheduledTask schedule() {
                tasks.register();
                CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS).execute(() -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        logger.error("Fehler im Task:", e);
                    } finally {
                        tasks.arriveAndDeregister();
                    }
                });
                // The returned task offers nothing, whereas Velocity's ScheduledTask can be
                // cancelled and report its status.
                return new ScheduledTask() { };
            }
        };
    }

    public void register(ChannelIdentifier... identifiers) { channels.addAll(List.of(identifiers)); }

    public Optional<Player> getPlayer(UUID uuid) { return Optional.ofNullable(players.get(uuid)); }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    public EventManager getEventManager() { return this; }

    public Scheduler getScheduler() { return this; }

    public ChannelRegistrar getChannelRegistrar() { return this; }

    private record Backend(ServerInfo getServerInfo, boolean offline) implements RegisteredServer { }

    private record Outcome(boolean isSuccessful, Optional<Component> getReasonComponent)
            implements ConnectionRequestBuilder.Result { }

    /** Prints what the backend receives, a do_tp read as the backend reads it. */
    private record Connection(ServerInfo getServerInfo, PrintStream out) implements ServerConnection {
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] bytes) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                String text = in.readUTF();
                if (text.equals("do_tp")) {
                    text += " " + in.readUTF() + " " + in.readUTF() + " " + in.readDouble() + " "
                            + in.readDouble() + " " + in.readDouble() + " " + in.readFloat() + " " + in.readFloat();
                }
                out.println(getServerInfo.getName() + " <- " + identifier + " " + text);
                // Always reports the message as sent, where Velocity returns whether it could be
                // sent.
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private class Client implements Player {

        private final String name;
        private final UUID uuid;
        private volatile Connection current;

        Client(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        Outcome connectTo(RegisteredServer target) {
            if (((Backend) target).offline()) return new Outcome(false, Optional.of(Component.text("offline")));
            current = new Connection(target.getServerInfo(), out);
            out.println(name + " -> " + target.getServerInfo().getName());
            return new Outcome(true, Optional.empty());
        }

        public String getUsername() { return name; }

        public UUID getUniqueId() { return uuid; }

        public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(current); }

        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
            return new ConnectionRequestBuilder() {
                public CompletableFuture<Result> connect() {
                    // Completes at once with the player already switched, whereas Velocity's
                    // future completes only once the backend connection has settled.
                    return CompletableFuture.completedFuture(connectTo(server));
                }

                // Drops the outcome, whereas Velocity's fireAndForget also tells the player about
                // a failed connection.
                public void fireAndForget() { connect(); }
            };
        }

        public void sendMessage(Component message) {
            // Shows only this component's own content, without children or style, unlike a client
            // that renders the whole message.
            out.println(name + " sees: " + ((TextComponent) message).content());
        }
    }
}
