/*
 * Shows a four-page swipeable intro of IntroSlideImages pages with a row of four indicator dots
 * and a tinted background. On each page change it moves the selected dot, asks the host
 * IntroActivity to update its text and button for that page, and cross-fades the background from
 * the previous page's colour to the new one. prevPos holds the last selected page and is shared by
 * the dot update and the fade, so it is written only after both have used it. The dot and colour
 * arrays have four entries each, matching the adapter's four pages.
 */
package com.tormevia.whistle.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.IntroActivity;
import com.tormevia.whistle.animation.DepthPageTransformer;

import java.util.ArrayList;

public class IntroImageFragment extends Fragment {

    /**
     * Indexed by page position and filled by findViews, which must run before updateIndicator.
     */
    private ImageView indicators[];
    private ViewPager pager;
    private LinearLayout linLayout;
    private int prevPos = 0;
    /**
     * One colour per page, indexed like the pages; each page change fades between two of its
     * entries.
     */
    private Drawable drawables[];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.intro_fragment, container, false);
        linLayout = (LinearLayout) view.findViewById(R.id.layoutIntro);
        findViews(view);

        drawables = new Drawable[4];
        drawables[0] = new ColorDrawable(Color.parseColor("#4D2DCC70"));
        drawables[1] = new ColorDrawable(Color.parseColor("#4DFFFF00"));
        drawables[2] = new ColorDrawable(Color.parseColor("#4DFFA500"));
        drawables[3] = new ColorDrawable(Color.parseColor("#4D00FFFF"));

        // The true argument makes ViewPager draw pages in reverse order while the transformer
        // runs.
        pager.setPageTransformer(true, new DepthPageTransformer());

        IntroPagerAdapter adapter = new IntroPagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {

                // Update Indicator Dots
                updateIndicator(pos);

                // Update Text
                IntroActivity callback = (IntroActivity) getActivity();
                // The host must be IntroActivity, or this cast throws.
                callback.updateTextView(pos);

                //Update button design
                callback.updateButtonDesign(pos);

                // Update Background
                Drawable drawables[] = new Drawable[2];
                // Example: swiping from page 1 to page 2 fades drawables[1] into drawables[2] over
                // 300 ms; the local array hides the field, so the field is reached through
                // IntroImageFragment.this.
                drawables[0] = IntroImageFragment.this.drawables[prevPos];
                drawables[1] = IntroImageFragment.this.drawables[pos];
                TransitionDrawable tDrawable = new TransitionDrawable(drawables);
                tDrawable.setCrossFadeEnabled(true);
                linLayout.setBackground(tDrawable);
                tDrawable.startTransition(300);
                // Updated last; doing it earlier would leave the old dot selected and make the
                // fade run from the new colour to itself.
                prevPos = pos;
            }

            @Override
            public void onPageScrollStateChanged(int pos) {
            }
        });

        // prevPos starts at 0, so this clears and then selects dot 0; no background fade runs
        // until the first page change.
        updateIndicator(0);
        return view;
    }

    public void findViews(View view) {

        pager = (ViewPager) view.findViewById(R.id.pager);

        indicators = new ImageView[4];
        indicators[0] = (ImageView) view.findViewById(R.id.indicator1);
        indicators[1] = (ImageView) view.findViewById(R.id.indicator2);
        indicators[2] = (ImageView) view.findViewById(R.id.indicator3);
        indicators[3] = (ImageView) view.findViewById(R.id.indicator4);
    }

    public void updateIndicator(int pos) {

        // When pos equals prevPos, clearing before selecting still leaves that dot selected.
        indicators[prevPos].setImageResource(R.drawable.pager_indicator_unselected);
        indicators[pos].setImageResource(R.drawable.pager_indicator_selected);
    }

    /**
     * Holds four pre-built pages, each told its image index 0 to 3 through the "ImgNum" argument
     * that IntroSlideImages reads; getCount follows the list size.
     */
    class IntroPagerAdapter extends FragmentPagerAdapter {

        ArrayList<Fragment> fragments;

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments = new ArrayList<Fragment>();

            IntroSlideImages img1 = new IntroSlideImages();
            Bundle bundle1 = new Bundle();
            bundle1.putInt("ImgNum", 0);
            img1.setArguments(bundle1);
            fragments.add(img1);

            IntroSlideImages img2 = new IntroSlideImages();
            Bundle bundle2 = new Bundle();
            bundle2.putInt("ImgNum", 1);
            img2.setArguments(bundle2);
            fragments.add(img2);

            IntroSlideImages img3 = new IntroSlideImages();
            Bundle bundle3 = new Bundle();
            bundle3.putInt("ImgNum", 2);
            img3.setArguments(bundle3);
            fragments.add(img3);

            IntroSlideImages img4 = new IntroSlideImages();
            Bundle bundle4 = new Bundle();
            bundle4.putInt("ImgNum", 3);
            img4.setArguments(bundle4);
            fragments.add(img4);
        }

        @Override
        public Fragment getItem(int pos) {

            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
