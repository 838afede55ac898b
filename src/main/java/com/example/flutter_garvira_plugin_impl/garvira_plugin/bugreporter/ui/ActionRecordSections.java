package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui;

import b30.p_2;
import b30.r_2;
import b30.v_2;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import n20.l0_2;
import n20.r1_2;

import o10.h0_2;

import o80.l_2;

import q10.u_2;

@r1_2({"SMAP\nActionRecordSections.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ActionRecordSections.kt\ncom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/ActionRecordSections\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,40:1\n1#2:41\n*E\n"})
/* compiled from: ActionRecordSections.kt */
@h0_2(d1 = "\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0003\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\u0002\b\u0004\n\u0002\u0010 \n\u0002\b\u0003\b\u00c6\u0002\u0018\u00002\u00020\u0001B\t\b\u0002\u00a2\u0006\u0004\b\u0002\u0010\u0003J\u000e\u0010\t\u001a\u00020\u00072\u0006\u0010\n\u001a\u00020\u0007J\u001c\u0010\u000b\u001a\b\u0012\u0004\u0012\u00020\u00070\f2\u0006\u0010\r\u001a\u00020\u00072\u0006\u0010\u000e\u001a\u00020\u0007R\u000e\u0010\u0004\u001a\u00020\u0005X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0007X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\u0007X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\u000f", d2 = {"Lcom/example/flutter_garvira_plugin_impl/garvira_plugin/bugreporter/ui/ActionRecordSections;", "", "<init>", "()V", "INPUT_MAX", "", "STEP_TITLE", "", "ROUTE_TITLE", "keepLastActionRecordSections", "info", "extractTitledSections", "", "text", "title", "flutter_garvira_plugin_impl_release"}, k = 1, mv = {2, 0, 0}, xi = 48)
public final class ActionRecordSections {
    private static final int INPUT_MAX = 200000;
    @l_2
    private static final String ROUTE_TITLE = "最近路由栈";
    @l_2
    private static final String STEP_TITLE = "录制复现步骤";
    @l_2
    public static final ActionRecordSections INSTANCE = new ActionRecordSections();

    private ActionRecordSections() {
    }

    /* Keeps only the last step section and the last route section when several were recorded. */
    @l_2
    public final String keepLastActionRecordSections(@l_2 String info) {
        l0_2.p(info, "info");
        String normalized = v_2.l2(info, "\r\n", "\n", false, 4, (Object) null);
        List stepSections = INSTANCE.extractTitledSections(normalized, STEP_TITLE);
        List routeSections = INSTANCE.extractTitledSections(normalized, ROUTE_TITLE);
        if (stepSections.size() <= 1 && routeSections.size() <= 1) {
            return info;
        }
        List picked = new ArrayList();
        String lastStep = (String) u_2.v3(stepSections);
        if (lastStep != null) {
            picked.add(lastStep);
        }
        String lastRoute = (String) u_2.v3(routeSections);
        if (lastRoute != null) {
            picked.add(lastRoute);
        }
        String candidate = u_2.m3(picked, "\n\n", (CharSequence) null, (CharSequence) null, 0, (CharSequence) null, (Function1) null, 62, (Object) null);
        return v_2.x3(candidate) ? info : candidate;
    }

    /* Each section runs from its title line up to the next step or route title, or the end of the text. */
    @l_2
    public final List<String> extractTitledSections(@l_2 String text, @l_2 String title) {
        l0_2.p(text, "text");
        l0_2.p(title, "title");
        if (text.length() > INPUT_MAX) {
            text = text.substring(0, INPUT_MAX);
            l0_2.o(text, "substring(...)");
        }
        r_2.a_2 companion = r_2.c;
        String stepHeader = "\\s*#{0,6}\\s*" + companion.c(STEP_TITLE) + "：?\\s*$";
        String routeHeader = "\\s*#{0,6}\\s*" + companion.c(ROUTE_TITLE) + "：?\\s*$";
        String titleHeader = "\\s*#{0,6}\\s*" + companion.c(title) + "：?\\s*\\n";
        r_2 sectionRegex = new r_2("(?ms)^" + titleHeader + ".*?(?=^" + stepHeader + "|^" + routeHeader + "|\\z)");
        return y20.p_2.c3(y20.p_2.k1(r_2.f(sectionRegex, text, 0, 2, (Object) null), (Function1<p_2, String>) match -> v_2.G5(match.getValue()).toString()));
    }
}
