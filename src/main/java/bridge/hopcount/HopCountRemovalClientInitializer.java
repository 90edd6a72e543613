/*
 * Attaches the hop-count removal interceptor to the outbound publishes of each newly initialized
 * MQTT 5 client. It skips this when removal is turned off in the configuration or the client id
 * matches an excluded pattern, and it reads the configuration on every initialization.
 */
package bridge.hopcount;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.ClientContext;
import com.hivemq.extension.sdk.api.client.parameter.InitializerInput;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extension.sdk.api.services.intializer.ClientInitializer;
import com.hivemq.extensions.bridge.configuration.entity.HmqHopCountRemovalEntity;

import bridge.config.BridgeConfigProvider;

import javax.inject.Inject;

public class HopCountRemovalClientInitializer implements ClientInitializer {

    @NotNull
    private final BridgeConfigProvider configAccessor;

    @NotNull
    private final HopCountRemovalInterceptor hopCountInterceptor;

    @Inject
    public HopCountRemovalClientInitializer(@NotNull final BridgeConfigProvider configAccessor, @NotNull final HopCountRemovalInterceptor hopCountInterceptor) {
        this.configAccessor = configAccessor;
        this.hopCountInterceptor = hopCountInterceptor;
    }

    @Override
    public void initialize(@NotNull final InitializerInput initializerInput, @NotNull final ClientContext clientContext) {
        final var version = initializerInput.getConnectionInformation().getMqttVersion();
        // Earlier protocol versions have no user properties, so there is nothing to strip.
        if (version != MqttVersion.V_5) {
            return;
        }
        final var config = configAccessor.getExtension();
        final HmqHopCountRemovalEntity hopCountRemovalEntity = config.getHopCountRemovalEntity();

        if (!hopCountRemovalEntity.isEnabled()) {
            return;
        }

        final var clientId = initializerInput.getClientInformation().getClientId();
        final var excludedClientsEntities = hopCountRemovalEntity.getExcludedClientsEntities();
        // matches() needs the whole client id to match, so a pattern bridge-.* excludes bridge-1
        // but not my-bridge-1. Entries without a pattern exclude no one, and the first match ends
        // the method.
        for (final var excludedClientsEntity : excludedClientsEntities) {
            final var pattern = excludedClientsEntity.getClientIdPattern();
            if (pattern != null) {
                final var matcher = pattern.matcher(clientId);
                if (matcher.matches()) {
                    return;
                }
            }
        }

        // The one interceptor instance held by this initializer is added to every client that
        // reaches this line.
        clientContext.addPublishOutboundInterceptor(hopCountInterceptor);
    }
}
