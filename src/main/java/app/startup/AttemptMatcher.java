/*
 * Matches attempt ids: the expected id must be non-negative and equal both the in-memory and
 * stored ids.
 */
package app.startup;

final class AttemptMatcher {
    static final AttemptMatcher INSTANCE = new AttemptMatcher();
    private AttemptMatcher() {
    }

    boolean isAttemptMatch(long currentAttemptId, long storedAttemptId, long expectedAttemptId) {
        return expectedAttemptId >= 0 && currentAttemptId == expectedAttemptId && storedAttemptId == expectedAttemptId;
    }
}
