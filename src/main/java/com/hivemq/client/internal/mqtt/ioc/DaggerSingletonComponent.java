/*
 * Wires the MQTT client's object graph in three nested scopes: process-wide codecs, per-client
 * session state, and per-connection pipeline parts. A singleton component holds the MQTT 5 and
 * MQTT 3 encoder and decoder sets, plus the auth-disconnect handler and the WebSocket codec. From
 * it, a client component is built around one MqttClientConfig and owns the subscription, QoS and
 * session objects. From that, a connection component is built around one MqttConnect and
 * MqttConnAckFlow and assembles the encoder, decoder, handlers and channel initializer behind a
 * Netty Bootstrap. Every provider is lazy and memoized, so an object is created on its first get()
 * and reused after that.
 */
package com.hivemq.client.internal.mqtt.ioc;

import com.hivemq.client.internal.mqtt.MqttClientConfig;
import com.hivemq.client.internal.mqtt.codec.MqttCodecModule_ProvideMessageDecodersFactory;
import com.hivemq.client.internal.mqtt.codec.MqttCodecModule_ProvideMessageEncodersFactory;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttMessageDecoders;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttPingRespDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttPingRespDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ClientMessageDecoders;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ClientMessageDecoders_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ConnAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ConnAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubCompDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubCompDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRecDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRecDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRelDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRelDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PublishDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PublishDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3SubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3SubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3UnsubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3UnsubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5AuthDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5AuthDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ClientMessageDecoders;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ClientMessageDecoders_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ConnAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ConnAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5DisconnectDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5DisconnectDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubCompDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubCompDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRecDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRecDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRelDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRelDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PublishDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PublishDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5SubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5SubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5UnsubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5UnsubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttMessageEncoders;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttPingReqEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttPingReqEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ClientMessageEncoders;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ClientMessageEncoders_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ConnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ConnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3DisconnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3DisconnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubAckEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubAckEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubCompEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubCompEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRecEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRecEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRelEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRelEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PublishEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PublishEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3SubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3SubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3UnsubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3UnsubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5AuthEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5AuthEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ClientMessageEncoders;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ClientMessageEncoders_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ConnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ConnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5DisconnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5DisconnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubAckEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubAckEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubCompEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubCompEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRecEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRecEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRelEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRelEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PublishEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PublishEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5SubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5SubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5UnsubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5UnsubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer;
import com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer_Factory;
import com.hivemq.client.internal.mqtt.handler.MqttSession;
import com.hivemq.client.internal.mqtt.handler.MqttSession_Factory;
import com.hivemq.client.internal.mqtt.handler.auth.MqttAuthHandler;
import com.hivemq.client.internal.mqtt.handler.auth.MqttConnectAuthHandler;
import com.hivemq.client.internal.mqtt.handler.auth.MqttConnectAuthHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.auth.MqttDisconnectOnAuthHandler;
import com.hivemq.client.internal.mqtt.handler.auth.MqttDisconnectOnAuthHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnectHandler;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnectHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler;
import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingPublishFlows;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingPublishFlows_Factory;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingQosHandler;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingQosHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.publish.outgoing.MqttOutgoingQosHandler;
import com.hivemq.client.internal.mqtt.handler.publish.outgoing.MqttOutgoingQosHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler;
import com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketCodec;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketCodec_Factory;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketInitializer;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketInitializer_Factory;
import com.hivemq.client.internal.mqtt.message.connect.MqttConnect;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import io.netty.bootstrap.Bootstrap;

import javax.inject.Provider;

/**
 * Root scope. Every client component built from one instance shares its encoder and decoder
 * objects, because inner components read the outer provider fields through
 * DaggerSingletonComponent.this.
 */
public final class DaggerSingletonComponent implements SingletonComponent {
  /**
   * Each field holds a DoubleCheck-wrapped provider, so it creates at most one instance for the
   * life of this component, and only when get() is first called. Fields are set once in
   * initialize() and never reassigned.
   */
  private Provider<Mqtt5PublishEncoder> mqtt5PublishEncoderProvider;

  private Provider<Mqtt5ConnectEncoder> mqtt5ConnectEncoderProvider;

  private Provider<Mqtt5PubAckEncoder> mqtt5PubAckEncoderProvider;

  private Provider<Mqtt5PubRecEncoder> mqtt5PubRecEncoderProvider;

  private Provider<Mqtt5PubRelEncoder> mqtt5PubRelEncoderProvider;

  private Provider<Mqtt5PubCompEncoder> mqtt5PubCompEncoderProvider;

  private Provider<Mqtt5SubscribeEncoder> mqtt5SubscribeEncoderProvider;

  private Provider<Mqtt5UnsubscribeEncoder> mqtt5UnsubscribeEncoderProvider;

  /**
   * This one PINGREQ encoder provider is passed to both the MQTT 5 and the MQTT 3 encoder sets, so
   * both sets get the same encoder object.
   */
  private Provider<MqttPingReqEncoder> mqttPingReqEncoderProvider;

  private Provider<Mqtt5DisconnectEncoder> mqtt5DisconnectEncoderProvider;

  private Provider<Mqtt5AuthEncoder> mqtt5AuthEncoderProvider;

  /**
   * Aggregate provider that pulls in the eleven MQTT 5 encoder providers; asking it for its value
   * creates any of those encoders not yet created.
   */
  private Provider<Mqtt5ClientMessageEncoders> mqtt5ClientMessageEncodersProvider;

  private Provider<Mqtt3ConnectEncoder> mqtt3ConnectEncoderProvider;

  private Provider<Mqtt3PublishEncoder> mqtt3PublishEncoderProvider;

  private Provider<Mqtt3PubAckEncoder> mqtt3PubAckEncoderProvider;

  private Provider<Mqtt3PubRecEncoder> mqtt3PubRecEncoderProvider;

  private Provider<Mqtt3PubRelEncoder> mqtt3PubRelEncoderProvider;

  private Provider<Mqtt3PubCompEncoder> mqtt3PubCompEncoderProvider;

  private Provider<Mqtt3SubscribeEncoder> mqtt3SubscribeEncoderProvider;

  private Provider<Mqtt3UnsubscribeEncoder> mqtt3UnsubscribeEncoderProvider;

  private Provider<Mqtt3DisconnectEncoder> mqtt3DisconnectEncoderProvider;

  /**
   * Aggregate over the MQTT 3 encoders, which takes ten providers; it reuses the PINGREQ encoder
   * provider instead of a version-specific one.
   */
  private Provider<Mqtt3ClientMessageEncoders> mqtt3ClientMessageEncodersProvider;

  private Provider<Mqtt5ConnAckDecoder> mqtt5ConnAckDecoderProvider;

  private Provider<Mqtt5PublishDecoder> mqtt5PublishDecoderProvider;

  private Provider<Mqtt5PubAckDecoder> mqtt5PubAckDecoderProvider;

  private Provider<Mqtt5PubRecDecoder> mqtt5PubRecDecoderProvider;

  private Provider<Mqtt5PubRelDecoder> mqtt5PubRelDecoderProvider;

  private Provider<Mqtt5PubCompDecoder> mqtt5PubCompDecoderProvider;

  private Provider<Mqtt5SubAckDecoder> mqtt5SubAckDecoderProvider;

  private Provider<Mqtt5UnsubAckDecoder> mqtt5UnsubAckDecoderProvider;

  /**
   * Shared by the MQTT 5 and MQTT 3 decoder sets, so both sets decode PINGRESP with the same
   * decoder object.
   */
  private Provider<MqttPingRespDecoder> mqttPingRespDecoderProvider;

  private Provider<Mqtt5DisconnectDecoder> mqtt5DisconnectDecoderProvider;

  private Provider<Mqtt5AuthDecoder> mqtt5AuthDecoderProvider;

  /**
   * The MQTT 5 decoder set takes eleven providers, including DISCONNECT and AUTH decoders that the
   * MQTT 3 set does not receive.
   */
  private Provider<Mqtt5ClientMessageDecoders> mqtt5ClientMessageDecodersProvider;

  private Provider<Mqtt3ConnAckDecoder> mqtt3ConnAckDecoderProvider;

  private Provider<Mqtt3PublishDecoder> mqtt3PublishDecoderProvider;

  private Provider<Mqtt3PubAckDecoder> mqtt3PubAckDecoderProvider;

  private Provider<Mqtt3PubRecDecoder> mqtt3PubRecDecoderProvider;

  private Provider<Mqtt3PubRelDecoder> mqtt3PubRelDecoderProvider;

  private Provider<Mqtt3PubCompDecoder> mqtt3PubCompDecoderProvider;

  private Provider<Mqtt3SubAckDecoder> mqtt3SubAckDecoderProvider;

  private Provider<Mqtt3UnsubAckDecoder> mqtt3UnsubAckDecoderProvider;

  private Provider<Mqtt3ClientMessageDecoders> mqtt3ClientMessageDecodersProvider;

  /**
   * Not used by anything in this scope; each connection component passes it to the auth handler
   * module method as one of its options.
   */
  private Provider<MqttDisconnectOnAuthHandler> mqttDisconnectOnAuthHandlerProvider;

  /**
   * Shared WebSocket codec. Each connection's WebSocket initializer is built from this provider,
   * so all connections get the same codec object.
   */
  private Provider<MqttWebSocketCodec> mqttWebSocketCodecProvider;

  /**
   * Private so that instances come only from builder() or create(). Every provider is wired before
   * the constructor returns, and no MQTT object exists yet at that point.
   */
  private DaggerSingletonComponent() {
    initialize();
  }

  /**
   * The Builder takes no settings and only calls the constructor, so builder().build() and
   * create() give equivalent but separate components.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each call returns a new root with its own singletons, so clients made from different roots do
   * not share codec objects.
   */
  public static SingletonComponent create() {
    return new Builder().build();
  }

  /**
   * Builds the provider graph bottom-up. Each factory's create() is given the provider fields it
   * depends on at that moment, so a dependency's field must be assigned before any field that uses
   * it. Swapping two assignments would pass a null provider and fail only later, at the first
   * get(). Nothing is instantiated here; only the factories are linked.
   */
  @SuppressWarnings("unchecked")
  private void initialize() {
    this.mqtt5PublishEncoderProvider =
        DoubleCheck.provider(Mqtt5PublishEncoder_Factory.create());
    // Depends on the MQTT 5 PUBLISH encoder provider, which is why that field is assigned first.
    // Unlike the MQTT 3 CONNECT encoder below, this one takes a dependency.
    this.mqtt5ConnectEncoderProvider =
        DoubleCheck.provider(Mqtt5ConnectEncoder_Factory.create(mqtt5PublishEncoderProvider));
    this.mqtt5PubAckEncoderProvider =
        DoubleCheck.provider(Mqtt5PubAckEncoder_Factory.create());
    this.mqtt5PubRecEncoderProvider =
        DoubleCheck.provider(Mqtt5PubRecEncoder_Factory.create());
    this.mqtt5PubRelEncoderProvider =
        DoubleCheck.provider(Mqtt5PubRelEncoder_Factory.create());
    this.mqtt5PubCompEncoderProvider =
        DoubleCheck.provider(Mqtt5PubCompEncoder_Factory.create());
    this.mqtt5SubscribeEncoderProvider =
        DoubleCheck.provider(Mqtt5SubscribeEncoder_Factory.create());
    this.mqtt5UnsubscribeEncoderProvider =
        DoubleCheck.provider(Mqtt5UnsubscribeEncoder_Factory.create());
    this.mqttPingReqEncoderProvider =
        DoubleCheck.provider(MqttPingReqEncoder_Factory.create());
    this.mqtt5DisconnectEncoderProvider =
        DoubleCheck.provider(Mqtt5DisconnectEncoder_Factory.create());
    this.mqtt5AuthEncoderProvider =
        DoubleCheck.provider(Mqtt5AuthEncoder_Factory.create());
    // Must come after all eleven MQTT 5 encoder fields. The argument order has to match the
    // factory's parameter order, which the compiler checks only by type.
    this.mqtt5ClientMessageEncodersProvider =
        DoubleCheck.provider(
            Mqtt5ClientMessageEncoders_Factory.create(
                mqtt5ConnectEncoderProvider,
                mqtt5PublishEncoderProvider,
                mqtt5PubAckEncoderProvider,
                mqtt5PubRecEncoderProvider,
                mqtt5PubRelEncoderProvider,
                mqtt5PubCompEncoderProvider,
                mqtt5SubscribeEncoderProvider,
                mqtt5UnsubscribeEncoderProvider,
                mqttPingReqEncoderProvider,
                mqtt5DisconnectEncoderProvider,
                mqtt5AuthEncoderProvider));
    // The MQTT 3 encoders are independent of the MQTT 5 ones, except for the PINGREQ encoder
    // provider that was already assigned above.
    this.mqtt3ConnectEncoderProvider =
        DoubleCheck.provider(Mqtt3ConnectEncoder_Factory.create());
    this.mqtt3PublishEncoderProvider =
        DoubleCheck.provider(Mqtt3PublishEncoder_Factory.create());
    this.mqtt3PubAckEncoderProvider =
        DoubleCheck.provider(Mqtt3PubAckEncoder_Factory.create());
    this.mqtt3PubRecEncoderProvider =
        DoubleCheck.provider(Mqtt3PubRecEncoder_Factory.create());
    this.mqtt3PubRelEncoderProvider =
        DoubleCheck.provider(Mqtt3PubRelEncoder_Factory.create());
    this.mqtt3PubCompEncoderProvider =
        DoubleCheck.provider(Mqtt3PubCompEncoder_Factory.create());
    this.mqtt3SubscribeEncoderProvider =
        DoubleCheck.provider(Mqtt3SubscribeEncoder_Factory.create());
    this.mqtt3UnsubscribeEncoderProvider =
        DoubleCheck.provider(Mqtt3UnsubscribeEncoder_Factory.create());
    this.mqtt3DisconnectEncoderProvider =
        DoubleCheck.provider(Mqtt3DisconnectEncoder_Factory.create());
    // Ten arguments, with the shared PINGREQ provider in the ninth position. A missing or
    // misplaced provider here changes which encoder the MQTT 3 set holds.
    this.mqtt3ClientMessageEncodersProvider =
        DoubleCheck.provider(
            Mqtt3ClientMessageEncoders_Factory.create(
                mqtt3ConnectEncoderProvider,
                mqtt3PublishEncoderProvider,
                mqtt3PubAckEncoderProvider,
                mqtt3PubRecEncoderProvider,
                mqtt3PubRelEncoderProvider,
                mqtt3PubCompEncoderProvider,
                mqtt3SubscribeEncoderProvider,
                mqtt3UnsubscribeEncoderProvider,
                mqttPingReqEncoderProvider,
                mqtt3DisconnectEncoderProvider));
    // The decoder providers follow the same pattern as the encoders. Each leaf factory takes no
    // arguments, so only the aggregate assignments depend on order.
    this.mqtt5ConnAckDecoderProvider =
        DoubleCheck.provider(Mqtt5ConnAckDecoder_Factory.create());
    this.mqtt5PublishDecoderProvider =
        DoubleCheck.provider(Mqtt5PublishDecoder_Factory.create());
    this.mqtt5PubAckDecoderProvider =
        DoubleCheck.provider(Mqtt5PubAckDecoder_Factory.create());
    this.mqtt5PubRecDecoderProvider =
        DoubleCheck.provider(Mqtt5PubRecDecoder_Factory.create());
    this.mqtt5PubRelDecoderProvider =
        DoubleCheck.provider(Mqtt5PubRelDecoder_Factory.create());
    this.mqtt5PubCompDecoderProvider =
        DoubleCheck.provider(Mqtt5PubCompDecoder_Factory.create());
    this.mqtt5SubAckDecoderProvider =
        DoubleCheck.provider(Mqtt5SubAckDecoder_Factory.create());
    this.mqtt5UnsubAckDecoderProvider =
        DoubleCheck.provider(Mqtt5UnsubAckDecoder_Factory.create());
    this.mqttPingRespDecoderProvider =
        DoubleCheck.provider(MqttPingRespDecoder_Factory.create());
    this.mqtt5DisconnectDecoderProvider =
        DoubleCheck.provider(Mqtt5DisconnectDecoder_Factory.create());
    this.mqtt5AuthDecoderProvider =
        DoubleCheck.provider(Mqtt5AuthDecoder_Factory.create());
    // Built only after every MQTT 5 decoder field above it, including the shared PINGRESP decoder,
    // has been assigned.
    this.mqtt5ClientMessageDecodersProvider =
        DoubleCheck.provider(
            Mqtt5ClientMessageDecoders_Factory.create(
                mqtt5ConnAckDecoderProvider,
                mqtt5PublishDecoderProvider,
                mqtt5PubAckDecoderProvider,
                mqtt5PubRecDecoderProvider,
                mqtt5PubRelDecoderProvider,
                mqtt5PubCompDecoderProvider,
                mqtt5SubAckDecoderProvider,
                mqtt5UnsubAckDecoderProvider,
                mqttPingRespDecoderProvider,
                mqtt5DisconnectDecoderProvider,
                mqtt5AuthDecoderProvider));
    this.mqtt3ConnAckDecoderProvider =
        DoubleCheck.provider(Mqtt3ConnAckDecoder_Factory.create());
    this.mqtt3PublishDecoderProvider =
        DoubleCheck.provider(Mqtt3PublishDecoder_Factory.create());
    this.mqtt3PubAckDecoderProvider =
        DoubleCheck.provider(Mqtt3PubAckDecoder_Factory.create());
    this.mqtt3PubRecDecoderProvider =
        DoubleCheck.provider(Mqtt3PubRecDecoder_Factory.create());
    this.mqtt3PubRelDecoderProvider =
        DoubleCheck.provider(Mqtt3PubRelDecoder_Factory.create());
    this.mqtt3PubCompDecoderProvider =
        DoubleCheck.provider(Mqtt3PubCompDecoder_Factory.create());
    this.mqtt3SubAckDecoderProvider =
        DoubleCheck.provider(Mqtt3SubAckDecoder_Factory.create());
    this.mqtt3UnsubAckDecoderProvider =
        DoubleCheck.provider(Mqtt3UnsubAckDecoder_Factory.create());
    // Nine providers: the eight MQTT 3 decoders and the shared PINGRESP decoder, which is passed
    // last.
    this.mqtt3ClientMessageDecodersProvider =
        DoubleCheck.provider(
            Mqtt3ClientMessageDecoders_Factory.create(
                mqtt3ConnAckDecoderProvider,
                mqtt3PublishDecoderProvider,
                mqtt3PubAckDecoderProvider,
                mqtt3PubRecDecoderProvider,
                mqtt3PubRelDecoderProvider,
                mqtt3PubCompDecoderProvider,
                mqtt3SubAckDecoderProvider,
                mqtt3UnsubAckDecoderProvider,
                mqttPingRespDecoderProvider));
    // These two leaves have no dependencies. They are assigned last because they are used only by
    // connection components, which are built after this method returns.
    this.mqttDisconnectOnAuthHandlerProvider =
        DoubleCheck.provider(MqttDisconnectOnAuthHandler_Factory.create());
    this.mqttWebSocketCodecProvider =
        DoubleCheck.provider(MqttWebSocketCodec_Factory.create());
  }

  /**
   * Returns a new builder on each call. Each builder is an inner instance bound to this root, so
   * the clients it produces share this root's codecs.
   */
  @Override
  public ClientComponent.Builder clientComponentBuilder() {
    return new ClientComponentBuilder();
  }

  /**
   * Builder with nothing to configure. Its constructor is private, so it is reached only through
   * builder().
   */
  public static final class Builder {
    private Builder() {}

    /**
     * Calls the private constructor, so each build() runs initialize() again and yields an
     * independent graph.
     */
    public SingletonComponent build() {
      return new DaggerSingletonComponent();
    }
  }

  /**
   * Collects the one required input for a client component. The setter can be called again and
   * overwrites the earlier value.
   */
  private final class ClientComponentBuilder implements ClientComponent.Builder {
    /**
     * Remains null until clientConfig(...) is called, and build() rejects it in that state.
     */
    private MqttClientConfig clientConfig;

    @Override
    public ClientComponentBuilder clientConfig(MqttClientConfig clientConfig) {
      // Preconditions.checkNotNull throws NullPointerException on a null argument, so a null
      // config is refused here rather than at build time.
      this.clientConfig = Preconditions.checkNotNull(clientConfig);
      return this;
    }

    @Override
    public ClientComponent build() {
      // Throws IllegalStateException if clientConfig(...) was never called. Calling build() twice
      // creates two client components that share the same config object.
      Preconditions.checkBuilderRequirement(clientConfig, MqttClientConfig.class);
      return new ClientComponentImpl(clientConfig);
    }
  }

  /**
   * Per-client scope. Its session and QoS objects live as long as this component and are shared by
   * every connection component built from it.
   */
  private final class ClientComponentImpl implements ClientComponent {
    /**
     * Wraps the given config so that factories can take it like any other provider; get() always
     * returns that same object.
     */
    private Provider<MqttClientConfig> clientConfigProvider;

    private Provider<MqttIncomingPublishFlows> mqttIncomingPublishFlowsProvider;

    private Provider<MqttSubscriptionHandler> mqttSubscriptionHandlerProvider;

    private Provider<MqttIncomingQosHandler> mqttIncomingQosHandlerProvider;

    private Provider<MqttOutgoingQosHandler> mqttOutgoingQosHandlerProvider;

    /**
     * Session provider that connection components reuse. It depends on the subscription and QoS
     * handlers, so getting the session also creates them.
     */
    private Provider<MqttSession> mqttSessionProvider;

    /**
     * The config has been checked non-null by the builder, so initialize() can wrap it directly.
     */
    private ClientComponentImpl(MqttClientConfig clientConfig) {
      initialize(clientConfig);
    }

    /**
     * Wires the client-scoped providers in dependency order: config, incoming publish flows, the
     * three handlers, then the session. As in the root, each field must be set before it is passed
     * to a later create().
     */
    @SuppressWarnings("unchecked")
    private void initialize(final MqttClientConfig clientConfig) {
      this.clientConfigProvider = InstanceFactory.create(clientConfig);
      // One flows object per client. Both the subscription handler and the incoming QoS handler
      // receive this provider, so both share the same flows instance.
      this.mqttIncomingPublishFlowsProvider =
          DoubleCheck.provider(MqttIncomingPublishFlows_Factory.create());
      // Example: a first subscriptionHandler() call gets the config, creates the flows, and builds
      // the handler. A later incomingQosHandler() call creates only the QoS handler and reuses
      // those same flows.
      this.mqttSubscriptionHandlerProvider =
          DoubleCheck.provider(
              MqttSubscriptionHandler_Factory.create(
                  clientConfigProvider, mqttIncomingPublishFlowsProvider));
      this.mqttIncomingQosHandlerProvider =
          DoubleCheck.provider(
              MqttIncomingQosHandler_Factory.create(
                  clientConfigProvider, mqttIncomingPublishFlowsProvider));
      // Needs only the config. Outgoing QoS handling does not depend on the incoming publish
      // flows.
      this.mqttOutgoingQosHandlerProvider =
          DoubleCheck.provider(MqttOutgoingQosHandler_Factory.create(clientConfigProvider));
      // Combines the three handlers into one session. Since each of them is memoized, the session
      // holds the same objects that the accessor methods below return.
      this.mqttSessionProvider =
          DoubleCheck.provider(
              MqttSession_Factory.create(
                  mqttSubscriptionHandlerProvider,
                  mqttIncomingQosHandlerProvider,
                  mqttOutgoingQosHandlerProvider));
    }

    /**
     * Each call returns a fresh builder. Connections made from it share this client's config and
     * session but get their own pipeline objects.
     */
    @Override
    public ConnectionComponent.Builder connectionComponentBuilder() {
      return new ConnectionComponentBuilder();
    }

    /**
     * Creates the handler and its dependencies on the first call. Every later call returns the
     * same object.
     */
    @Override
    public MqttSubscriptionHandler subscriptionHandler() {
      return mqttSubscriptionHandlerProvider.get();
    }

    /**
     * Returns the same instance that the session holds, because both go through one memoized
     * provider.
     */
    @Override
    public MqttIncomingQosHandler incomingQosHandler() {
      return mqttIncomingQosHandlerProvider.get();
    }

    /**
     * Built from the config alone. Repeated calls return one instance per client component.
     */
    @Override
    public MqttOutgoingQosHandler outgoingQosHandler() {
      return mqttOutgoingQosHandlerProvider.get();
    }

    /**
     * Both connect and connAckFlow must be set before build(). Each setter rejects null straight
     * away through checkNotNull.
     */
    private final class ConnectionComponentBuilder implements ConnectionComponent.Builder {
      /**
       * Per-connection input that is wrapped into a provider for the connection graph. It remains
       * null until connect(...) is called.
       */
      private MqttConnect connect;

      /**
       * Per-connection flow that the connect handler and the channel initializer receive.
       */
      private MqttConnAckFlow connAckFlow;

      @Override
      public ConnectionComponentBuilder connect(MqttConnect connect) {
        // Throws NullPointerException on null and returns this builder, so calls can be chained in
        // any order before build().
        this.connect = Preconditions.checkNotNull(connect);
        return this;
      }

      @Override
      public ConnectionComponentBuilder connAckFlow(MqttConnAckFlow connAckFlow) {
        this.connAckFlow = Preconditions.checkNotNull(connAckFlow);
        return this;
      }

      @Override
      public ConnectionComponent build() {
        // Both requirements are checked before construction. If either setter was skipped, build()
        // throws IllegalStateException naming the missing type.
        Preconditions.checkBuilderRequirement(connect, MqttConnect.class);
        Preconditions.checkBuilderRequirement(connAckFlow, MqttConnAckFlow.class);
        // Creates a new connection graph on each call. The client-scoped providers are not copied;
        // the new graph reads them through the enclosing instance.
        return new ConnectionComponentImpl(connect, connAckFlow);
      }
    }

    /**
     * Per-connection scope, nested inside a client component. It reads clientConfigProvider and
     * mqttSessionProvider from that client, and codec providers from the root.
     */
    private final class ConnectionComponentImpl implements ConnectionComponent {
      /**
       * Both input providers return the objects given to the builder. The dependent factories
       * below receive them as providers rather than raw values.
       */
      private Provider<MqttConnect> connectProvider;

      private Provider<MqttConnAckFlow> connAckFlowProvider;

      /**
       * Holds the encoder set chosen for this connection. It is memoized here, so it is resolved
       * once per connection.
       */
      private Provider<MqttMessageEncoders> provideMessageEncodersProvider;

      private Provider<MqttEncoder> mqttEncoderProvider;

      private Provider<MqttMessageDecoders> provideMessageDecodersProvider;

      private Provider<MqttDecoder> mqttDecoderProvider;

      private Provider<MqttConnectHandler> mqttConnectHandlerProvider;

      private Provider<MqttDisconnectHandler> mqttDisconnectHandlerProvider;

      private Provider<MqttConnectAuthHandler> mqttConnectAuthHandlerProvider;

      /**
       * Receives whichever auth handler the ConnectionModule method returns. Later consumers see
       * only the MqttAuthHandler type, not the concrete handler.
       */
      private Provider<MqttAuthHandler> provideAuthHandlerProvider;

      private Provider<MqttWebSocketInitializer> mqttWebSocketInitializerProvider;

      private Provider<MqttChannelInitializer> mqttChannelInitializerProvider;

      /**
       * The inputs are already checked non-null by the builder, so initialize() wraps them without
       * checking again.
       */
      private ConnectionComponentImpl(MqttConnect connect, MqttConnAckFlow connAckFlow) {
        initialize(connect, connAckFlow);
      }

      @SuppressWarnings("unchecked")
      private void initialize(final MqttConnect connect, final MqttConnAckFlow connAckFlow) {
        this.connectProvider = InstanceFactory.create(connect);
        this.connAckFlowProvider = InstanceFactory.create(connAckFlow);
        // The module method receives the client config and both the root's MQTT 5 and MQTT 3
        // encoder sets. Which set this connection's encoder gets is decided inside that method.
        this.provideMessageEncodersProvider =
            DoubleCheck.provider(
                MqttCodecModule_ProvideMessageEncodersFactory.create(
                    clientConfigProvider,
                    DaggerSingletonComponent.this.mqtt5ClientMessageEncodersProvider,
                    DaggerSingletonComponent.this.mqtt3ClientMessageEncodersProvider));
        // A new MqttEncoder is created per connection, built on top of the selected encoder set.
        this.mqttEncoderProvider =
            DoubleCheck.provider(MqttEncoder_Factory.create(provideMessageEncodersProvider));
        // Mirrors the encoder selection. The config and both root decoder sets go to the codec
        // module.
        this.provideMessageDecodersProvider =
            DoubleCheck.provider(
                MqttCodecModule_ProvideMessageDecodersFactory.create(
                    clientConfigProvider,
                    DaggerSingletonComponent.this.mqtt5ClientMessageDecodersProvider,
                    DaggerSingletonComponent.this.mqtt3ClientMessageDecodersProvider));
        // Unlike the encoder, the decoder also receives the connect message, along with the
        // selected decoder set and the config.
        this.mqttDecoderProvider =
            DoubleCheck.provider(
                MqttDecoder_Factory.create(
                    provideMessageDecodersProvider, clientConfigProvider, connectProvider));
        // Takes the client's session provider, so every connection of one client hands the same
        // MqttSession to its connect handler. It also gets this connection's decoder.
        this.mqttConnectHandlerProvider =
            DoubleCheck.provider(
                MqttConnectHandler_Factory.create(
                    connectProvider,
                    connAckFlowProvider,
                    clientConfigProvider,
                    mqttSessionProvider,
                    mqttDecoderProvider));
        // Also bound to the client's shared session, while each connection gets its own disconnect
        // handler object.
        this.mqttDisconnectHandlerProvider =
            DoubleCheck.provider(
                MqttDisconnectHandler_Factory.create(clientConfigProvider, mqttSessionProvider));
        // Always wired, even when the module method below returns a different handler. Because it
        // is lazy, it is created only if something calls get() on it.
        this.mqttConnectAuthHandlerProvider =
            DoubleCheck.provider(
                MqttConnectAuthHandler_Factory.create(clientConfigProvider, connectProvider));
        // Chooses between the per-connection connect-auth handler and the root-wide
        // disconnect-on-auth handler, based on the connect message passed to the module method.
        this.provideAuthHandlerProvider =
            DoubleCheck.provider(
                ConnectionModule_ProvideAuthHandlerFactory.create(
                    connectProvider,
                    mqttConnectAuthHandlerProvider,
                    DaggerSingletonComponent.this.mqttDisconnectOnAuthHandlerProvider));
        // Each connection gets its own WebSocket initializer, but every initializer wraps the
        // single codec held by the root.
        this.mqttWebSocketInitializerProvider =
            DoubleCheck.provider(
                MqttWebSocketInitializer_Factory.create(
                    DaggerSingletonComponent.this.mqttWebSocketCodecProvider));
        // Last to be wired because it depends on the config, the connect inputs, the encoder, the
        // connect, disconnect and auth handlers, and the WebSocket initializer. Its first get()
        // creates that whole subtree.
        this.mqttChannelInitializerProvider =
            DoubleCheck.provider(
                MqttChannelInitializer_Factory.create(
                    clientConfigProvider,
                    connectProvider,
                    connAckFlowProvider,
                    mqttEncoderProvider,
                    mqttConnectHandlerProvider,
                    mqttDisconnectHandlerProvider,
                    provideAuthHandlerProvider,
                    mqttWebSocketInitializerProvider));
      }

      /**
       * The only output of a connection component. Nothing in the connection graph is created
       * until this method is called.
       */
      @Override
      public Bootstrap bootstrap() {
        // The channel initializer is memoized, so repeated calls pass the same initializer, while
        // provideBootstrap is invoked again on every call.
        return ConnectionModule_ProvideBootstrapFactory.provideBootstrap(
            mqttChannelInitializerProvider.get());
      }
    }
  }
}
