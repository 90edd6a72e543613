/*
 * Collects validation messages with a validity flag. A result made with the no-argument
 * constructor starts valid and empty, and each addMessage appends to the list and marks the result
 * invalid.
 */
package validation;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

    private final @NotNull List<String> messages;
    private boolean valid = true;

    public ValidationResult() {
        messages = new ArrayList<>();
    }

    public ValidationResult(final @NotNull List<String> messages, final boolean valid) {
        this.messages = messages;
        this.valid = valid;
    }

    public @NotNull List<String> getMessages() {
        return messages;
    }

    public boolean isValid() {
        return valid;
    }

    public void addMessage(final @NotNull String message) {
        messages.add(message);
        valid = false;
    }
}
