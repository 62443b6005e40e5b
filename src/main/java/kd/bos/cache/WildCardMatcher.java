/*
 * Answers whether a key matches any of a fixed set of case-insensitive wildcard patterns. The
 * constructor classifies the array once into match-none and match-all flags. isMatch can then
 * return at once in those cases, and otherwise it tries each pattern in order until one matches.
 */
package kd.bos.cache;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Matches keys against wildcard patterns ('*' and '?'), ignoring case. A null or empty pattern
 * array matches nothing. Any non-empty pattern made only of '*' makes every string match.
 */
public class WildCardMatcher {
    private final String[] patterns;
    private final boolean matchAll;
    private final boolean matchNone;

    private static final char MATCH_ALL_CHAR = '*';

    private WildCardMatcher(String[] patterns) {
        this.patterns = patterns;
        // An empty array is handled like null: both set isMatchNone, and isMatch then returns
        // false for every input.
        if (this.patterns == null || this.patterns.length == 0) {
            matchNone = true;
            matchAll = false;
        } else {
            matchNone = false;
            matchAll = hasMatchAllPattern(this.patterns);
        }
    }

    private boolean hasMatchAllPattern(String[] patterns) {
        for (String each : patterns) {
            if (isMatchAllPattern(each)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMatchAllPattern(String pattern) {
        // The loop returns false at the first character that is not '*'. For "" the loop never
        // runs, so the isEmpty check below keeps "" from counting as match-all, while "**" does
        // count.
        for (char ch : pattern.toCharArray()) {
            if (ch != MATCH_ALL_CHAR) {
                return false;
            }
        }
        return !pattern.isEmpty();
    }

    public static WildCardMatcher create(String[] patterns) {
        return new WildCardMatcher(patterns);
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public boolean isMatchNone() {
        return matchNone;
    }

    public boolean isMatch(String string) {
        if (matchNone) {
            return false;
        }

        if (matchAll) {
            return true;
        }

        for (String pattern : patterns) {
            if (isPatternMatch(pattern, string)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPatternMatch(String pattern, String string) {
        // FilenameUtils takes the candidate first and the pattern second. For example, "user_?"
        // matches "USER_1" but not "user_12", because '?' stands for exactly one character.
        return FilenameUtils.wildcardMatch(string, pattern, IOCase.INSENSITIVE);
    }
}
