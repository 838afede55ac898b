/*
 * Supplies views for load states. getRootView inflates R.layout.load_more_view into the parent,
 * and each state getter looks up one view by id in the holder it gets, so those four ids must
 * exist in the view tree that holder wraps.
 */
package app.state;

import android.view.View;
import android.view.ViewGroup;

import com.didichuxing.doraemonkit.widget.brvah.viewholder.BaseViewHolder;

import res.R;
import ui.ViewInflater;

/**
 * 状态查看器
 *
 */
public final class LoadStateViews extends BaseLoadStateView{

    @Override
    public View getLoadCompleteView(BaseViewHolder holder) {
        return holder.getView(R.id.load_complete_view);
    }

    @Override
    public View getLoadEndView(BaseViewHolder holder) {
        return holder.getView(R.id.load_end_view);
    }

    @Override
    public View getLoadFailView(BaseViewHolder holder) {
        return holder.getView(R.id.load_fail_view);
    }

    @Override
    public View getLoadingView(BaseViewHolder holder) {
        return holder.getView(R.id.loading_view);
    }

    @Override
    public View getRootView(ViewGroup parent) {
        return ViewInflater.inflate(parent, R.layout.load_more_view);
    }
}
