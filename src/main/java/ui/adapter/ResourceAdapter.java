/*
 * Item binder whose holders wrap a view inflated into the parent from the layout resource that the
 * subclass gives in getLayoutId. That id is read again for each new holder, and viewType is not
 * used.
 */
package ui.adapter;

import android.view.ViewGroup;

import com.didichuxing.doraemonkit.widget.brvah.binder.BaseItemBinder;
import com.didichuxing.doraemonkit.widget.brvah.util.AdapterUtilsKt;
import com.didichuxing.doraemonkit.widget.brvah.viewholder.BaseViewHolder;

import kotlin.jvm.internal.Intrinsics;

import androidx.annotation.LayoutRes;

import org.jetbrains.annotations.NotNull;

public abstract class ResourceAdapter<T> extends BaseItemBinder<T, BaseViewHolder> {
    @LayoutRes
    public abstract int getLayoutId();

    @Override
    @NotNull
    public BaseViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new BaseViewHolder(AdapterUtilsKt.getItemView(parent, getLayoutId()));
    }
}
