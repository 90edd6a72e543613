/*
 * Converts between the XML text of configuration elements and typed values for JAXB. Each nested
 * class is an XmlAdapter whose unmarshal trims the text before parsing and whose marshal writes
 * the value back as text, passing null through.
 */
package com.hivemq.extensions.bridge.configuration.entity.entityTypes;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML value adapters of the configuration: a value that can't be parsed becomes null, so the
 * validator reports it.
 */
public class Adapters {

    public static class BooleanAdapter extends XmlAdapter<String, Boolean> {
        @Override
        public @Nullable Boolean unmarshal(final @Nullable String value) {
            // Only the exact lowercase words match after trimming: " true " gives TRUE, while
            // "True" or "yes" give null.
            if (value == null || !value.trim().matches("true|false")) {
                return null;
            }
            return Boolean.valueOf(value.trim());
        }

        @Override
        public @Nullable String marshal(final @Nullable Boolean value) {
            return value == null ? null : value.toString();
        }
    }

    public static class IntegerAdapter extends XmlAdapter<String, Integer> {
        @Override
        public @Nullable Integer unmarshal(final @Nullable String value) {
            // A null value throws on trim inside the try, so null, empty and non-numeric text all
            // end in the catch and return null; "2147483648" overflows int and also gives null.
            try {
                return Integer.valueOf(value.trim());
            } catch (final RuntimeException e) {
                return null;
            }
        }

        @Override
        public @Nullable String marshal(final @Nullable Integer value) {
            return value == null ? null : value.toString();
        }
    }

    public static class LongAdapter extends XmlAdapter<String, Long> {
        @Override
        public @Nullable Long unmarshal(final @Nullable String value) {
            // Works like IntegerAdapter over the long range; " 3600 " gives 3600.
            try {
                return Long.valueOf(value.trim());
            } catch (final RuntimeException e) {
                return null;
            }
        }

        @Override
        public @Nullable String marshal(final @Nullable Long value) {
            return value == null ? null : value.toString();
        }
    }

    /**
     * "5" is MQTT 5, "3" and "3.1.1" are MQTT 3.1.1.
     */
    public static class MqttVersionAdapter extends XmlAdapter<String, MqttVersion> {
        @Override
        public @Nullable MqttVersion unmarshal(final @Nullable String value) {
            if (value == null) {
                return null;
            }
            // Matching is exact after trimming, so "5.0" or "v5" give null.
            switch (value.trim()) {
                case "5":
                    return MqttVersion.V_5;
                case "3":
                case "3.1.1":
                    return MqttVersion.V_3_1_1;
                default:
                    return null;
            }
        }

        @Override
        public @Nullable String marshal(final @Nullable MqttVersion value) {
            // V_5 writes "5", null stays null, and any other version writes "3.1.1", which
            // unmarshal reads back as V_3_1_1.
            return value == MqttVersion.V_5 ? "5" : value == null ? null : "3.1.1";
        }
    }

    public static class QosAdapter extends XmlAdapter<String, MqttQos> {
        @Override
        public @Nullable MqttQos unmarshal(final @Nullable String value) {
            try {
                // "1" becomes AT_LEAST_ONCE; null and non-numeric text end in the catch and give
                // null.
                return MqttQos.fromCode(Integer.parseInt(value.trim()));
            } catch (final RuntimeException e) {
                return null;
            }
        }

        @Override
        public @Nullable String marshal(final @Nullable MqttQos value) {
            return value == null ? null : String.valueOf(value.getCode());
        }
    }

    public static class PatternAdapter extends XmlAdapter<String, Pattern> {
        @Override
        public @Nullable Pattern unmarshal(final @Nullable String value) {
            // Trims, then compiles, so surrounding spaces are not part of the pattern.
            return value == null ? null : Pattern.compile(value.trim());
        }

        @Override
        public @Nullable String marshal(final @Nullable Pattern value) {
            return value == null ? null : value.pattern();
        }
    }
}
