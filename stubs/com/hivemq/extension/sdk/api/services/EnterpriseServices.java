// Stand-in for the host broker's accessor of its enterprise services, which no registry serves: the
// host sets the consumer service before it starts the extension.
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;

import java.util.Objects;

public class EnterpriseServices {

    private static ConsumerService consumerService;

    public static @NotNull ConsumerService consumerService() {
        return Objects.requireNonNull(consumerService, "Only extensions started by the host can access services.");
    }

    public static void setConsumerService(final @NotNull ConsumerService service) {
        consumerService = service;
    }
}
