// Stand-in for the host broker's enterprise consumer API, which no registry serves: only the members
// that the bridge calls.
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

public interface ConsumerInput {

    @NotNull PublishPacket getPublish();
}
