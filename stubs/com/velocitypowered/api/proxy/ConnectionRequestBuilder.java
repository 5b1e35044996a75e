// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

public interface ConnectionRequestBuilder {
    CompletableFuture<Result> connect();

    void fireAndForget();

    interface Result {
        boolean isSuccessful();

        Optional<Component> getReasonComponent();
    }
}
