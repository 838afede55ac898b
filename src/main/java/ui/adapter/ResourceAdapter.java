package ui.adapter;

import android.view.ViewGroup;

import com.didichuxing.doraemonkit.widget.brvah.viewholder.BaseViewHolder;

import kotlin.jvm.internal.Intrinsics;

import t.j0_2;

import org.jetbrains.annotations.NotNull;

import util.ViewInflater;

/**
 * Every item inflates the same layout into the parent; viewType does not change it.
 */
public abstract class ResourceAdapter<T> extends BaseListAdapter<T, BaseViewHolder> {
    @j0_2
    public abstract int getLayoutId();

    @Override
    @NotNull
    public BaseViewHolder createItemHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new BaseViewHolder(ViewInflater.inflate(parent, getLayoutId()));
    }
}
