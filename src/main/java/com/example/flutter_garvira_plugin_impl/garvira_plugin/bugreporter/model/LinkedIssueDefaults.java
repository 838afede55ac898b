/*
 * Classifies subtask summaries by keyword and picks one of a Jira dynamic field's allowed values
 * from an id or a name. The two summary checks trim and lower-case their input with Locale.ROOT
 * and then look for keywords as plain substrings, so a keyword can hit inside a longer word. The
 * field lookup works on trimmed text but keeps case.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jira2.JiraDynamicField;
import jira2.JiraFieldValue;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LinkedIssueDefaults {
    @NotNull
    public static final LinkedIssueDefaults INSTANCE;

    public final boolean isClientSubtask(@Nullable String summary) {
        if (summary == null) {
            return false;
        } else {
            // Locale.ROOT keeps lower-casing independent of the device language, so "IOS" becomes
            // "ios" on any device.
            CharSequence value = StringsKt.trim((CharSequence)summary).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(value, "toLowerCase(...)");
            if (value.length() == 0) {
                return false;
            } else {
                // One client keyword is enough, and hits are substrings, so "scenarios" also
                // matches through "ios".
                boolean hit = StringsKt.contains(value, "客户端", false)
                        || StringsKt.contains(value, "client", false)
                        || StringsKt.contains(value, "ios", false)
                        || StringsKt.contains(value, "android", false);
                if (!hit) {
                    return false;
                } else {
                    // 同时命中服务端关键字的不算客户端子任务
                    List serverKeywords = CollectionsKt.listOf("服务端", "后端", "server", "backend", "web");
                    Collection keywords = (Collection)serverKeywords;
                    if (keywords.isEmpty()) {
                        return true;
                    }

                    Iterator iterator = keywords.iterator();
                    boolean matched;
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        String keyword = (String)iterator.next();
                        matched = StringsKt.contains(value, keyword, false);
                    } while(!matched);

                    return false;
                }
            }
        }
    }

    public final boolean isTestSubtask(@Nullable String summary) {
        if (summary == null) {
            return false;
        } else {
            CharSequence value = StringsKt.trim((CharSequence)summary).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(value, "toLowerCase(...)");
            if (value.length() == 0) {
                return false;
            } else {
                // Example: "QA regression" and "Write tests" return true; "Latest build" also
                // does, through the "test" inside "latest".
                return StringsKt.contains(value, "测试", false)
                        || StringsKt.contains(value, "qa", false)
                        || StringsKt.contains(value, "test", false);
            }
        }
    }

    /**
     * Makes three passes over the allowed values, each returning the first hit in list order:
     * exact id, then exact name, then a name where either text contains the other. A null field
     * gives null, and so does a name that is null or blank once the id pass has found nothing.
     */
    @Nullable
    public final JiraFieldValue matchFieldValue(@Nullable JiraDynamicField field, @Nullable String targetId, @Nullable String targetName) {
        if (field == null) {
            return null;
        }

        CharSequence idValue = null;
        if (targetId != null) {
            idValue = StringsKt.trim((CharSequence)targetId).toString();
            // A blank id counts as absent, so the search goes straight to the name passes.
            if (idValue.length() <= 0) {
                idValue = null;
            }
        }

        if (idValue != null) {
            JiraFieldValue byId = null;
            Iterator idIterator = ((Iterable)field.getAllowedValues()).iterator();
            while (idIterator.hasNext()) {
                JiraFieldValue candidate = (JiraFieldValue)idIterator.next();
                if (Intrinsics.areEqual(candidate.getId(), idValue)) {
                    byId = candidate;
                    break;
                }
            }

            if (byId != null) {
                return byId;
            }
        }

        if (targetName == null) {
            return null;
        }

        // Only the target name is trimmed; the allowed names are compared exactly as stored, with
        // case kept.
        CharSequence value = StringsKt.trim((CharSequence)targetName).toString();
        if (value.length() <= 0) {
            return null;
        }

        JiraFieldValue byName = null;
        Iterator nameIterator = ((Iterable)field.getAllowedValues()).iterator();
        while (nameIterator.hasNext()) {
            JiraFieldValue candidate = (JiraFieldValue)nameIterator.next();
            if (Intrinsics.areEqual(candidate.getName(), value)) {
                byName = candidate;
                break;
            }
        }

        if (byName != null) {
            return byName;
        }

        // 名称未精确命中时，退而按互相包含匹配
        JiraFieldValue partial = null;
        // Example: target "iOS" against allowed values "Android" and "iOS Client" returns "iOS
        // Client"; target "iOS Client App" also returns it, since that text contains the allowed
        // name.
        for (Object element : field.getAllowedValues()) {
            JiraFieldValue candidate = (JiraFieldValue)element;
            if (StringsKt.contains((CharSequence)candidate.getName(), value, false)
                    || StringsKt.contains(value, candidate.getName(), false)) {
                partial = candidate;
                break;
            }
        }

        return partial;
    }

    private LinkedIssueDefaults() {
    }

    static {
        LinkedIssueDefaults instance = new LinkedIssueDefaults();
        INSTANCE = instance;
    }
}
