package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui;

import b30.v_2;

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraDynamicField;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraFieldMatchers;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraFieldValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import n20.l0_2;
import n20.r1_2;

import o10.h0_2;

import o80.l_2;
import o80.m_2;

import q10.u_2;

@r1_2({"SMAP\nBugReporterFieldDefaults.kt\nKotlin\n*S Kotlin\n*F\n+ 1 BugReporterFieldDefaults.kt\ncom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/BugReporterFieldDefaults\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n+ 3 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,55:1\n295#2,2:56\n295#2,2:58\n295#2,2:60\n295#2,2:63\n1#3:62\n*S KotlinDebug\n*F\n+ 1 BugReporterFieldDefaults.kt\ncom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/BugReporterFieldDefaults\n*L\n22#1:56,2\n28#1:58,2\n40#1:60,2\n47#1:63,2\n*E\n"})
/* compiled from: BugReporterFieldDefaults.kt */
@h0_2(d1 = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0003\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\t\b\u0002\u00a2\u0006\u0004\b\u0002\u0010\u0003J\u0018\u0010\u0004\u001a\u0004\u0018\u00010\u00052\u0006\u0010\u0006\u001a\u00020\u00072\u0006\u0010\b\u001a\u00020\t\u00a8\u0006\n", d2 = {"Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/BugReporterFieldDefaults;", "", "<init>", "()V", "selectDefault", "Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/model/JiraFieldValue;", "field", "Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/model/JiraDynamicField;", "appVersion", "", "flutter_garvira_plugin_impl_release"}, k = 1, mv = {2, 0, 0}, xi = 48)
public final class BugReporterFieldDefaults {
    @l_2
    public static final BugReporterFieldDefaults INSTANCE = new BugReporterFieldDefaults();

    private BugReporterFieldDefaults() {
    }

    @m_2
    public final JiraFieldValue selectDefault(@l_2 JiraDynamicField field, @l_2 String appVersion) {
        Object issueTypeMatch;
        Object moduleMatch;
        Object versionMatch;
        Object altVersionMatch;
        l0_2.p(field, "field");
        l0_2.p(appVersion, "appVersion");
        String lowerName = field.getName().toLowerCase(Locale.ROOT);
        l0_2.o(lowerName, "toLowerCase(...)");
        String lowerKey = field.getKey().toLowerCase(Locale.ROOT);
        l0_2.o(lowerKey, "toLowerCase(...)");
        if (JiraFieldMatchers.INSTANCE.isRiskLevelField(field) || JiraFieldMatchers.INSTANCE.isBugTypeField(field)) {
            return null;
        }
        if (!l0_2.g(lowerKey, "issuetype") && !v_2.W2(lowerName, "事务", false, 2, (Object) null)) {
            CharSequence charSequence = lowerName;
            if (v_2.W2(charSequence, "模块", false, 2, (Object) null)) {
                Iterable allowedModules = field.getAllowedValues();
                Iterator moduleIterator = allowedModules.iterator();
                while (true) {
                    if (!moduleIterator.hasNext()) {
                        moduleMatch = null;
                        break;
                    }
                    Object candidate = moduleIterator.next();
                    if (v_2.W2(((JiraFieldValue) candidate).getName(), "软件", false, 2, (Object) null)) {
                        moduleMatch = candidate;
                        break;
                    }
                }
                return (JiraFieldValue) moduleMatch;
            } else if (!v_2.W2(charSequence, "sprint", false, 2, (Object) null) && !v_2.W2(charSequence, "冲刺", false, 2, (Object) null) && !v_2.W2(charSequence, "版本", false, 2, (Object) null) && !v_2.W2(charSequence, "fix", false, 2, (Object) null) && !l0_2.g(lowerKey, "fixversions") && !v_2.W2(lowerKey, "sprint", false, 2, (Object) null)) {
                return null;
            } else {
                if (v_2.x3(appVersion)) {
                    return null;
                }
                String versionNum = v_2.G5(v_2.j2(appVersion, "V", "", true)).toString();
                Iterable allowedVersions = field.getAllowedValues();
                Iterator versionIterator = allowedVersions.iterator();
                while (true) {
                    if (!versionIterator.hasNext()) {
                        versionMatch = null;
                        break;
                    }
                    Object candidate = versionIterator.next();
                    if (v_2.W2(((JiraFieldValue) candidate).getName(), versionNum, false, 2, (Object) null)) {
                        versionMatch = candidate;
                        break;
                    }
                }
                JiraFieldValue exact = (JiraFieldValue) versionMatch;
                if (exact != null) {
                    return exact;
                }
                List parts = v_2.V4(versionNum, new String[]{"."}, false, 0, 6, (Object) null);
                if (parts.size() >= 3) {
                    String lastPart = (String) u_2.p3(parts);
                    // Retry with the leading zero removed from the last version segment.
                    if (lastPart.length() > 1 && v_2.N1(lastPart, "0", false, 2, (Object) null)) {
                        String transformed = v_2.E6(lastPart, 1);
                        String altVersionNum = u_2.m3((Iterable) u_2.E4((Collection) u_2.d2(parts, 1), transformed), ".", (CharSequence) null, (CharSequence) null, 0, (CharSequence) null, (Function1) null, 62, (Object) null);
                        Iterable allowedAltVersions = field.getAllowedValues();
                        Iterator altIterator = allowedAltVersions.iterator();
                        while (true) {
                            if (!altIterator.hasNext()) {
                                altVersionMatch = null;
                                break;
                            }
                            Object candidate = altIterator.next();
                            if (v_2.W2(((JiraFieldValue) candidate).getName(), altVersionNum, false, 2, (Object) null)) {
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
                if (v_2.W2(option.getName(), "缺陷", false, 2, (Object) null) || v_2.W2(option.getName(), "故障", false, 2, (Object) null)) {
                    issueTypeMatch = candidate;
                    break;
                }
                String lowerCase = option.getName().toLowerCase(Locale.ROOT);
                l0_2.o(lowerCase, "toLowerCase(...)");
                if (v_2.W2(lowerCase, "bug", false, 2, (Object) null)) {
                    issueTypeMatch = candidate;
                    break;
                }
            }
            JiraFieldValue defaultIssueType = (JiraFieldValue) issueTypeMatch;
            if (defaultIssueType instanceof JiraFieldValue) {
                return defaultIssueType;
            }
            return (JiraFieldValue) u_2.G2(field.getAllowedValues());
        }
    }
}
