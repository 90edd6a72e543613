// Stand-in for the host broker's enterprise consumer API, which no registry serves: only the members
// that the bridge calls.
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;

public interface ConsumerOutput {

    /**
     * The consumption stays open until the returned handle is resumed.
     */
    @NotNull Async<ConsumerOutput> async();

    /**
     * The message is not consumed: the host keeps it.
     */
    void cancelConsumption();
}
