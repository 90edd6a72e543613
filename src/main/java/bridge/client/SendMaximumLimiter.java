/*
 * Applies the configured send maximum to MQTT 3 or MQTT 5 CONNECT restrictions builders. A value
 * is only set when it is in the range the target allows. Otherwise the code either falls back to a
 * fixed value with a warning, or leaves the builder's default in place.
 */
package bridge.client;

import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictionsBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limiter class for MQTT send maximum value, AWS has a limit of 100 meanwhile the max value is 65535
 *
 */
public class SendMaximumLimiter {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(SendMaximumLimiter.class);

    /**
     * With AWS, values from 1 to 100 are used as is, and everything else, including 0, negatives
     * or e.g. 250, is replaced by 100 with a warning.
     */
    public static void limitSendMaximum(final @NotNull BridgeEntity bridge, final @NotNull Mqtt3ConnectRestrictionsBuilder restrictionsBuilder) {
        if (bridge.getRemoteBrokerEntity().getDistributionEntity() != null && bridge.getRemoteBrokerEntity().getDistributionEntity().getVendor() == Vendor.AWS) {
            final int sendMaximum = bridge.getMqttEntity().getFlowControlEntity().getSendMaximum();
            if (sendMaximum > 0 && sendMaximum <= 100) {
                restrictionsBuilder.sendMaximum(sendMaximum);
            } else {
                LOGGER.warn("Send-maximum of '{}' was configured for bridge '{}'. This is not valid for AWS IoT Core, using 100 instead.", sendMaximum, bridge.getName());
                restrictionsBuilder.sendMaximum(100);
            }
        } else {
            // Without AWS, values from 1 to 65534 are applied. 65535 or more only logs a warning,
            // and 0 or a negative value silently leaves the builder's default.
            final int sendMaximum = bridge.getMqttEntity().getFlowControlEntity().getSendMaximum();
            if (sendMaximum >= 65535) {
                LOGGER.warn("Send-maximum of '{}' was configured for bridge '{}'. This is not valid. No send-maximum is applied.", sendMaximum, bridge.getName());
            }else if (sendMaximum > 0) {
                restrictionsBuilder.sendMaximum(sendMaximum);
            }
        }
    }

    /**
     * Applies the configured MQTTv5 send maximum if it is positive and below 65535.
     * @param bridge the bridge to set in.
     * @param restrictionsBuilder the connect restrictions builder.
     */
    public static void limitSendMaximum(final @NotNull BridgeEntity bridge, final @NotNull Mqtt5ConnectRestrictionsBuilder restrictionsBuilder) {
        // There is no vendor check here, so the AWS limit of 100 is not applied. A value of 0 or
        // less is skipped without a warning, while 65535 logs one.
        final int sendMaximum = bridge.getMqttEntity().getFlowControlEntity().getSendMaximum();
        if (sendMaximum >= 65_535) {
            LOGGER.warn("Send-maximum of '{}' was configured for bridge '{}'. This is not valid. No send-maximum is applied.", sendMaximum, bridge.getName());
        } else if (sendMaximum > 0) {
            restrictionsBuilder.sendMaximum(sendMaximum);
        }
    }

}
