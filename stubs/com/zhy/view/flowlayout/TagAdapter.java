package com.zhy.view.flowlayout;

/*
 * Stand-in for the com.zhy flowlayout library, written for this project (the library is not served by
 * any registry). TagAdapter holds the items of a TagFlowLayout, builds one view per item, and is told
 * when a tag is selected or unselected. notifyDataChanged() makes the layout build every tag again.
 */

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> data;
    /** Positions to show selected each time the tags are built. */
    private final Set<Integer> checkedPositions = new HashSet<>();
    /** The layout showing this adapter; set by TagFlowLayout.setAdapter. */
    private TagFlowLayout owner;

    /**
     * Only a List of items is taken here; the library's TagAdapter also has a constructor for an
     * array of items.
     */
    public TagAdapter(List<T> datas) {
        this.data = datas;
    }

    void setOwner(TagFlowLayout layout) {
        this.owner = layout;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Called when the tag at position becomes selected. */
    public void onSelected(int position, View view) {
    }

    /** Called when the tag at position stops being selected. */
    public void unSelected(int position, View view) {
    }

    public void setSelectedList(int... poses) {
        Set<Integer> set = new HashSet<>();
        for (int pos : poses) set.add(pos);
        setSelectedList(set);
    }

    public void setSelectedList(Set<Integer> set) {
        checkedPositions.clear();
        if (set != null) checkedPositions.addAll(set);
        notifyDataChanged();
    }

    Set<Integer> getPreCheckedList() {
        return checkedPositions;
    }

    /** Rebuilds every tag from the current items; the selection goes back to the preset list. */
    public void notifyDataChanged() {
        if (owner != null) owner.changeAdapter();
    }
}
