// Stand-in for the host broker's enterprise consumer API, which no registry serves: the options that
// the bridge builds and the host reads.
package com.hivemq.extension.sdk.api.services.consumer.options;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

public interface ConsumerOptions {

    @NotNull List<String> getTopicFilters();
}
