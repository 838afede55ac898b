package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui;

import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.Metadata;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

@SourceDebugExtension({"SMAP\nActionRecordSections.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ActionRecordSections.kt\ncom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/ActionRecordSections\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,40:1\n1#2:41\n*E\n"})
/* compiled from: ActionRecordSections.kt */
@Metadata(d1 = "\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0003\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\u0002\b\u0004\n\u0002\u0010 \n\u0002\b\u0003\b\u00c6\u0002\u0018\u00002\u00020\u0001B\t\b\u0002\u00a2\u0006\u0004\b\u0002\u0010\u0003J\u000e\u0010\t\u001a\u00020\u00072\u0006\u0010\n\u001a\u00020\u0007J\u001c\u0010\u000b\u001a\b\u0012\u0004\u0012\u00020\u00070\f2\u0006\u0010\r\u001a\u00020\u00072\u0006\u0010\u000e\u001a\u00020\u0007R\u000e\u0010\u0004\u001a\u00020\u0005X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0007X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\u0007X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\u000f", d2 = {"Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/ActionRecordSections;", "", "<init>", "()V", "INPUT_MAX", "", "STEP_TITLE", "", "ROUTE_TITLE", "keepLastActionRecordSections", "info", "extractTitledSections", "", "text", "title", "flutter_garvira_plugin_impl_release"}, k = 1, mv = {2, 0, 0}, xi = 48)
public final class ActionRecordSections {
    private static final int INPUT_MAX = 200000;
    @NotNull
    private static final String ROUTE_TITLE = "最近路由栈";
    @NotNull
    private static final String STEP_TITLE = "录制复现步骤";
    @NotNull
    public static final ActionRecordSections INSTANCE = new ActionRecordSections();

    private ActionRecordSections() {
    }

    /* Keeps only the last step section and the last route section when several were recorded. */
    @NotNull
    public final String keepLastActionRecordSections(@NotNull String info) {
        Intrinsics.checkNotNullParameter(info, "info");
        String normalized = StringsKt.replace(info, "\r\n", "\n", false);
        List stepSections = INSTANCE.extractTitledSections(normalized, STEP_TITLE);
        List routeSections = INSTANCE.extractTitledSections(normalized, ROUTE_TITLE);
        if (stepSections.size() <= 1 && routeSections.size() <= 1) {
            return info;
        }
        List picked = new ArrayList();
        String lastStep = (String) CollectionsKt.lastOrNull(stepSections);
        if (lastStep != null) {
            picked.add(lastStep);
        }
        String lastRoute = (String) CollectionsKt.lastOrNull(routeSections);
        if (lastRoute != null) {
            picked.add(lastRoute);
        }
        String candidate = CollectionsKt.joinToString(picked, "\n\n", "", "", -1, "...", null);
        return StringsKt.isBlank(candidate) ? info : candidate;
    }

    /* Each section runs from its title line up to the next step or route title, or the end of the text. */
    @NotNull
    public final List<String> extractTitledSections(@NotNull String text, @NotNull String title) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(title, "title");
        if (text.length() > INPUT_MAX) {
            text = text.substring(0, INPUT_MAX);
            Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
        }
        Regex.Companion companion = Regex.Companion;
        String stepHeader = "\\s*#{0,6}\\s*" + companion.escape(STEP_TITLE) + "：?\\s*$";
        String routeHeader = "\\s*#{0,6}\\s*" + companion.escape(ROUTE_TITLE) + "：?\\s*$";
        String titleHeader = "\\s*#{0,6}\\s*" + companion.escape(title) + "：?\\s*\\n";
        Regex sectionRegex = new Regex("(?ms)^" + titleHeader + ".*?(?=^" + stepHeader + "|^" + routeHeader + "|\\z)");
        return SequencesKt.toList(SequencesKt.map(sectionRegex.findAll(text, 0), (Function1<MatchResult, String>) match -> StringsKt.trim((CharSequence) match.getValue()).toString()));
    }
}
