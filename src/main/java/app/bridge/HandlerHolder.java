/*
 * Holds one process-wide, nullable callback that takes a BaseReq and an Activity. The getter and
 * setter on the singleton instance both use one static field, so every caller shares that single
 * slot and a later set replaces the earlier callback.
 */
package app.bridge;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import kotlin.jvm.functions.Function2;

import o10.h2_2;

import o80.l_2;
import o80.m_2;

public final class HandlerHolder {
    @l_2
    public static final HandlerHolder instance = new HandlerHolder();
    @m_2
    public static Function2<? super BaseReq, ? super Activity, h2_2> handler;

    @m_2
    public final Function2<BaseReq, Activity, h2_2> getHandler() {
        return (Function2<BaseReq, Activity, h2_2>) handler;
    }

    public final void setHandler(@m_2 Function2<? super BaseReq, ? super Activity, h2_2> handler) {
        HandlerHolder.handler = handler;
    }
}
