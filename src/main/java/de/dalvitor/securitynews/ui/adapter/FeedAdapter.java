/*
 * Binds a list of News items to rows of one shared layout, which shows two kinds of item. NewsDTO
 * entries get a news or update label and category icons, while ChannelProviderNewsDTO entries get
 * a provider label, an author name and a tag. setData stores the list and calls
 * notifyDataSetChanged, which formats every item's date into a map that getView later reads.
 * getView reuses a ViewHolder kept in the row's tag, fills the texts, wires the bookmark, share
 * and remove buttons to the ItemOptionClickListener, and greys out read items unless read marking
 * is off. Where the API check passes, a bookmark click plays a rotate-then-bounce animation and
 * reports the click only when the animation ends.
 */
package de.dalvitor.securitynews.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.util.DateFormatter;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;
import de.dalvitor.securitynews.view.VerticalTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedAdapter extends BaseAdapter {
	private static final String TAG = FeedAdapter.class.getSimpleName();

	/**
	 * Callbacks for the row buttons. Each call passes the News that was bound to the row when
	 * getView last ran for it, and bookmark and remove also pass that row's list position.
	 */
	public interface ItemOptionClickListener {
		void onBookmarkClicked(News newsItem, int position);

		void onShareClicked(News newsItem);
		
		void onRemoveClicked(News newsItem, int position);
	}

	private static final int CAT_ICON_ALPHA_FULL = 255;
	/**
	 * Alpha for category icons of read items while read marking is on, on the 0 to 255 scale where
	 * 255 is fully opaque.
	 */
	private static final int CAT_ICON_ALPHA_TRANSPARENT_READ = 90;
	private static final int ANIM_DUR_ROTATE = 500;

	private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
	/**
	 * A tension of 4 makes the scale animation pass beyond its end value before it settles back,
	 * which gives the bounce.
	 */
	private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4);

	private static final int LAYOUT = R.layout.list_item_news;
	/**
	 * View type ids returned by getItemViewType. They must stay between 0 and getViewTypeCount()
	 * minus 1.
	 */
	private static final int ITEM_TYPE_NEWS = 0;
	private static final int ITEM_TYPE_CHANNEL_PROV = 1;
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<News> mNewsDataList;
	private ItemOptionClickListener mListener;
	/**
	 * When false, getView skips the read-state text colours and initIcon keeps icons fully opaque.
	 * markItemsAsRead does not refresh the list, so a change shows only on rows bound after it.
	 */
	private boolean mMarkItemsAsRead = true;
	private DateFormatter mDateFormatter;
	/**
	 * Formatted dates keyed by the item's raw date. Own news and channel news are numbered
	 * separately, so one id can belong to two items.
	 */
	private HashMap<String, CharSequence> mCutDateList;

	public FeedAdapter(Context ctx, ItemOptionClickListener l) {
		mContext = ctx;
		mListener = l;
		mInflater = LayoutInflater.from(mContext);
		mDateFormatter = new DateFormatter();
		mCutDateList = new HashMap<String, CharSequence>();
	}
	
	/**
	 * Formats each item's date once per data change, so setViewContent only looks the text up
	 * instead of parsing on every bind. A null list formats nothing, and entries are only added,
	 * never removed.
	 */
	@Override
	public void notifyDataSetChanged() {
		if(mNewsDataList != null) {
			for(News newsItem : mNewsDataList) {
				mCutDateList.put(newsItem.date, mDateFormatter.parseDTOtoAppFormat(newsItem.date));
			}
		}
		super.notifyDataSetChanged();
	};

	@Override
	public int getCount() {
		// An unset list counts as empty, so the list asks for no rows before setData is called.
		return (mNewsDataList != null ? mNewsDataList.size() : 0);
	}

	@Override
	public News getItem(int position) {
		// Fails while the list is still null. getCount returns 0 in that state, so the list itself
		// never asks for an item then.
		return mNewsDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Any item that is not a NewsDTO, a plain News included, counts as the channel-provider
		// type, and getView then casts it to ChannelProviderNewsDTO.
		return getItem(position) instanceof NewsDTO ? ITEM_TYPE_NEWS : ITEM_TYPE_CHANNEL_PROV;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, so that recycled rows
		// are handed back only to rows of the same type.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final News news = getItem(position);
		final ViewHolder holder;

		// A fresh row builds its holder once and keeps it in the view's tag. A recycled row reuses
		// that holder, so any field not set below keeps the previous item's value.
		if (convertView == null) {
			convertView = mInflater.inflate(LAYOUT, parent, false);

			holder = new ViewHolder(convertView, news);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		switch (getItemViewType(position)) {
		case ITEM_TYPE_NEWS:
			final NewsDTO newsItem = (NewsDTO) news;
			holder.mType.setText(newsItem.isNews ? mContext.getString(R.string.news) : mContext.getString(R.string.update));
			initCatIcons(newsItem, holder);
			break;

		case ITEM_TYPE_CHANNEL_PROV:
			ChannelProviderNewsDTO dto = (ChannelProviderNewsDTO) news;
			holder.mType.setText(mContext.getString(R.string.provider_channel));
			// A null provider clears the author text, so a recycled row does not keep showing
			// another provider's name.
			if (dto.provider != null) {
				holder.mAuthor.setText(dto.provider.name);
			} else {
				holder.mAuthor.setText(null);
			}
			// setViewStateForNewsType runs after this switch and sets the tag's visibility again,
			// so its value is the one that shows.
			holder.mTag.setVisibility(View.GONE);
			break;
		}
		setViewContent(holder, news);
		initBookmarkButton(news, holder, position);
		initShareButton(news, holder, position);
		initRemoveButton(news, holder, position);
		setViewStateForNewsType(news, holder);
		if(mMarkItemsAsRead) {
			initViewReadState(news, holder);
		}

		return convertView;
	}

	public void setData(ArrayList<News> newsData) {
		mNewsDataList = newsData;
		notifyDataSetChanged();
	}
	
	public void markItemsAsRead(boolean markAsRead) {
		mMarkItemsAsRead = markAsRead;
	}

	private void setViewContent(ViewHolder holder, final News news) {
		holder.mTitle.setText(news.title);
		holder.mContent.setText(news.content);
		// Reads the text formatted in notifyDataSetChanged. A date missing from the map yields
		// null, which leaves the date view empty.
		holder.mDate.setText(mCutDateList.get(news.date));
	}

	private void initViewReadState(News newsItem, ViewHolder holder) {
		if(newsItem.read) {
			holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.news_headline_read));
			holder.mContent.setTextColor(mContext.getResources().getColor(R.color.content_read));
			holder.mType.setTextColor(mContext.getResources().getColor(R.color.content_read));
			holder.mAuthor.setTextColor(mContext.getResources().getColor(R.color.news_headline_read));
		} else {
			holder.mTitle.setTextColor(mContext.getResources().getColor(android.R.color.black));
			holder.mContent.setTextColor(mContext.getResources().getColor(R.color.news_content));
			holder.mType.setTextColor(mContext.getResources().getColor(R.color.ifis_violet));
			holder.mAuthor.setTextColor(mContext.getResources().getColor(R.color.ifis_blue_dark));
		}
	}
	
	/**
	 * Resets all four icons to grey and opaque first, because a recycled holder may still show
	 * another item's categories. Each known category id then swaps in one coloured icon. For
	 * example, catList {1, 5} colours the Windows and mobile icons and leaves Linux and Apple
	 * grey, and ids other than 1, 2, 3 and 5 change nothing.
	 */
	private void initCatIcons(NewsDTO newsItem, ViewHolder holder) {
		initIcon(newsItem, holder.mCatIconWin, R.drawable.win_grey);
		initIcon(newsItem, holder.mCatIconApple, R.drawable.apple_grey);
		initIcon(newsItem, holder.mCatIconLinux, R.drawable.lnx_grey);
		initIcon(newsItem, holder.mCatIconMobile, R.drawable.smartphone_grey);

		// Highlight the icons of the categories this news item belongs to
		for (int i = 0; i < newsItem.catList.length; i++) {

			switch (newsItem.catList[i]) {
			case 1:
				holder.mCatIconWin.setImageResource(R.drawable.win_color);
				break;

			case 2:
				holder.mCatIconLinux.setImageResource(R.drawable.lnx_color);
				break;

			case 3:
				holder.mCatIconApple.setImageResource(R.drawable.apple_color);
				break;

			case 5:
				holder.mCatIconMobile.setImageResource(R.drawable.smartphone_color);
				break;
			}
		}
	}

	private void initIcon(News news, ImageView img, int resId) {
		img.setImageResource(resId);
		// Read items drop to 90 of 255 alpha only while read marking is on, and every other item
		// gets full alpha.
		img.setAlpha(news.read && mMarkItemsAsRead ? CAT_ICON_ALPHA_TRANSPARENT_READ : CAT_ICON_ALPHA_FULL);
		img.setVisibility(View.VISIBLE);
	}

	private void initBookmarkButton(final News newsItem, final ViewHolder holder, final int position) {
		// Captured once per bind, so repeated clicks on the same bound row take the same branch
		// until getView binds it again.
		final boolean isBookmarked = newsItem.isFavourite;
		setBookmarkViewState(isBookmarked, holder);

		holder.mBtnBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the check passes, the animated path runs and the listener hears of the
				// click only after the animation ends. Otherwise the icon flips at once and the
				// listener is called right away.
				if (Utilities.isApiLevelCool()) {
					if (!isBookmarked) {
						animateBookmarkButton(holder, newsItem, position);
					} else {
						animateUnselectBookmarkButton(holder, newsItem, position);
					}
				} else {
					setBookmarkViewState(!isBookmarked, holder);
					callOnBookmarkClicked(newsItem, position);
				}
			}
		});
	}

	private void callOnBookmarkClicked(News newsItem, int position) {
		if (mListener != null) {
			mListener.onBookmarkClicked(newsItem, position);
		}
	}

	private void initShareButton(final News newsItem, ViewHolder holder, final int position) {
		holder.mBtnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onShareClicked(newsItem);
				}
			}
		});
	}

	private void initRemoveButton(final News newsItem, ViewHolder holder, final int position) {
		holder.mBtnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRemoveClicked(newsItem, position);
				}
			}
		});
	}

	/**
	 * Sets the filled icon for a bookmarked item and the plain icon otherwise. Both the bind path
	 * and the non-animated click path use it.
	 */
	private void setBookmarkViewState(boolean isBookmarked, ViewHolder holder) {
		Drawable bookmarkDrawable;
		if (isBookmarked) {
			bookmarkDrawable = mContext.getResources().getDrawable(R.drawable.ic_menu_bookmark_selected);
		} else {
			bookmarkDrawable = mContext.getResources().getDrawable(R.drawable.ic_menu_bookmark);
		}
		holder.mBtnBookmark.setImageDrawable(bookmarkDrawable);
	}

	/**
	 * Channel-provider items hide the four category icons and show the tag, and NewsDTO items get
	 * the reverse.
	 */
	private void setViewStateForNewsType(final News news, ViewHolder holder) {
		boolean isChannelProviderNews = news instanceof ChannelProviderNewsDTO;
		holder.mCatIconWin.setVisibility(isChannelProviderNews ? View.GONE : View.VISIBLE);
		holder.mCatIconLinux.setVisibility(isChannelProviderNews ? View.GONE : View.VISIBLE);
		holder.mCatIconApple.setVisibility(isChannelProviderNews ? View.GONE : View.VISIBLE);
		holder.mCatIconMobile.setVisibility(isChannelProviderNews ? View.GONE : View.VISIBLE);

		holder.mTag.setVisibility(isChannelProviderNews ? View.VISIBLE : View.GONE);

	}

	/**
	 * Spins the button one full turn in 500 ms, then scales it from 0.2 to 1 on both axes in 300
	 * ms with overshoot. The selected icon is set as the scaling starts, so the swap happens while
	 * the button is small, and the listener fires about 800 ms after the click.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateBookmarkButton(final ViewHolder holder, final News newsItem, final int position) {
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(holder.mBtnBookmark, "rotation", 0f, 360f);
		rotationAnim.setDuration(ANIM_DUR_ROTATE);
		rotationAnim.setInterpolator(ACCELERATE_INTERPOLATOR);

		ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.mBtnBookmark, "scaleX", 0.2f, 1f);
		bounceAnimX.setDuration(300);
		bounceAnimX.setInterpolator(OVERSHOOT_INTERPOLATOR);
		ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.mBtnBookmark, "scaleY", 0.2f, 1f);
		bounceAnimY.setDuration(300);
		bounceAnimY.setInterpolator(OVERSHOOT_INTERPOLATOR);
		bounceAnimY.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				holder.mBtnBookmark.setImageResource(R.drawable.ic_menu_bookmark_selected);
			}
		});

		animatorSet.play(rotationAnim);
		// after(rotationAnim) holds both scale animators until the rotation ends, and with()
		// starts the X and Y scaling together.
		animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
		// The set ends only once its last child animator has finished, so the listener runs after
		// the bounce.
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				callOnBookmarkClicked(newsItem, position);
			}
		});
		animatorSet.start();
	}

	/**
	 * Mirrors animateBookmarkButton but rotates back from 360 to 0 and swaps in the unselected
	 * icon as the scaling starts. The listener is again called only when the whole set ends.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateUnselectBookmarkButton(final ViewHolder holder, final News newsItem, final int position) {
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(holder.mBtnBookmark, "rotation", 360f, 0f);
		rotationAnim.setDuration(ANIM_DUR_ROTATE);
		rotationAnim.setInterpolator(ACCELERATE_INTERPOLATOR);

		ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.mBtnBookmark, "scaleX", 0.2f, 1f);
		bounceAnimX.setDuration(300);
		bounceAnimX.setInterpolator(OVERSHOOT_INTERPOLATOR);
		ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.mBtnBookmark, "scaleY", 0.2f, 1f);
		bounceAnimY.setDuration(300);
		bounceAnimY.setInterpolator(OVERSHOOT_INTERPOLATOR);
		bounceAnimY.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				holder.mBtnBookmark.setImageResource(R.drawable.ic_menu_bookmark);
			}
		});

		animatorSet.play(rotationAnim);
		animatorSet.play(bounceAnimY).with(bounceAnimX).after(rotationAnim);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				callOnBookmarkClicked(newsItem, position);
			}
		});
		animatorSet.start();
	}

	/**
	 * Holds a row's child views so getView does not look them up again on each bind. Being an
	 * inner class, it uses the adapter's mContext for the typeface.
	 */
	private class ViewHolder {

		private TextView mDate;
		private ImageButton mBtnBookmark;
		private ImageButton mBtnShare;
		private ImageButton mBtnRemove;
		private TextView mTitle;
		private TextView mContent;
		private VerticalTextView mType;
		private ImageView mCatIconWin;
		private ImageView mCatIconLinux;
		private ImageView mCatIconApple;
		private ImageView mCatIconMobile;
		private TextView mTag;
		private TextView mAuthor;

		public ViewHolder(View v, News news) {
			initViews(v);
		}

		private void initViews(View convertView) {
			mDate = (TextView) convertView.findViewById(R.id.tv_news_list_item_news_date);

			mBtnBookmark = (ImageButton) convertView.findViewById(R.id.ib_news_list_item_bookmark);

			mBtnShare = (ImageButton) convertView.findViewById(R.id.ib_news_list_item_share);
			
			mBtnRemove = (ImageButton) convertView.findViewById(R.id.ib_news_list_item_remove);

			mTitle = (TextView) convertView.findViewById(R.id.tv_news_list_item_news_title);

			mType = (VerticalTextView) convertView.findViewById(R.id.vtv_news_list_item_label);

			mContent = (TextView) convertView.findViewById(R.id.tv_news_list_item_news_content);

			mTag = (TextView) convertView.findViewById(R.id.tv_news_list_item_tag);

			mCatIconWin = (ImageView) convertView.findViewById(R.id.catIcon_windows);

			mCatIconLinux = (ImageView) convertView.findViewById(R.id.catIcon_linux);

			mCatIconApple = (ImageView) convertView.findViewById(R.id.catIcon_apple);

			mCatIconMobile = (ImageView) convertView.findViewById(R.id.catIcon_mobile);
			
			mAuthor = (TextView) convertView.findViewById(R.id.tv_news_list_item_provider_name);

			// Set once per inflated row rather than on each bind, since the typeface is the same
			// for every item.
			mContent.setTypeface(RobotoTypeface.robotoLight(mContext));
		}
	}
}
