package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui;

import kotlin.text.StringsKt;

import jira2.JiraDynamicField;
import jira2.JiraFieldMatchers;
import jira2.JiraFieldValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.Metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;

@SourceDebugExtension({"SMAP\nBugReporterFieldDefaults.kt\nKotlin\n*S Kotlin\n*F\n+ 1 BugReporterFieldDefaults.kt\ncom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/BugReporterFieldDefaults\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n+ 3 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,55:1\n295#2,2:56\n295#2,2:58\n295#2,2:60\n295#2,2:63\n1#3:62\n*S KotlinDebug\n*F\n+ 1 BugReporterFieldDefaults.kt\ncom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/BugReporterFieldDefaults\n*L\n22#1:56,2\n28#1:58,2\n40#1:60,2\n47#1:63,2\n*E\n"})
/* compiled from: BugReporterFieldDefaults.kt */
@Metadata(d1 = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0003\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\t\b\u0002\u00a2\u0006\u0004\b\u0002\u0010\u0003J\u0018\u0010\u0004\u001a\u0004\u0018\u00010\u00052\u0006\u0010\u0006\u001a\u00020\u00072\u0006\u0010\b\u001a\u00020\t\u00a8\u0006\n", d2 = {"Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/BugReporterFieldDefaults;", "", "<init>", "()V", "selectDefault", "Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/model/JiraFieldValue;", "field", "Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/model/JiraDynamicField;", "appVersion", "", "flutter_garvira_plugin_impl_release"}, k = 1, mv = {2, 0, 0}, xi = 48)
public final class BugReporterFieldDefaults {
    @NotNull
    public static final BugReporterFieldDefaults INSTANCE = new BugReporterFieldDefaults();

    private BugReporterFieldDefaults() {
    }

    @Nullable
    public final JiraFieldValue selectDefault(@NotNull JiraDynamicField field, @NotNull String appVersion) {
        Object issueTypeMatch;
        Object moduleMatch;
        Object versionMatch;
        Object altVersionMatch;
        Intrinsics.checkNotNullParameter(field, "field");
        Intrinsics.checkNotNullParameter(appVersion, "appVersion");
        String lowerName = field.getName().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
        String lowerKey = field.getKey().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerKey, "toLowerCase(...)");
        if (JiraFieldMatchers.INSTANCE.isRiskLevelField(field) || JiraFieldMatchers.INSTANCE.isBugTypeField(field)) {
            return null;
        }
        if (!Intrinsics.areEqual(lowerKey, "issuetype") && !StringsKt.contains(lowerName, "事务", false)) {
            CharSequence charSequence = lowerName;
            if (StringsKt.contains(charSequence, "模块", false)) {
                Iterable allowedModules = field.getAllowedValues();
                Iterator moduleIterator = allowedModules.iterator();
                while (true) {
                    if (!moduleIterator.hasNext()) {
                        moduleMatch = null;
                        break;
                    }
                    Object candidate = moduleIterator.next();
                    if (StringsKt.contains(((JiraFieldValue) candidate).getName(), "软件", false)) {
                        moduleMatch = candidate;
                        break;
                    }
                }
                return (JiraFieldValue) moduleMatch;
            } else if (!StringsKt.contains(charSequence, "sprint", false) && !StringsKt.contains(charSequence, "冲刺", false) && !StringsKt.contains(charSequence, "版本", false) && !StringsKt.contains(charSequence, "fix", false) && !Intrinsics.areEqual(lowerKey, "fixversions") && !StringsKt.contains(lowerKey, "sprint", false)) {
                return null;
            } else {
                if (StringsKt.isBlank(appVersion)) {
                    return null;
                }
                String versionNum = StringsKt.trim((CharSequence) StringsKt.replace(appVersion, "V", "", true)).toString();
                Iterable allowedVersions = field.getAllowedValues();
                Iterator versionIterator = allowedVersions.iterator();
                while (true) {
                    if (!versionIterator.hasNext()) {
                        versionMatch = null;
                        break;
                    }
                    Object candidate = versionIterator.next();
                    if (StringsKt.contains(((JiraFieldValue) candidate).getName(), versionNum, false)) {
                        versionMatch = candidate;
                        break;
                    }
                }
                JiraFieldValue exact = (JiraFieldValue) versionMatch;
                if (exact != null) {
                    return exact;
                }
                List parts = StringsKt.split(versionNum, new String[]{"."}, false, 0);
                if (parts.size() >= 3) {
                    String lastPart = (String) CollectionsKt.last(parts);
                    // Retry with the leading zero removed from the last version segment.
                    if (lastPart.length() > 1 && StringsKt.startsWith(lastPart, "0", false)) {
                        String transformed = StringsKt.drop(lastPart, 1);
                        String altVersionNum = CollectionsKt.joinToString((Iterable) CollectionsKt.plus((Collection) CollectionsKt.dropLast(parts, 1), transformed), ".", "", "", -1, "...", null);
                        Iterable allowedAltVersions = field.getAllowedValues();
                        Iterator altIterator = allowedAltVersions.iterator();
                        while (true) {
                            if (!altIterator.hasNext()) {
                                altVersionMatch = null;
                                break;
                            }
                            Object candidate = altIterator.next();
                            if (StringsKt.contains(((JiraFieldValue) candidate).getName(), altVersionNum, false)) {
                                altVersionMatch = candidate;
                                break;
                            }
                        }
                        JiraFieldValue jiraFieldValue = (JiraFieldValue) altVersionMatch;
                        if (jiraFieldValue == null) {
                            return null;
                        }
                        return jiraFieldValue;
                    }
                }
                return null;
            }
        } else {
            Iterable allowedIssueTypes = field.getAllowedValues();
            Iterator issueTypeIterator = allowedIssueTypes.iterator();
            while (true) {
                if (!issueTypeIterator.hasNext()) {
                    issueTypeMatch = null;
                    break;
                }
                Object candidate = issueTypeIterator.next();
                JiraFieldValue option = (JiraFieldValue) candidate;
                if (StringsKt.contains(option.getName(), "缺陷", false) || StringsKt.contains(option.getName(), "故障", false)) {
                    issueTypeMatch = candidate;
                    break;
                }
                String lowerCase = option.getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (StringsKt.contains(lowerCase, "bug", false)) {
                    issueTypeMatch = candidate;
                    break;
                }
            }
            JiraFieldValue defaultIssueType = (JiraFieldValue) issueTypeMatch;
            if (defaultIssueType instanceof JiraFieldValue) {
                return defaultIssueType;
            }
            return (JiraFieldValue) CollectionsKt.firstOrNull(field.getAllowedValues());
        }
    }
}
