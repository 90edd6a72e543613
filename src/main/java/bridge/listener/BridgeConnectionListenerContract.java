/*
 * Joins the client's connected and disconnected callbacks with a reconnecting flag, so either
 * bridge listener can be installed.
 */
package bridge.listener;

import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;

public interface BridgeConnectionListenerContract extends MqttClientConnectedListener, MqttClientDisconnectedListener {

    void setReconnecting(final boolean reconnecting);

}
