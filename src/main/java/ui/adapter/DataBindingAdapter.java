/*
 * Base list adapter whose item holders are built from a binding object that the subclass creates.
 * createItemHolder gets a LayoutInflater from the parent's context and passes it to createBinding.
 * The holder wraps the view returned by the binding's z() and keeps the binding so that bind code
 * can reach it later.
 */
package ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.didichuxing.doraemonkit.widget.brvah.viewholder.BaseViewHolder;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import x3.b0_2;

public abstract class DataBindingAdapter<T, DB extends b0_2> extends BaseListAdapter<T, DataBindingAdapter.DataBindingViewHolder<DB>> {
    @NotNull
    public abstract DB createBinding(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent, int viewType);

    @Override
    @NotNull
    public DataBindingViewHolder<DB> createItemHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        Intrinsics.checkNotNullExpressionValue(inflater, "LayoutInflater.from(parent.context)");
        // createBinding is called once for each holder created, and it receives the viewType so
        // that subclasses can return different bindings.
        return new DataBindingViewHolder<>(createBinding(inflater, parent, viewType));
    }

    public static final class DataBindingViewHolder<DB extends b0_2> extends BaseViewHolder {

        @NotNull
        public final DB binding;

        public DataBindingViewHolder(@NotNull DB dataBinding) {
            super(rootOf(dataBinding));
            this.binding = dataBinding;
        }

        /**
         * This is static because its result must be ready for the super constructor call, which
         * has to come first. A null binding or a null view fails the checks here and throws.
         */
        private static View rootOf(b0_2 dataBinding) {
            Intrinsics.checkNotNullParameter(dataBinding, "dataBinding");
            View view = dataBinding.z();
            Intrinsics.checkNotNullExpressionValue(view, "dataBinding.root");
            return view;
        }

        @NotNull
        public final DB getBinding() {
            return this.binding;
        }
    }
}
