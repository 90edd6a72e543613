// Stand-in for the host broker's enterprise consumer API, which no registry serves: only the members
// that the bridge calls.
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

public interface MessageConsumer {

    void consume(@NotNull ConsumerInput input, @NotNull ConsumerOutput output);
}
