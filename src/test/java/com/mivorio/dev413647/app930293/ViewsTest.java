/*
 * Robolectric tests for two custom views and Glide's startup setting. The tests check that
 * DetachingRecyclerView clears its adapter when it leaves the window, and that
 * AspectRatioImageView sizes itself from its drawable's 600x400 (3:2) shape according to its
 * fitMode, optionally capped by a ratio of a named ancestor. A last check reads Glide's decode
 * format.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // The activity is fully set up so the root view is attached to a window; otherwise
        // removing the recycler would not detach it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    /**
     * Builds the view from attributes. When a ratio is given, it also points parentId at
     * android.R.id.content and places the view inside a 400x400 FrameLayout with that id, so the
     * cap has an ancestor to measure against.
     */
    private static AspectRatioImageView measure(String fitMode, int widthSpec, int heightSpec, String ratio) {
        Context context = RuntimeEnvironment.getApplication();
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode);
        if (ratio != null) {
            builder.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        if (ratio != null) {
            FrameLayout parent = new FrameLayout(context);
            parent.setId(android.R.id.content);
            parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        int w300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int h400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
        // Width is fixed at 300, so the height is 300 × 400 / 600 = 200, which fits the 400
        // AT_MOST limit.
        View widthDriven = measure("width", w300, h400, null);
        assertEquals(300, widthDriven.getMeasuredWidth());
        assertEquals(200, widthDriven.getMeasuredHeight());

        int w1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Height is fixed at 100, so the width is 100 × 600 / 400 = 150, well under the 1000
        // limit.
        View heightDriven = measure("height", w1000, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), null);
        assertEquals(150, heightDriven.getMeasuredWidth());
        assertEquals(100, heightDriven.getMeasuredHeight());

        // Fitting on width gives 300x200, which already fits both limits, so the result matches
        // the width-only case.
        View both = measure("width|height", w300, h400, null);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // Half of the 400x400 ancestor caps the fit to 200 wide.
        View capped = measure("width|height", w300, h400, "0.5");
        assertEquals(200, capped.getMeasuredWidth());
        // 200 × 400 / 600 = 133.3, and the assertion expects the fraction dropped, giving 133.
        assertEquals(133, capped.getMeasuredHeight());
    }

    @Test
    public void glideStartsWithTheAppsDecodeFormat() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private field is read by reflection using its name, so this test depends on that
        // field name inside Glide.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
