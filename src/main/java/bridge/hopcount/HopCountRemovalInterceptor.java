package bridge.hopcount;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.interceptor.publish.PublishOutboundInterceptor;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundInput;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundOutput;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Removes the hop count user property from outgoing PUBLISH packets, so the
 * receiving MQTT client does not see it.
 */
@Singleton
public class HopCountRemovalInterceptor implements PublishOutboundInterceptor {

    /**
     * Has no state, so the one singleton instance can be shared by every client context it is
     * added to.
     */
    @Inject
    public HopCountRemovalInterceptor() {
    }

    @Override
    public void onOutboundPublish(@NotNull PublishOutboundInput publishOutboundInput, @NotNull PublishOutboundOutput publishOutboundOutput) {
        // The name must match the property written by the bridge forwarder exactly. Removing an
        // absent name leaves the packet unchanged.
        publishOutboundOutput.getPublishPacket().getUserProperties().removeName("hmq-bridge-hop-count");
    }

}
