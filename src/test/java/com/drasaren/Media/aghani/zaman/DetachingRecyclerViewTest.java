/*
 * Checks that DetachingRecyclerView gives up its adapter when it leaves the window. A one-row
 * adapter is set, the view is added to an activity's content root so it becomes attached, then it
 * is removed, and getAdapter must return null.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void detachFromWindowReleasesAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        // Setting the root as content view means adding the list attaches it to the activity's
        // window.
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 1; }
        });
        root.addView(view);
        assertNotNull(view.getAdapter());
        // Removing the view triggers its detach from the window, which is the step expected to
        // clear the adapter.
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
