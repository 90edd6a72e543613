// Stand-in for the host broker's enterprise builders, which no registry serves: only the consumer
// options builder that the bridge calls.
package com.hivemq.extension.sdk.api.services.builders;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.List;

public class EnterpriseBuilders {

    public static @NotNull ConsumerOptionsBuilder consumerOptions() {
        return new ConsumerOptionsBuilder();
    }

    public static class ConsumerOptionsBuilder {

        private @NotNull List<String> topicFilters = List.of();

        public @NotNull ConsumerOptionsBuilder topicFilters(final @NotNull String... topicFilters) {
            this.topicFilters = List.of(topicFilters);
            return this;
        }

        public @NotNull ConsumerOptions build() {
            final List<String> filters = topicFilters;
            return () -> filters;
        }
    }
}
