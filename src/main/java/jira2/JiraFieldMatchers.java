package jira2;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Helper to identify special Jira fields.
 */
public final class JiraFieldMatchers {
    public static final java.lang.String riskFieldId = "customfield_12448";
    public static final java.util.List<java.lang.String> riskKeywords = CollectionsKt.listOf(
            "\u98ce\u9669\u7b49\u7ea7", "\u98ce\u9669", "risk", "severity");
    public static final jira2.JiraFieldMatchers INSTANCE = new JiraFieldMatchers();
    
    /**
     * A field counts as risk-related if its key equals the fixed id, ignoring case, or if its name
     * or key contains any risk keyword.
     */
    public static boolean isRiskLevelField(jira2.JiraDynamicField field) {
        return StringsKt.equals(field.getKey(), riskFieldId, true)
                || containsRiskKeyword(field.getName())
                || containsRiskKeyword(field.getKey());
    }
    
    /**
     * Checks whether the trimmed, lower-cased name contains any of the risk keywords.
     */
    public static boolean containsRiskKeyword(java.lang.String rawName) {
        // Locale.ROOT keeps case folding independent of the default locale. A blank or
        // whitespace-only name never matches.
        String lower = StringsKt.trim((CharSequence) rawName).toString().toLowerCase(Locale.ROOT);
        if (lower.length() == 0) {
            return false;
        }
        List<String> keywords = riskKeywords;
        for (String keyword : keywords) {
            // Keywords are lower-cased on each check, so the list may hold mixed case.
            if (StringsKt.contains(lower, keyword.toLowerCase(Locale.ROOT), false)) {
                return true;
            }
        }
        return false;
    }

    /** The sprint field: the JIRA Cloud sprint key, or a name containing "sprint" or "冲刺". */
    public static boolean isSprintField(jira2.JiraDynamicField field) {
        String name = field.getName().toLowerCase(Locale.ROOT);
        return StringsKt.equals(field.getKey(), "customfield_10020", true)
                || name.contains("sprint") || name.contains("冲刺");
    }

    /** The fix-version field, by its system key or a name naming the fix version. */
    public static boolean isFixVersionField(jira2.JiraDynamicField field) {
        String name = field.getName().toLowerCase(Locale.ROOT);
        return StringsKt.equals(field.getKey(), "fixVersions", true)
                || name.contains("fixversion") || name.contains("fix version") || name.contains("修复版本");
    }

    /** A field naming the bug's type (not the issue type itself). */
    public static boolean isBugTypeField(jira2.JiraDynamicField field) {
        if (StringsKt.equals(field.getKey(), "issuetype", true)) {
            return false;
        }
        String name = StringsKt.trim((CharSequence) field.getName()).toString().toLowerCase(Locale.ROOT);
        return name.contains("bug类型") || name.contains("bug 类型") || name.contains("缺陷类型")
                || name.contains("bug type");
    }
}
