package org.apache.shenyu.common.utils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public final class RewriteHandleUtils {

    private static final String INVALID_REGEX = "invalid regular expression: ";

    /**
     * Leading text preceding the {@link java.util.regex.Matcher} replacement-template
     * error details.
     */
    private static final String INVALID_REPLACEMENT = "invalid replacement template: ";

    private RewriteHandleUtils() {
    }

    /**
     * Check whether the ({@code regex}, {@code replace}) pair can be applied, returning
     * a short reason when it cannot and {@code null} when it can.
     * <p>The check is skipped when either value is blank or both contain {@code "{"}.
     * Two failure modes are detected:
     * <ol>
     *   <li>The regex itself does not compile ({@link Pattern#compile(String)} throws).</li>
     *   <li>The replacement template is rejected by the matcher, for example because it
     *       references a capture group that the regex does not define.</li>
     * </ol>
     *
     * @param regex   the regex configured for the rewrite.
     * @param replace the replacement template configured for the rewrite.
     * @return {@code null} if the pair can be applied; otherwise a short reason
     *         that mentions either {@code invalid regular expression} or
     *         {@code invalid replacement template}.
     */
    public static String applicabilityProblem(final String regex, final String replace) {
        if (isSkipped(regex, replace)) {
            return null;
        }
        // Compiled on its own first because PatternSyntaxException is an IllegalArgumentException.
        // Otherwise the check below would misreport a bad regex as a bad template.
        try {
            Pattern.compile(regex);
        } catch (PatternSyntaxException ex) {
            return INVALID_REGEX + ex.getDescription();
        }

        try {
            // The trailing empty alternative adds no groups but matches "", forcing replaceAll to
            // evaluate the template. For example, regex "/a/(.*)" with replace "/$2" throws
            // because only group 1 exists.
            Pattern.compile(regex + "|").matcher("").replaceAll(replace);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            return INVALID_REPLACEMENT + ex.getMessage();
        }

        return null;
    }

    private static boolean isSkipped(final String regex, final String replace) {
        // && binds tighter than ||. Blank input, or braces in both values, skips validation
        // entirely.
        return StringUtils.isAnyBlank(regex, replace) || replace.contains("{") && regex.contains("{");
    }
}
