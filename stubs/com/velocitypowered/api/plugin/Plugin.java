// Stand-in for the Velocity API.
package com.velocitypowered.api.plugin;

/**
 * Every element must be given here, unlike Velocity, which gives defaults to all but id.
 */
public @interface Plugin {
    String id();

    String name();

    String version();

    String description();

    String[] authors();
}
