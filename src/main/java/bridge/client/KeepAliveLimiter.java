/*
 * Checks the keep-alive already set on an MQTT 3 or MQTT 5 CONNECT builder against allowed ranges.
 * When a value is out of range it logs a warning and replaces it with 60 seconds; values in range
 * are left as set. The MQTT 3 variant applies vendor ranges when a distribution is configured, and
 * the MQTT 5 variant only checks the upper limit.
 */
package bridge.client;

import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.DistributionEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveLimiter {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(KeepAliveLimiter.class);

    /**
     * With AWS, values above 1200 or below 30 become 60, e.g. 10 becomes 60. With Azure, values of
     * 1177 or more or below 30 become 60, so 1176 is kept and 1177 is not. Any other vendor leaves
     * the builder unchanged, without the 65535 check.
     */
    public static void limitKeepAlive(final @NotNull BridgeEntity bridge, final @NotNull Mqtt3ConnectBuilder mqtt3ConnectBuilder) {
        final Integer keepAlive = bridge.getMqttEntity().getKeepAlive();
        final DistributionEntity distributionEntity = bridge.getRemoteBrokerEntity().getDistributionEntity();
        if (distributionEntity != null) {
            switch (distributionEntity.getVendor()) {
                case AWS:
                    if (keepAlive > 1200) {
                        LOGGER.warn("KeepAlive of {}s was configured for an AWS remote broker for bridge '{}', this exceeds the limit of {}s. Using {}s instead", keepAlive, bridge.getName(), 1200, 60);
                        mqtt3ConnectBuilder.keepAlive(60);
                    }
                    if (keepAlive < 30) {
                        LOGGER.warn("KeepAlive of {}s was configured for an AWS remote broker for bridge '{}', this falls below the minimum of {}s. Using {}s instead", keepAlive, bridge.getName(), 30, 60);
                        mqtt3ConnectBuilder.keepAlive(60);
                    }
                    break;
                case AZURE:
                    if (keepAlive >= 1177) {
                        LOGGER.warn("KeepAlive of {}s was configured for an Azure IoT Hub remote broker for bridge '{}', this exceeds the limit of {}s. Using {}s instead", keepAlive, bridge.getName(), 1177, 60);
                        mqtt3ConnectBuilder.keepAlive(60);
                    }
                    if (keepAlive < 30) {
                        LOGGER.warn("KeepAlive of {}s was configured for an Azure IoT Hub remote broker for bridge '{}', this falls below the minimum of {}s. Using {}s instead", keepAlive, bridge.getName(), 30, 60);
                        mqtt3ConnectBuilder.keepAlive(60);
                    }
                    break;
            }
        } else {
            // Without a distribution there is no lower bound; only values above 65535 are
            // replaced, e.g. 70000 becomes 60.
            if (keepAlive > 65535) {
                LOGGER.warn("Keep-alive of {}s was configured for bridge '{}', this exceeds the limit of {}s. Using {}s instead", keepAlive, bridge.getName(), 65_535, 60);
                mqtt3ConnectBuilder.keepAlive(60);
            }
        }
    }

    /**
     * Ignores the vendor entirely; the only limit is 65535, and 0 or other small values are left
     * as configured.
     */
    public static void limitKeepAlive(final @NotNull BridgeEntity bridge, final @NotNull Mqtt5ConnectBuilder mqtt5ConnectBuilder) {
        final int keepAlive = bridge.getMqttEntity().getKeepAlive();
        if (keepAlive > 65_535) {
            LOGGER.warn("Keep-alive of {}s was configured for bridge '{}', this exceeds the limit of {}s. Using {}s instead", keepAlive, bridge.getName(), 65_535, 60);
            mqtt5ConnectBuilder.keepAlive(60);
        }
    }

}
