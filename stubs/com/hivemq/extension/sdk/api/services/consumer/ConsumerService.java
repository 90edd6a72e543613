// Stand-in for the host broker's enterprise consumer API, which no registry serves: only the members
// that the bridge calls. The host (here stubs/host/ExampleHost) implements it.
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface ConsumerService {

    /**
     * Registers a consumer under a name; the host hands every PUBLISH that matches the options' topic
     * filters to a consumer taken from the supplier.
     */
    @NotNull CompletableFuture<Void> registerConsumer(
            @NotNull String name, @NotNull ConsumerOptions options, @NotNull Supplier<MessageConsumer> consumerSupplier);

    @NotNull CompletableFuture<Void> removeConsumer(@NotNull String name);
}
