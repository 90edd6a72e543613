// Stand-in for the host broker, which can't be had here: a small in-memory replacement, not the broker.
// It does the host's part and no more: it fills the SDK's service accessors, starts and stops the
// extension, runs its client initializer for one simulated local subscriber, prints what that client
// receives and hands local PUBLISHes (the `pub` command) to the registered consumers.
package host;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.client.ClientContext;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.client.parameter.InitializerInput;
import com.hivemq.extension.sdk.api.interceptor.publish.PublishOutboundInterceptor;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundInput;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundOutput;
import com.hivemq.extension.sdk.api.packets.general.ModifiableUserProperties;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.ModifiableOutboundPublish;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.parameter.ExtensionInformation;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;
import com.hivemq.extension.sdk.api.services.intializer.ClientInitializer;
import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extension.sdk.api.services.publish.Publish;
import com.hivemq.extension.sdk.api.services.publish.PublishService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Runs the extension without a broker. start() must come first: installServices() fills the SDK's
 * static Services and Builders maps by reflection and sets EnterpriseServices, and only then is
 * the single ExtensionMain found by ServiceLoader started, so the extension finds its services
 * during extensionStart. Lines from standard input then go to command(): `pub` hands a PUBLISH to
 * the registered consumers on the one consumer thread, `client` swaps the local client, and `stop`
 * ends the run. Every SDK object handed out is a dynamic proxy answered by method name. Any method
 * without an answer throws UnsupportedOperationException, whereas the broker implements them all.
 */
public class ExampleHost {

    /** Packet fields whose getters return an Optional (empty when the field is absent or null). */
    private static final Set<String> OPTIONAL_FIELDS = Set.of("payloadFormatIndicator", "messageExpiryInterval",
            "responseTopic", "correlationData", "contentType", "payload");

    private final @NotNull File homeFolder;
    private final @NotNull PrintStream out;
    private final @NotNull MetricRegistry metricRegistry = new MetricRegistry();
    private final @NotNull Map<String, Map.Entry<ConsumerOptions, Supplier<MessageConsumer>>> consumers =
            new LinkedHashMap<>();
    /** Like a broker, the host calls its consumers on a thread of its own, one PUBLISH after the other. */
    private final @NotNull ExecutorService consumerThread = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "host-consumers");
        thread.setDaemon(true);
        return thread;
    });
    private volatile @Nullable ClientInitializer clientInitializer;
    private volatile @Nullable ExtensionMain extension;
    private volatile @NotNull LocalClient localClient = new LocalClient("local-client", MqttVersion.V_5, List.of());
    private volatile boolean stopped;

    /** The simulated local subscriber: its id, MQTT version and the outbound interceptors added for it. */
    private static final class LocalClient {
        final @NotNull String id;
        final @NotNull MqttVersion version;
        final @NotNull List<PublishOutboundInterceptor> interceptors;

        LocalClient(final @NotNull String id, final @NotNull MqttVersion version,
                    final @NotNull List<PublishOutboundInterceptor> interceptors) {
            this.id = id;
            this.version = version;
            this.interceptors = interceptors;
        }
    }

    public ExampleHost(final @NotNull File homeFolder, final @NotNull PrintStream out) {
        this.homeFolder = homeFolder;
        this.out = out;
    }

    public @NotNull MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    /** Fills the services, starts the extension and initializes the local client; false if the start was prevented. */
    public boolean start() {
        installServices();
        final List<ExtensionMain> found = new ArrayList<>();
        ServiceLoader.load(ExtensionMain.class).forEach(found::add);
        if (found.size() != 1) {
            throw new IllegalStateException("Expected exactly one ExtensionMain, found " + found.size());
        }
        extension = found.get(0);
        final AtomicReference<String> prevented = new AtomicReference<>();
        // The start input answers only getExtensionInformation, and its information answers only
        // getExtensionHomeFolder. Other members the broker offers, such as getServerInformation,
        // throw here.
        found.get(0).extensionStart(proxy(ExtensionStartInput.class, Map.of("getExtensionInformation", information())),
                prevented::set);
        if (prevented.get() != null) {
            println("Extension start prevented: " + prevented.get());
            return false;
        }
        println("Extension started");
        setLocalClient(localClient.id, localClient.version);
        return true;
    }

    /** Runs one command line: pub, client or stop. */
    public void command(final @NotNull String line) {
        final String[] words = line.trim().split("\\s+");
        if (words[0].equals("pub") && words.length >= 3) {
            localPublish(words);
        } else if (words[0].equals("client") && (words.length == 2 || words.length == 3 && words[2].matches("[35]"))) {
            final boolean v3 = words.length == 3 && words[2].equals("3");
            setLocalClient(words[1], v3 ? MqttVersion.V_3_1_1 : MqttVersion.V_5);
            println("local client " + words[1] + " MQTT " + (v3 ? 3 : 5));
        } else if (words[0].equals("stop") && words.length == 1) {
            Objects.requireNonNull(extension, "The extension was not started").extensionStop(
                    proxy(ExtensionStopInput.class, Map.of("getExtensionInformation", information())),
                    new ExtensionStopOutput() {
                    });
            stopped = true;
            println("Extension stopped");
        } else if (!words[0].isEmpty()) {
            throw new IllegalArgumentException("Unknown command: " + line);
        }
    }

    public static void main(final @NotNull String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost <extension home folder>");
            System.exit(2);
        }
        final ExampleHost host = new ExampleHost(new File(args[0]), System.out);
        if (!host.start()) {
            System.exit(1);
        }
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            try {
                host.command(line);
            } catch (final IllegalArgumentException | IllegalStateException e) {
                host.println("error: " + e.getMessage());
            }
        }
        if (!host.stopped) {
            host.command("stop"); // end of input
        }
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    private void installServices() {
        final PublishService publishService = proxy(PublishService.class, Map.of("publish", (Answer) args -> {
            // Every published message goes to the one simulated local client, whatever its topic
            // and with no subscription check, and the returned future is already complete. The
            // broker instead delivers only to clients whose subscriptions match the topic.
            deliverToLocalClient((Publish) args[0]);
            return CompletableFuture.completedFuture(null);
        }));
        final InitializerRegistry initializerRegistry = initializer -> clientInitializer = initializer;
        final Map<String, Object> services = staticMap(Services.class, "services");
        services.put(MetricRegistry.class.getCanonicalName(), metricRegistry);
        services.put(PublishService.class.getCanonicalName(), publishService);
        services.put(InitializerRegistry.class.getCanonicalName(), initializerRegistry);
        final Map<String, Supplier<Object>> builders = staticMap(Builders.class, "builders");
        builders.put(PublishBuilder.class.getCanonicalName(), ExampleHost::publishBuilder);
        EnterpriseServices.setConsumerService(proxy(ConsumerService.class, Map.of(
                "registerConsumer", (Answer) args -> updateConsumers(() -> consumers.put((String) args[0],
                        Map.entry((ConsumerOptions) args[1], (Supplier<MessageConsumer>) args[2]))),
                "removeConsumer", (Answer) args -> updateConsumers(() -> consumers.remove((String) args[0])))));
    }

    private @NotNull CompletableFuture<Void> updateConsumers(final @NotNull Runnable update) {
        synchronized (consumers) {
            update.run();
        }
        return CompletableFuture.completedFuture(null);
    }

    @SuppressWarnings("unchecked")
    private static <V> @NotNull Map<String, V> staticMap(final @NotNull Class<?> owner, final @NotNull String name) {
        try {
            final Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) == null) {
                field.set(null, new HashMap<String, V>());
            }
            return (Map<String, V>) field.get(null);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot fill " + owner.getName() + "." + name, e);
        }
    }

    private @NotNull ExtensionInformation information() {
        return proxy(ExtensionInformation.class, Map.of("getExtensionHomeFolder", homeFolder));
    }

    /** Sets the local client and runs the extension's client initializer for it. */
    private void setLocalClient(final @NotNull String id, final @NotNull MqttVersion version) {
        final List<PublishOutboundInterceptor> interceptors = new CopyOnWriteArrayList<>();
        final ClientInitializer initializer = clientInitializer;
        if (initializer != null) {
            // The initializer runs only when the simulated client is set: once at start and again
            // for each `client` command. It does not run for each connecting client as in the
            // broker. Setting a new client replaces the interceptors collected for the previous
            // one.
            initializer.initialize(proxy(InitializerInput.class, clientInput(id, version, Map.of())),
                    proxy(ClientContext.class, Map.of("addPublishOutboundInterceptor",
                            (Answer) args -> interceptors.add((PublishOutboundInterceptor) args[0]))));
        }
        localClient = new LocalClient(id, version, interceptors);
    }

    /** Answers for a ClientBasedInput of the given client, plus more. */
    private static @NotNull Map<String, Object> clientInput(
            final @NotNull String id, final @NotNull MqttVersion version, final @NotNull Map<String, Object> more) {
        final Map<String, Object> answers = new HashMap<>(more);
        answers.put("getClientInformation", proxy(ClientInformation.class, Map.of("getClientId", id)));
        answers.put("getConnectionInformation", proxy(ConnectionInformation.class, Map.of("getMqttVersion", version)));
        return answers;
    }

    /** What PublishService.publish does: the outbound interceptors run, then the local client prints it. */
    private void deliverToLocalClient(final @NotNull Publish publish) {
        final Map<String, Object> fields = newPacket(publish.getTopic(), publish.getQos(), publish.getRetain());
        fields.put("payload", publish.getPayload().orElse(null));
        fields.put("contentType", publish.getContentType().orElse(null));
        fields.put("correlationData", publish.getCorrelationData().orElse(null));
        fields.put("responseTopic", publish.getResponseTopic().orElse(null));
        fields.put("payloadFormatIndicator", publish.getPayloadFormatIndicator().orElse(null));
        fields.put("messageExpiryInterval", publish.getMessageExpiryInterval().orElse(null));
        userProperties(fields).addAll(publish.getUserProperties().asList());
        final LocalClient client = localClient;
        final Map<String, Object> modified = copy(fields);
        final ModifiableOutboundPublish modifiable = packet(ModifiableOutboundPublish.class, modified);
        for (final PublishOutboundInterceptor interceptor : client.interceptors) {
            // The output answers only getPublishPacket. Its preventPublishDelivery and async throw
            // here, where the broker supports them, so an interceptor cannot stop or delay
            // delivery.
            interceptor.onOutboundPublish(
                    proxy(PublishOutboundInput.class, clientInput(client.id, client.version,
                            Map.of("getPublishPacket", packet(PublishPacket.class, copy(fields))))),
                    proxy(PublishOutboundOutput.class, Map.of("getPublishPacket", modifiable)));
        }
        final ByteBuffer payload = modifiable.getPayload().orElse(ByteBuffer.allocate(0));
        println("local " + client.id + " received: topic=" + modifiable.getTopic()
                + " qos=" + modifiable.getQos().getQosNumber() + " retain=" + modifiable.getRetain()
                + " payload=" + StandardCharsets.UTF_8.decode(payload)
                + " contentType=" + modifiable.getContentType().orElse("-")
                + " userProperties=" + userProperties(modified).stream()
                .map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(", ", "[", "]")));
    }

    /** `pub <topic> <payload> [retain] [qos=<0|1|2>] [<name>=<value> ...]`: a PUBLISH from another local client. */
    private void localPublish(final @NotNull String[] words) {
        final String topic = words[1];
        final Map<String, Object> fields = newPacket(topic, Qos.AT_MOST_ONCE, false);
        fields.put("payload", ByteBuffer.wrap(words[2].getBytes(StandardCharsets.UTF_8)));
        for (int i = 3; i < words.length; i++) {
            final int eq = words[i].indexOf('=');
            if (words[i].equals("retain")) {
                fields.put("retain", true);
            } else if (words[i].matches("qos=[012]")) {
                fields.put("qos", Qos.valueOf(words[i].charAt(4) - '0'));
            } else if (eq > 0) {
                userProperties(fields).add(userProperty(words[i].substring(0, eq), words[i].substring(eq + 1)));
            } else {
                throw new IllegalArgumentException("Unknown pub option: " + words[i]);
            }
        }
        final MqttTopic mqttTopic = MqttTopic.of(topic);
        final Map<String, Map.Entry<ConsumerOptions, Supplier<MessageConsumer>>> registered;
        synchronized (consumers) {
            registered = new LinkedHashMap<>(consumers);
        }
        registered.values().removeIf(registration -> registration.getKey().getTopicFilters().stream()
                .noneMatch(filter -> MqttTopicFilter.of(filter).matches(mqttTopic)));
        if (registered.isEmpty()) {
            println("no consumer for " + topic);
        }
        consumerThread.execute(() -> registered.forEach((name, registration) -> {
            final PublishPacket packet = packet(PublishPacket.class, copy(fields));
            registration.getValue().get().consume(() -> packet, consumerOutput(name, topic));
        }));
    }

    /** Its async() handle prints, when resumed, whether the consumer consumed or cancelled the PUBLISH. */
    private @NotNull ConsumerOutput consumerOutput(final @NotNull String name, final @NotNull String topic) {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final Async<?> async = proxy(Async.class, Map.of("resume", (Answer) args -> {
            println((cancelled.get() ? "consumption cancelled by " : "consumed by ") + name + ": " + topic);
            return null;
        }));
        return proxy(ConsumerOutput.class, Map.of("async", async,
                "cancelConsumption", (Answer) args -> {
                    cancelled.set(true);
                    return null;
                }));
    }

    /** The builder behind Builders.publish(): every setter stores its argument under its own name. */
    private static @NotNull Object publishBuilder() {
        final Map<String, Object> fields = newPacket(null, Qos.AT_MOST_ONCE, false);
        final AtomicReference<PublishBuilder> self = new AtomicReference<>();
        self.set(proxy(PublishBuilder.class, (name, args) -> {
            switch (name) {
                case "build":
                    if (fields.get("topic") == null) {
                        throw new NullPointerException("topic must be set");
                    }
                    return packet(Publish.class, copy(fields));
                case "userProperty":
                    userProperties(fields).add(userProperty((String) args[0], (String) args[1]));
                    return self.get();
                case "fromPublish":
                    // The SDK's builder copies the given Publish's fields here. In this builder,
                    // fromPublish always throws.
                    throw new UnsupportedOperationException("PublishBuilder.fromPublish");
                default:
                    // Each setter stores its argument unchecked, so a malformed topic or an
                    // out-of-range value is only noticed, if ever, when it is read. The broker's
                    // builder rejects such values when they are set.
                    fields.put(name, args[0]);
                    return self.get();
            }
        }));
        return self.get();
    }

    private static @NotNull Map<String, Object> newPacket(final @Nullable String topic, final @NotNull Qos qos,
                                                          final boolean retain) {
        final Map<String, Object> fields = new HashMap<>();
        fields.put("topic", topic);
        fields.put("qos", qos);
        fields.put("retain", retain);
        fields.put("dupFlag", false);
        fields.put("packetId", 0);
        fields.put("subscriptionIdentifiers", List.of());
        fields.put("timestamp", System.currentTimeMillis());
        fields.put("userProperties", new ArrayList<UserProperty>());
        return fields;
    }

    private static @NotNull Map<String, Object> copy(final @NotNull Map<String, Object> fields) {
        final Map<String, Object> copy = new HashMap<>(fields);
        copy.put("userProperties", new ArrayList<>(userProperties(fields)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static @NotNull List<UserProperty> userProperties(final @NotNull Map<String, Object> fields) {
        return (List<UserProperty>) fields.get("userProperties");
    }

    /** A Publish, PublishPacket or ModifiableOutboundPublish over the fields: getX reads x, setX writes it. */
    private static <T> @NotNull T packet(final @NotNull Class<T> type, final @NotNull Map<String, Object> fields) {
        return proxy(type, (name, args) -> {
            final String field = name.length() > 3 ? Character.toLowerCase(name.charAt(3)) + name.substring(4) : "";
            if (name.equals("getUserProperties")) {
                // Every packet kind, including a read-only PublishPacket, returns a modifiable
                // view over its own list. An interceptor's changes through its input packet
                // therefore land only on that call's copy and never reach the printed result.
                return userProperties(userProperties(fields));
            } else if (name.startsWith("get") && OPTIONAL_FIELDS.contains(field)) {
                final Object value = fields.get(field);
                // Each read of a buffer gets its own read-only view, so reading it doesn't consume it.
                return Optional.ofNullable(
                        value instanceof ByteBuffer ? ((ByteBuffer) value).asReadOnlyBuffer() : value);
            } else if (name.startsWith("get") && fields.containsKey(field)) {
                return fields.get(field);
            } else if (name.startsWith("set") && args.length == 1 && type == ModifiableOutboundPublish.class) {
                // Setters exist only on ModifiableOutboundPublish, and any setX writes field x
                // without validation. The broker's modifiable packet checks values such as topic
                // and QoS.
                fields.put(field, args[0]);
                return null;
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
        });
    }

    private static @NotNull ModifiableUserProperties userProperties(final @NotNull List<UserProperty> list) {
        return proxy(ModifiableUserProperties.class, (name, args) -> {
            switch (name) {
                case "getFirst":
                    return list.stream().filter(p -> p.getName().equals(args[0])).map(UserProperty::getValue)
                            .findFirst();
                case "asList":
                    return List.copyOf(list);
                case "addUserProperty":
                    list.add(args.length == 1
                            ? (UserProperty) args[0] : userProperty((String) args[0], (String) args[1]));
                    return null;
                case "removeName":
                    final List<UserProperty> removed = list.stream().filter(p -> p.getName().equals(args[0]))
                            .collect(Collectors.toList());
                    list.removeAll(removed);
                    return removed;
                // Only getFirst, asList, addUserProperty and removeName are answered. Other
                // user-property methods of the SDK, such as clear or getAllForName, throw here.
                default:
                    throw new UnsupportedOperationException("ModifiableUserProperties." + name);
            }
        });
    }

    private static @NotNull UserProperty userProperty(final @NotNull String name, final @NotNull String value) {
        return proxy(UserProperty.class, Map.of("getName", name, "getValue", value));
    }

    /** Computes the result of one proxied call from the method name and arguments. */
    private interface Handler {
        @Nullable Object handle(@NotNull String name, @NotNull Object[] args);
    }

    /** A map value that is computed from the call's arguments instead of returned as it is. */
    private interface Answer {
        @Nullable Object answer(@NotNull Object[] args);
    }

    /** An object of the interface whose methods are answered from the map by name; others throw. */
    private static <T> @NotNull T proxy(final @NotNull Class<T> type, final @NotNull Map<String, ?> answers) {
        return proxy(type, (name, args) -> {
            if (!answers.containsKey(name)) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
            }
            final Object value = answers.get(name);
            return value instanceof Answer ? ((Answer) value).answer(args) : value;
        });
    }

    private static <T> @NotNull T proxy(final @NotNull Class<T> type, final @NotNull Handler handler) {
        return type.cast(Proxy.newProxyInstance(ExampleHost.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) { // equals, hashCode, toString
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : type.getSimpleName();
                    }
                    return handler.handle(method.getName(), args == null ? new Object[0] : args);
                }));
    }

    private void println(final @NotNull String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }
}
