package com.zhy.view.flowlayout;

/*
 * Stand-in for the com.zhy flowlayout library, written for this project (the library is not served by
 * any registry). TagFlowLayout is a FlowLayout filled from a TagAdapter, one view per item. A tap on a
 * tag is reported to the click listener, then toggles its selection: an unselected tag becomes selected
 * (adapter.onSelected) unless the max select count is reached (with a max of 1 the old tag gives way),
 * a selected tag becomes unselected (adapter.unSelected). Rebuilding the tags (notifyDataChanged) resets
 * the selection to the adapter's preset list.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    private TagAdapter mTagAdapter;
    /** -1: no limit. */
    private int mSelectedMax = -1;
    private final Set<Integer> mSelectedView = new LinkedHashSet<>();
    private OnTagClickListener mOnTagClickListener;
    private OnSelectListener mOnSelectListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    /**
     * Attributes are not read here, so the select limit stays -1 until setMaxSelectCount is
     * called; the library's TagFlowLayout takes it from its max_select attribute.
     */
    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public void setAdapter(TagAdapter adapter) {
        mTagAdapter = adapter;
        mTagAdapter.setOwner(this);
        changeAdapter();
    }

    public TagAdapter getAdapter() {
        return mTagAdapter;
    }

    /**
     * A limit below the current selection leaves that selection in place here, whereas the library
     * clears its selected set in that case.
     */
    public void setMaxSelectCount(int count) {
        mSelectedMax = count;
    }

    public Set<Integer> getSelectedList() {
        return new HashSet<>(mSelectedView);
    }

    @SuppressWarnings("unchecked")
    void changeAdapter() {
        removeAllViews();
        mSelectedView.clear();
        TagAdapter adapter = mTagAdapter;
        Set<Integer> preChecked = adapter.getPreCheckedList();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tagView = adapter.getView(this, i, adapter.getItem(i));
            // The adapter's view is added and made clickable directly here; the library wraps it
            // in a TagView container, which is also the view its click listener receives.
            addView(tagView);
            if (preChecked.contains(i)) {
                // Preset tags only show as selected; onSelected is kept for taps.
                mSelectedView.add(i);
                // In the library a preset tag also triggers adapter.onSelected while the tags are
                // built.
                tagView.setSelected(true);
            }
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTagClickListener != null) mOnTagClickListener.onTagClick(v, position, TagFlowLayout.this);
                    toggle(v, position);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void toggle(View view, int position) {
        TagAdapter adapter = mTagAdapter;
        if (mSelectedView.contains(position)) {
            mSelectedView.remove(position);
            view.setSelected(false);
            adapter.unSelected(position, view);
        } else {
            if (mSelectedMax == 1 && mSelectedView.size() == 1) {
                Integer old = mSelectedView.iterator().next();
                mSelectedView.clear();
                View oldView = getChildAt(old);
                if (oldView != null) {
                    oldView.setSelected(false);
                    adapter.unSelected(old, oldView);
                }
            } else if (mSelectedMax > 0 && mSelectedView.size() >= mSelectedMax) {
                return;
            }
            mSelectedView.add(position);
            view.setSelected(true);
            adapter.onSelected(position, view);
        }
        if (mOnSelectListener != null) mOnSelectListener.onSelected(new HashSet<>(mSelectedView));
    }
}
