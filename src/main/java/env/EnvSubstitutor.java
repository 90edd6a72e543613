/*
 * Replaces each ${NAME} in a text with the value of the environment variable NAME, scanning left
 * to right with a regex and rebuilding the text in a StringBuilder. A placeholder whose variable
 * is not set stays in the output unchanged, and a warning is logged for it.
 */
package env;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the ${NAME} placeholders of the configuration text with the environment variable NAME.
 * $ENV{NAME} placeholders are left for the per-setting expansion.
 */
public class EnvSubstitutor {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(EnvSubstitutor.class);
    /**
     * Group 1 is the non-empty text between the braces, and it cannot hold a closing brace, so
     * "${}" is not matched and stays as written.
     */
    private static final @NotNull Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public @NotNull String substitute(final @NotNull String text) {
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String value = System.getenv(matcher.group(1));
            if (value == null) {
                logger.warn("Bridge Extension: Environment variable \"{}\" is not set, the placeholder is kept.",
                        matcher.group(1));
            }
            // quoteReplacement makes a $ or backslash in the value, or in the kept placeholder,
            // count as plain text and not as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        // Copies the text after the last placeholder, or the whole text if there was none.
        matcher.appendTail(result);
        return result.toString();
    }
}
