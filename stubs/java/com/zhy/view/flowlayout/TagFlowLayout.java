// Stand-in for the FlowLayout library's (hongyang, 1.0.x) view com.zhy.view.flowlayout.TagFlowLayout:
// a FlowLayout filled from a TagAdapter. Tapping a tag toggles it; a selected tag's view is marked
// selected (and checked, if it is Checkable) so a state selector can show it, and getSelectedList
// returns the adapter positions of the selected tags. No selection limit.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {

    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Replaces every tag with the adapter's and clears the selection. */
    public void setAdapter(TagAdapter adapter) {
        removeAllViews();
        selected.clear();
        addTags(adapter);
    }

    private <T> void addTags(TagAdapter<T> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View tag = adapter.getView(this, i, adapter.getItem(i));
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTagSelected(tag, position, !selected.contains(position));
                }
            });
            addView(tag);
        }
    }

    private void setTagSelected(View tag, int position, boolean isSelected) {
        if (isSelected) {
            selected.add(position);
        } else {
            selected.remove(position);
        }
        tag.setSelected(isSelected);
        if (tag instanceof Checkable) {
            ((Checkable) tag).setChecked(isSelected);
        }
    }

    /** The adapter positions of the selected tags (a copy). */
    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }
}
