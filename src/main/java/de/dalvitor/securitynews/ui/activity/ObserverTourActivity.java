/*
 * Runs a five-page swipeable tour: a ViewPager filled by a fragment adapter, an underline page
 * indicator, and two buttons whose labels and actions depend on the current page. The page-change
 * listener keeps mCurrentPagerItem and the button labels in step with the pager. The left button
 * leaves the tour on the first page and otherwise pages back. The right button finishes on the
 * last page and otherwise pages forward. A separate close button finishes the tour from any page,
 * and tapping the image on the last page opens the video tutorial URL in another app.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.RobotoTypeface;

import java.util.Locale;

public class ObserverTourActivity extends FragmentActivity {

    private static final String TAG = ObserverTourActivity.class.getSimpleName();

    /**
     * Must match the cases in the adapter's getItem (0 to 4); getCount returns it, and the buttons
     * and getButtonText use NUM_PAGES - 1 to recognise the last page.
     */
    private static final int NUM_PAGES = 5;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private UnderlinePageIndicator mPagerIndicator;

    private Button mButtonLeft;
    private Button mButtonRight;

    private Context mContext;

    /**
     * Starts at 0 to match the pager's first page and changes only in onPageSelected; the button
     * handlers read it to decide between paging and finishing.
     */
    private int mCurrentPagerItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_observer_tour);

        // Set before initViews, which passes mContext to RobotoTypeface for the button fonts.
        mContext = this;

        initViews();
        // Must run after initViews, because the listeners are attached to the buttons and the
        // indicator that initViews looks up.
        initListener();

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The indicator installs itself as the pager's page-change listener here, which is why
        // initListener registers its listener on the indicator: the indicator forwards events,
        // while a listener set directly on the pager would replace the indicator.
        mPagerIndicator.setViewPager(mPager);
        mPagerIndicator.setFades(false);
    }

    private void initViews() {
        mPager = (ViewPager) findViewById(R.id.vp_observer_tour);
        mPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.vpi_observer_tour);

        mButtonLeft = (Button) findViewById(R.id.btn_observer_tour_left);
        mButtonRight = (Button) findViewById(R.id.btn_observer_tour_right);
        // The starting labels equal getButtonText(0), set here because onPageSelected is not
        // called for the page shown first.
        mButtonLeft.setText(getString(R.string.btn_observer_tour_back_to_app).toUpperCase(Locale.GERMAN));
        mButtonRight.setText(getString(R.string.btn_observer_tour_next).toUpperCase(Locale.GERMAN));
        mButtonRight.setTypeface(RobotoTypeface.robotoRegular(mContext));
        mButtonLeft.setTypeface(RobotoTypeface.robotoRegular(mContext));

        Button btnCloseTour = (Button) findViewById(R.id.btn_observer_tour_close);
        btnCloseTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initListener() {
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPagerItem = position;
                Logger.i(TAG, "currentItemPos: " + mCurrentPagerItem);
                // Example: position 2 gives the back and next labels, and position 4 (NUM_PAGES -
                // 1) gives back and finish.
                String[] buttonText = getButtonText(position);
                mButtonLeft.setText(buttonText[0].toUpperCase(Locale.GERMAN));
                mButtonRight.setText(buttonText[1].toUpperCase(Locale.GERMAN));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPagerItem == 0) {
                    finish();
                } else {
                    // setCurrentItem to a different page triggers onPageSelected, which updates
                    // mCurrentPagerItem and the labels, so the handlers do not set them
                    // themselves.
                    mPager.setCurrentItem(mCurrentPagerItem - 1);
                }

            }
        });

        mButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With NUM_PAGES at 5 this is page 4, the same page on which getButtonText shows
                // the finish label.
                if (mCurrentPagerItem == NUM_PAGES - 1) {
                    finish();
                } else {
                    mPager.setCurrentItem(mCurrentPagerItem + 1);
                }
            }
        });
    }

    /**
     * Returns the left and right labels in that order. Only the first page offers the way back to
     * the app; later pages page back.
     * The pager only reports positions 0..NUM_PAGES-1, so the null result is not reached from
     * onPageSelected.
     */
    private String[] getButtonText(int pagerPosition) {
        String[] buttonText = null;
        if (pagerPosition == 0) {
            buttonText = new String[]{getString(R.string.btn_observer_tour_back_to_app), getString(R.string.btn_observer_tour_next)};
        } else if (pagerPosition > 0 && pagerPosition < NUM_PAGES - 1) {
            buttonText = new String[]{getString(R.string.btn_observer_tour_back), getString(R.string.btn_observer_tour_next)};
        } else if (pagerPosition == NUM_PAGES - 1) {
            buttonText = new String[]{getString(R.string.btn_observer_tour_back), getString(R.string.btn_observer_tour_finish)};
        }

        return buttonText;
    }

    /**
     * FragmentStatePagerAdapter destroys pages that leave the visible range and recreates them
     * through getItem or from saved state; this is why the page fragments are public static
     * classes with no-argument constructors.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null only for positions outside 0 to 4, which the pager does not request
            // because getCount returns NUM_PAGES.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ObserverTourIntroFragment();
                    break;

                case 1:
                    fragment = new ObserverTourGroupsFragment();
                    break;

                case 2:
                    fragment = new ObserverTourClientDetailsFragment();
                    break;

                case 3:
                    fragment = new ObserverTourClientDetailsProductFragment();
                    break;
                case 4:
                    fragment = new ObserverTourVideoTutorialFragment();
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public void notifyDataSetChanged() {
            // Also refreshes the indicator, so its underline stays in step with the adapter
            // whenever the adapter's data change is signalled.
            super.notifyDataSetChanged();
            mPagerIndicator.notifyDataSetChanged();
        }
    }

    /**
     * The first four page fragments inflate the same image-page layout and differ only in the
     * title, text and drawable resources they put into it.
     */
    public static class ObserverTourIntroFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_observer_tour_image_page, container, false);
            TextView title = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_title);
            TextView text = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_text);
            ImageView image = (ImageView) v.findViewById(R.id.iv_observer_tour_image_page);

            title.setText(getString(R.string.observer_tour_page_intro_title));
            text.setText(getString(R.string.observer_tour_page_intro_text));
            image.setImageDrawable(getResources().getDrawable(R.drawable.img_observer_tour_intro));
            // Only the body text gets the light typeface; the title keeps the font from the
            // layout.
            text.setTypeface(RobotoTypeface.robotoLight(getActivity()));

            return v;
        }

    }

    public static class ObserverTourGroupsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_observer_tour_image_page, container, false);
            TextView title = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_title);
            TextView text = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_text);
            ImageView image = (ImageView) v.findViewById(R.id.iv_observer_tour_image_page);

            title.setText(getString(R.string.observer_tour_page_groups_title));
            text.setText(getString(R.string.observer_tour_page_groups_text));
            image.setImageDrawable(getResources().getDrawable(R.drawable.img_observer_tour_groups));
            text.setTypeface(RobotoTypeface.robotoLight(getActivity()));

            return v;
        }

    }

    public static class ObserverTourClientDetailsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_observer_tour_image_page, container, false);
            TextView title = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_title);
            TextView text = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_text);
            ImageView image = (ImageView) v.findViewById(R.id.iv_observer_tour_image_page);

            title.setText(getString(R.string.observer_tour_page_client_details_title));
            text.setText(getString(R.string.observer_tour_page_client_details_text));
            image.setImageDrawable(getResources().getDrawable(R.drawable.img_observer_tour_details));
            text.setTypeface(RobotoTypeface.robotoLight(getActivity()));

            return v;
        }

    }

    public static class ObserverTourClientDetailsProductFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_observer_tour_image_page, container, false);
            TextView title = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_title);
            TextView text = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_text);
            ImageView image = (ImageView) v.findViewById(R.id.iv_observer_tour_image_page);

            title.setText(getString(R.string.observer_tour_page_client_details_products_title));
            text.setText(getString(R.string.observer_tour_page_client_details_products_text));
            image.setImageDrawable(getResources().getDrawable(R.drawable.img_observer_tour_details_products));

            text.setTypeface(RobotoTypeface.robotoLight(getActivity()));
            return v;
        }

    }

    public static class ObserverTourVideoTutorialFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_observer_tour_image_page, container, false);
            TextView title = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_title);
            TextView text = (TextView) v.findViewById(R.id.tv_observer_tour_image_page_text);
            ImageView image = (ImageView) v.findViewById(R.id.iv_observer_tour_image_page);

            title.setText(getString(R.string.observer_tour_page_video_tutorial_title));
            text.setText(getString(R.string.observer_tour_page_video_tutorial_text));
            image.setImageDrawable(getResources().getDrawable(R.drawable.img_observer_tour_video_tut));

            // The video page alone makes its image tappable; the other pages show a static image.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW hands the URL to whichever installed app handles it; if none
                    // does, startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_observer_video_tutorial)));
                    startActivity(intent);
                }
            });

            text.setTypeface(RobotoTypeface.robotoLight(getActivity()));
            return v;
        }

    }
}
