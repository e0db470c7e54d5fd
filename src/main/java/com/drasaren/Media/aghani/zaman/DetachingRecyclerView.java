package com.drasaren.Media.aghani.zaman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * A RecyclerView that releases its adapter when detached from the window, so the adapter
 * no longer keeps a reference to this view.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first, then the adapter is swapped out; without the swap the
        // adapter's observer list would keep this view alive after it leaves the window.
        super.onDetachedFromWindow();
        // replace the adapter with null, and set the parameter to remove a reference to this in the adapter's observer list
        swapAdapter(null, true);
    }

}
