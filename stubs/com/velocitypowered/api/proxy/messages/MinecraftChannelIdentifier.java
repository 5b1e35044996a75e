// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private final String id;

    private MinecraftChannelIdentifier(String id) { this.id = id; }

    public static MinecraftChannelIdentifier from(String id) {
        // Velocity also rejects an empty name or invalid characters; this checks only the
        // namespace.
        if (id.indexOf(':') < 1) throw new IllegalArgumentException("no namespace in channel id: " + id);
        return new MinecraftChannelIdentifier(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier other && other.id.equals(id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id; }
}
