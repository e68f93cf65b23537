/*
 * Shows local contact people in a swipeable pager, one page per entry, with a welcome view for
 * entering a postal code when the list is empty. On each start, onStart attaches a fresh adapter
 * and runs GetBotschafter, which reads the stored list from BotschafterDAO off the main thread.
 * The result goes into mBotschafter, and the adapter's notifyDataSetChanged rebuilds every page
 * and switches between the welcome view and the pager. Entering a postal code, from the welcome
 * button or the location dialog, shows the progress bar and starts a service. The service's
 * outcome arrives as a broadcast at the receiver registered in onCreate, which reloads from the
 * DAO or restores the views. Photos missing from internal storage are downloaded asynchronously,
 * and onImageDownloadFinished rebuilds the pages so they appear.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.BotschafterDAO;
import de.dalvitor.securitynews.dto.BotschafterDTO;
import de.dalvitor.securitynews.net.broadcastreceiver.BotschafterBroadcastReceiver;
import de.dalvitor.securitynews.net.resources.BotschafterResource;
import de.dalvitor.securitynews.net.util.AsyncImageLoader;
import de.dalvitor.securitynews.net.util.ImageLoader;
import de.dalvitor.securitynews.ui.dialog.BotschafterSetLocationDialog;
import de.dalvitor.securitynews.ui.dialog.InfoDialog;
import de.dalvitor.securitynews.ui.dialog.PhoneSelectionDialog;
import de.dalvitor.securitynews.ui.util.BotschafterInputVerifier;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;
import de.dalvitor.securitynews.view.AnimatedCommitButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Ermöglicht dem Nutzer mit den Botschaftern vor Ort in Kontakt zu treten
 */
public class BotschafterFragment extends Fragment implements BotschafterSetLocationDialog.BotschafterSetLocationDialogListener, AsyncImageLoader.ImageLoaderListener, PhoneSelectionDialog.PhoneSelectionListener {

	private static final String LOG_TAG = BotschafterFragment.class.getSimpleName();

	/**
	 * Shared by the adapter, the load task and the receiver. It is null until the first load
	 * finishes, and the adapter then counts zero pages.
	 */
	private ArrayList<BotschafterDTO> mBotschafter;

	private Context mContext;
	private ViewPager mViewPager;
	private PageIndicator mPageIndicator;
	private ViewPagerAdapter mPagerAdapter;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives for the fragment's whole
	 * lifetime rather than only while the view exists.
	 */
	private BotschafterBroadcastReceiver mBroadcastReceiver;

	// Views
	private ViewGroup mWelcomeView;
	private ProgressBar mProgressBar;
	private EditText mInputSetLocation;
	private AnimatedCommitButton mBtnSetLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is captured once. The receiver, the adapter and the listeners all use this
		// context for strings, toasts, inflation and starting services.
		this.mContext = this.getActivity();
		this.setHasOptionsMenu(true);
		// Registration goes through getActivity(), the same object stored in mContext, so the
		// unregister call in onDestroy targets the same context.
		this.initBroadcastReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_botschafter, container, false);

		this.mViewPager = (ViewPager) view.findViewById(R.id.vp_botschafter);
		this.mPageIndicator = (LinePageIndicator) view.findViewById(R.id.indicator);

		this.mWelcomeView = (LinearLayout) view.findViewById(R.id.inc_botschafter_welcome);
		this.mProgressBar = (ProgressBar) view.findViewById(R.id.pgb_botschafter);

		this.mBtnSetLocation = (AnimatedCommitButton) view.findViewById(R.id.btn_botschafter_welcome);
		this.mInputSetLocation = (EditText) view.findViewById(R.id.et_botschafter_welcome_input);

		// Must run after mBtnSetLocation and mInputSetLocation are assigned above, because the
		// click listener reads both.
		this.initSetLocationBtn();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new adapter is created on every start, and the task below reloads the list, so the
		// pages reflect what the DAO holds each time the fragment becomes visible.
		this.mPagerAdapter = new ViewPagerAdapter();
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mPageIndicator.setViewPager(this.mViewPager);

		// The loaded list is applied on the main thread in onPostExecute.
		new GetBotschafter().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mContext.unregisterReceiver(this.mBroadcastReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Drops items already in the menu before inflating this fragment's menu, so only its own
		// entries show.
		menu.clear();
		inflater.inflate(R.menu.optn_menu_botschafter, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true. Any other item is delegated to the superclass result.
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.optn_menu_botschafter_set_location:
				this.showSetLocationDialog();
				break;
			case R.id.optn_menu_botschafter_help:
				BotschafterInfoDialog d = new BotschafterInfoDialog();
				d.show(this.getActivity().getSupportFragmentManager(), BotschafterInfoDialog.TAG);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private String getUrl(String url) {
		return (!(url.startsWith("http") || url.startsWith("https")) ? "http://" : "") + url;
	}

	private void showSetLocationDialog() {
		// Pre-fills the dialog with the postal code the DAO currently has stored. The entered code
		// comes back through onFinishBotschafterZipCodeDialog.
		BotschafterSetLocationDialog locationDialog = BotschafterSetLocationDialog
				.create(BotschafterDAO.getZipCode(this.mContext));

		locationDialog.show(this.getActivity().getSupportFragmentManager(),
				BotschafterSetLocationDialog.TAG);
	}

	private void initView() {
		// A non-empty list shows the pager and hides the welcome view, but only when the pager is
		// not already visible. A null or empty list shows the welcome view instead. The progress
		// bar is left alone here and is hidden by onPostExecute or the receiver.
		if (this.mBotschafter != null && this.mBotschafter.size() > 0) {
			if (this.mViewPager.getVisibility() != View.VISIBLE) {
				this.setWelcomeViewState(false);
				this.setContentViewState(true);
			}
		} else {
			this.setWelcomeViewState(true);
			this.setContentViewState(false);
		}
	}

	private void setWelcomeViewState(boolean showView) {
		this.mWelcomeView.setVisibility(showView ? View.VISIBLE : View.GONE);
	}

	private void setContentViewState(boolean showView) {
		this.mViewPager.setVisibility(showView ? View.VISIBLE : View.GONE);
	}

	private void setProgressBarViewState(boolean showView) {
		this.mProgressBar.setVisibility(showView ? View.VISIBLE : View.GONE);
	}

	private boolean isProgressBarVisible() {
		return this.mProgressBar.getVisibility() == View.VISIBLE;
	}

	private void showLoading() {
		// Hides both content views so only the progress bar shows while a service request is
		// pending.
		this.setWelcomeViewState(false);
		this.setContentViewState(false);
		this.setProgressBarViewState(true);
	}

	private void initBroadcastReceiver() {
		this.mBroadcastReceiver = new BotschafterBroadcastReceiver() {

			@Override
			public void handleReceivedBotschafter(String zipcode, int count) {
				Logger.i(LOG_TAG, "Neue Botschafter sind da.");

				if (zipcode != null) {
					String msg;

					if (count > 0) {
						msg = getString(R.string.botschafter_toast_location_set) + " " + zipcode;
						new GetBotschafter().execute();
					} else {
						setWelcomeViewState(true);
						setProgressBarViewState(false);

						msg = getString(R.string.botschafter_toast_no_botschafter_found);
					}

					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void handleError(int errorCode) {
				String errorMsg;

				// Unknown-host and unreachable-server errors share one message. Every other code
				// gets the default message.
				switch (errorCode) {
					case ERROR_CODE_UNKNOWN_HOST:
					case ERROR_CODE_SERVER_UNREACHABLE: {
						errorMsg = getString(R.string.toast_error_msg_server_unreachable);
						break;
					}
					default: {
						errorMsg = getString(R.string.toast_error_msg_default);
						break;
					}
				}

				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();

				// Restores whatever showLoading hid: the pager when entries are already loaded,
				// otherwise the welcome view. The progress bar is hidden in every case.
				if (mBotschafter != null && !mBotschafter.isEmpty())
					setContentViewState(true);
				else {
					setWelcomeViewState(true);
					setContentViewState(false);
				}

				setProgressBarViewState(false);
			}

		};

		this.getActivity().registerReceiver(this.mBroadcastReceiver,
				BotschafterBroadcastReceiver.INTENT_FILTER_BOTSCHAFTER);
	}

	private void initPhoneCall(String number) {
		// Builds a tel: URI from the trimmed number. ACTION_DIAL opens the dialer with the number
		// filled in and does not place the call.
		String uri = "tel:" + number.trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));

		startActivity(intent);
	}

	/*
	 ************************************************
	 * Others
	 ************************************************
	 */

	public static class BotschafterInfoDialog extends InfoDialog {

		/**
		 * The help dialog opened from the options menu. It supplies its own content layout and
		 * uses the section title as its subtitle.
		 */
		@Override
		public int getContentView() {
			return R.layout.layout_dialog_info_botschafter;
		}

		@Override
		public String getSubTitle() {
			return this.getString(R.string.title_botschafter);
		}
	}

	/*
	 ************************************************
	 * Listener
	 ************************************************
	 */

	@Override
	public void onImageDownloadFinished() {
		// Notifying the adapter rebuilds every page (see getItemPosition). The rebuilt page then
		// finds the downloaded file in internal storage and shows it.
		if (this.mPagerAdapter != null)
			this.mPagerAdapter.notifyDataSetChanged();
	}

	private void initSetLocationBtn() {
		this.mBtnSetLocation.setText(this.getString(R.string.botschafter_welcome_btn_set_location));
		// A code that fails BotschafterInputVerifier makes the button shake and sends no request.
		// A valid code starts the service request.
		this.mBtnSetLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean verified = new BotschafterInputVerifier(mContext).verifiyZipCode(mInputSetLocation);
				if (verified)
					startBotschafterRequest(mInputSetLocation.getText().toString());
				else
					mBtnSetLocation.doErrorShake();
			}
		});
	}

	@Override
	public void onFinishPhoneSelectionDialog(String number) {
		// Receives the number picked in the phone selection dialog that PhoneButtonListener opens
		// when both numbers exist.
		this.initPhoneCall(number);
	}

	@Override
	public void onFinishBotschafterZipCodeDialog(String inputText) {
		// The dialog's text is passed on as entered. This path does not run
		// BotschafterInputVerifier itself.
		this.startBotschafterRequest(inputText);
	}

	private void startBotschafterRequest(String inputText) {
		// The progress bar stays up until the service answers with a broadcast. The answer is not
		// returned here.
		this.showLoading();
		Intent getBotschafterIntent = BotschafterResource.buildGetBotschafterForPlzIntent(mContext, inputText);
		this.mContext.startService(getBotschafterIntent);
	}

	/*
	 ************************************************
	 * AsyncTask
	 ************************************************
	 */

	/**
	 * Lädt die Botschafter-Objekte über das {@link BotschafterDAO}
	 */
	private class GetBotschafter extends AsyncTask<Void, Void, ArrayList<BotschafterDTO>> {

		@Override
		protected ArrayList<BotschafterDTO> doInBackground(Void... params) {
			// Runs on a worker thread, so the DAO read does not block the UI.
			return BotschafterDAO.getInstance(mContext).getBotschafter();
		}

		@Override
		protected void onPostExecute(ArrayList<BotschafterDTO> result) {
			// The list must be assigned before notifying, because getCount, instantiateItem and
			// initView all read the field.
			mBotschafter = result;
			mPagerAdapter.notifyDataSetChanged();

			// Zum ersten Botschafter springen
			if (mBotschafter != null && ! mBotschafter.isEmpty())
				mViewPager.setCurrentItem(0);

			// Hides the progress bar left over from showLoading when this load was triggered by a
			// successful postal code request.
			if (isProgressBarVisible())
				setProgressBarViewState(false);
		}

	}

	/*
	 ************************************************
	 * PagerAdapter
	 ************************************************
	 */

	private class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Top padding of each divider, in pixels.
		 */
		private int mDividerPadding;

		public ViewPagerAdapter() {
			float scale = getResources().getDisplayMetrics().density;
			// Converts 20 density-independent pixels to pixels, rounded to nearest. A density of
			// 1.5 gives 20 * 1.5 + 0.5 = 30.5, which becomes 30 px; a density of 2 gives 40 px.
			this.mDividerPadding = (int) (20 * scale + 0.5f);
		}

		@Override
		public int getCount() {
			// Zero while no list has been loaded yet.
			return mBotschafter != null ? mBotschafter.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the page view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public View instantiateItem(View container, int position) {
			// Every page is built from scratch; no views are reused. Sections are appended in this
			// order: personal info, address, mail, phone, mobile, fax. The website appears only as
			// a button. Every string field read with isEmpty (img, mail, telNr, mobilNr, fax,
			// website) must be non-null, or building the page throws.
			ViewHolder holder = new ViewHolder();
			BotschafterDTO botschafterItem = mBotschafter.get(position);
			View view = View.inflate(mContext, R.layout.botschafter_item, null);
			LinearLayout contentView = (LinearLayout) view.findViewById(R.id.ll_botschafter_item_container_content);

			holder.attach(view);

			this.setImage(holder, botschafterItem);

			this.setName(botschafterItem, holder);
			this.setPersonalInfo(contentView, botschafterItem);
			this.setAddressInfo(contentView, botschafterItem);

			this.setMail(holder, botschafterItem, contentView);

			// Telefon, Mobil und Fax
			this.setContentItem(contentView, botschafterItem.telNr, getString(R.string.botschafter_item_label_phone), new PhoneClickListener(botschafterItem.telNr));
			this.setContentItem(contentView, botschafterItem.mobilNr, getString(R.string.botschafter_item_label_mobile), new PhoneClickListener(botschafterItem.mobilNr));
			this.setContentItem(contentView, botschafterItem.fax, getString(R.string.botschafter_item_label_fax), null);

			this.setWebsite(botschafterItem, holder);

			// Letzten Divider entfernen
			if (contentView.getChildCount() > 0)
				contentView.removeViewAt(contentView.getChildCount() - 1);

			// Button für Telefonanruf
			if (!(botschafterItem.telNr.isEmpty() && botschafterItem.mobilNr.isEmpty())) {
				// The call button gets a listener only when at least one number exists; otherwise
				// tapping it does nothing.
				holder.mBtnTel.setOnClickListener(new PhoneButtonListener(botschafterItem));
			}

			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void notifyDataSetChanged() {
			// Switches between the welcome view and the pager first, then updates the indicator.
			// The superclass call then makes the ViewPager requery item positions.
			initView();
			mPageIndicator.notifyDataSetChanged();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes the ViewPager destroy and re-instantiate all
			// pages on each notify. This is how new data and freshly downloaded photos show up.
			return POSITION_NONE;
		}

		private void setName(BotschafterDTO botschafterItem, ViewHolder holder) {
			String berufsbezeichnung = botschafterItem.berufsBezeichnung;

			holder.mBotschafterName.setText(botschafterItem.name);

			// The job title row is removed from the layout when the title is null or empty.
			if (berufsbezeichnung != null && !berufsbezeichnung.isEmpty()) {
				holder.mBerufsbezeichnung.setVisibility(View.VISIBLE);
				holder.mBerufsbezeichnung.setText(berufsbezeichnung);
			} else
				holder.mBerufsbezeichnung.setVisibility(View.GONE);
		}

		private void setPersonalInfo(ViewGroup contentView, BotschafterDTO botschafterItem) {
			// Only non-null, non-empty entries are kept. A header, the kept lines and a divider
			// are added only when at least one remains. For example, "A", null and "" give one
			// header, one line and one divider.
			String[] persInfo = { botschafterItem.persZusatzInfo, botschafterItem.persZusatzInfo2,
					botschafterItem.persZusatzInfo3 };
			ArrayList<String> infoToShow = new ArrayList<String>();

			for (String info : persInfo)
				if (info != null && !info.isEmpty())
					infoToShow.add(info);

			if (!infoToShow.isEmpty()) {
				contentView.addView(this.createHeaderItem(getString(R.string.botschafter_item_label_personal_info)));

				for (String s : infoToShow)
					contentView.addView(this.createContentItem(s));

				contentView.addView(this.createDividerItem());
			}
		}

		private void setAddressInfo(LinearLayout contentView, BotschafterDTO botschafterItem) {
			// The same filtering as the personal info, applied to the four address lines under the
			// contact header.
			String[] addressInfo = { botschafterItem.adresse1, botschafterItem.adresse2,
					botschafterItem.adresse3, botschafterItem.adresse4 };
			ArrayList<String> infoToShow = new ArrayList<String>();

			for (String info : addressInfo)
				if (info != null && !info.isEmpty())
					infoToShow.add(info);

			if (!infoToShow.isEmpty()) {
				contentView.addView(this.createHeaderItem(getString(R.string.botschafter_item_label_contact)));

				for (String s : infoToShow)
					contentView.addView(this.createContentItem(s));

				contentView.addView(this.createDividerItem());
			}
		}

		/**
		 * Erstellt die E-Mail-UI for Holder inklusive Click-Listerner
		 */
		private void setMail(ViewHolder holder, BotschafterDTO botschafterItem, LinearLayout contentView) {
			// One listener serves both the mail block and the mail button. The button gets it even
			// when the address is empty, while the block is then skipped.
			MailClickListener mailClickListener = new MailClickListener(botschafterItem.mail);

			this.setContentItem(contentView, botschafterItem.mail, getString(R.string.botschafter_item_label_mail), mailClickListener);
			holder.mBtnMail.setOnClickListener(mailClickListener);
		}

		/**
		 * Erstellt je einen Block aus Header und Content und hängt diesen an die gegebene View
		 * @param parentView
		 * 		Parent View, an welche die Items angehangen werden sollen
		 * @param content
		 * 		Inhalt des Content-Item
		 * @param title
		 * 		Inhalt des Header-Items
		 * @param l
		 * 		Click-Listener für den Block; kann null sein
		 */
		private void setContentItem(LinearLayout parentView, String content, String title, View.OnClickListener l) {
			// An empty value adds nothing, not even a divider, so the section disappears
			// completely.
			if (!content.isEmpty()) {
				View headerView      = this.createHeaderItem(title);
				View contentView     = this.createContentItem(content);
				ViewGroup container  = this.createItemContainer();

				// The whole header-plus-content block reacts to taps. The fax block is built with
				// a null listener, so tapping it starts no action.
				container.setOnClickListener(l);

				container.addView(headerView);
				container.addView(contentView);

				parentView.addView(container);
				parentView.addView(this.createDividerItem());
			}
		}

		private void setImage(ViewHolder holder, BotschafterDTO botschafterItem) {
			// A stored photo is shown straight away. When the file is missing, the frame is made
			// INVISIBLE, which keeps its space, and a download is started. An empty image name is
			// only logged, and the image views keep their layout defaults.
			if (!botschafterItem.img.isEmpty()) {
				Bitmap botschafterFoto = ImageLoader.getImageFromInternalStorage(mContext, botschafterItem.img);

				if (botschafterFoto != null) {
					holder.mBotschafterImg.setVisibility(View.VISIBLE);
					holder.mImageFrame.setVisibility(View.VISIBLE);
					holder.mBotschafterImg.setImageBitmap(botschafterFoto);
				} else {
					holder.mImageFrame.setVisibility(View.INVISIBLE);
					this.loadBotschafterImage(botschafterItem.img);
				}
			} else
				Logger.i(LOG_TAG, "Kein Bild für \"" + botschafterItem.name + "\" im Backend vorhanden.");
		}

		private void setWebsite(BotschafterDTO botschafterItem, ViewHolder holder) {
			// Without a website, the web button gets no listener.
			if (!botschafterItem.website.isEmpty()) {
				holder.mBtnWeb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl(botschafterItem.website)));
						startActivity(intent);
					}
				});
			}
		}

		/**
		 * Erstellt den Content für ein Object
		 * @param content
		 * @return View
		 */
		private View createContentItem(String content) {
			TextView view = (TextView) View.inflate(mContext, R.layout.botschafter_item_content, null);

			view.setText(content);
			view.setTypeface(RobotoTypeface.robotoLight(mContext));

			return view;
		}

		/**
		 * Erstellt den Header für ein Object
		 * @param headerTitle
		 * 		Titel des Headers
		 * @return View
		 */
		private View createHeaderItem(String headerTitle) {
			TextView view = (TextView) View.inflate(mContext, R.layout.botschafter_item_header, null);

			// Upper-casing with a fixed German locale applies the same casing rules whatever the
			// device's locale is.
			view.setText(headerTitle.toUpperCase(Locale.GERMAN));

			return view;
		}

		/**
		 * Erstellt ein Divider zwischen den einzelnen Complex (Header + Content) Items
		 * @return View
		 */
		private View createDividerItem() {
			View v = View.inflate(mContext, R.layout.divider_horizontal_grey_dark, null);
			// Only top padding is set, which spaces the divider below the preceding block.
			v.setPadding(0, mDividerPadding, 0, 0);
			return v;
		}

		private ViewGroup createItemContainer() {
			LinearLayout container = new LinearLayout(mContext);

			container.setOrientation(LinearLayout.VERTICAL);
			// The block takes the full width, and its height wraps its header and content.
			container.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));

			return container;
		}

		/*
		 ************************************************
		 * ViewPagerAdapter helper
		 ************************************************
		 */

		private class PhoneClickListener implements View.OnClickListener {

			/**
			 * The number is captured when the page is built, so a later reload does not change it
			 * for this listener.
			 */
			String mPhoneNumber;

			public PhoneClickListener(String phoneNumber) {
				this.mPhoneNumber = phoneNumber;
			}

			@Override
			public void onClick(View v) {
				initPhoneCall(this.mPhoneNumber);
			}

		}

		private class MailClickListener implements View.OnClickListener {

			private String mMailAdr;

			public MailClickListener(String mailAdr) {
				this.mMailAdr = mailAdr;
			}

			@Override
			public void onClick(View v) {
				// Sends an ACTION_SEND intent with plain text type and the address in EXTRA_EMAIL.
				// It goes through a chooser, so the user picks the app.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { this.mMailAdr });
				startActivity(Intent.createChooser(intent, "E-Mail senden..."));
			}
		}

		private class PhoneButtonListener implements View.OnClickListener {

			private BotschafterDTO mBotschafterItem;

			public PhoneButtonListener(BotschafterDTO botschafterItem) {
				this.mBotschafterItem = botschafterItem;
			}

			@Override
			public void onClick(View v) {
				// Only a landline number dials that number, and only a mobile number dials that
				// one. With both, a selection dialog opens, and the fragment's
				// onFinishPhoneSelectionDialog dials the choice. With neither, a toast is shown,
				// but the listener is only attached when at least one number is non-empty.
				if (mBotschafterItem.mobilNr.isEmpty() && !mBotschafterItem.telNr.isEmpty()) {
					initPhoneCall(mBotschafterItem.telNr);
				} else if (mBotschafterItem.telNr.isEmpty() && !mBotschafterItem.mobilNr.isEmpty()) {
					initPhoneCall(mBotschafterItem.mobilNr);
				} else if (!mBotschafterItem.mobilNr.isEmpty() && !mBotschafterItem.telNr.isEmpty()) {
					PhoneSelectionDialog dialog = PhoneSelectionDialog.getInstance(mBotschafterItem.telNr,
							mBotschafterItem.mobilNr);
					dialog.show(BotschafterFragment.this.getFragmentManager(), "dialog_phone_selection");
				} else {
					Toast.makeText(mContext, "Keine Telefonnummer vorhanden.", Toast.LENGTH_SHORT).show();
				}
			}

		}

		/*
		 ************************************************
		 * ViewHolder
		 ************************************************
		 */

		/**
		 * Wrapperklasse für die Views im PagerAdapter
		 */
		private class ViewHolder {

			/**
			 * A new holder is made for each page, and attach must run before any field is used.
			 */
			ImageView mBotschafterImg;

			FrameLayout mImageFrame;

			LinearLayout mBtnMail;
			LinearLayout mBtnTel;
			LinearLayout mBtnWeb;

			TextView mBotschafterName;
			TextView mBerufsbezeichnung;

			/**
			 * Initialisiert die View
			 * @param view
			 */
			private void attach(View view) {
				this.mBotschafterImg = (ImageView) view.findViewById(R.id.iv_botschafter_item_botschafter_img);

				this.mBotschafterName = (TextView) view.findViewById(R.id.tv_botschafter_item_name);
				this.mBerufsbezeichnung = (TextView) view.findViewById(R.id.tv_botschafter_item_berufsbezeichnung);

				this.mImageFrame = (FrameLayout) view.findViewById(R.id.fl_botschafter_item_container_img);

				this.mBtnMail = (LinearLayout) view.findViewById(R.id.ll_botschafter_item_email);
				this.mBtnTel = (LinearLayout) view.findViewById(R.id.ll_botschafter_item_phone);
				this.mBtnWeb = (LinearLayout) view.findViewById(R.id.ll_botschafter_item_homepage);
			}
		}

		/*
		 ************************************************
		 * ImageLoading
		 ************************************************
		 */

		/**
		 * Lädt das Bild des Botschafters in den <code>AsyncImageLoader</code> um dieses asynchron herunterzuladen
		 * @param imgName
		 */
		private void loadBotschafterImage(String imgName) {
			// The fragment is the listener, so a finished download arrives at
			// onImageDownloadFinished, which rebuilds the pages.
			AsyncImageLoader imgLoader = new AsyncImageLoader(
					mContext,
					this.getImageUrl(imgName),
					imgName,
					BotschafterFragment.this);

			imgLoader.startDownload();
		}

		private String getImageUrl(String imgName) {
			String urlPrefix = "https://media.example/uploads/tx_ishandwerk/";
			String imgFolder;

			// Picks the image folder from the screen density: extra-high gives "xhdpi",
			// extra-extra-high gives "xxhdpi", and every other density gives "hdpi". For example,
			// "a.jpg" on an extra-high screen becomes the prefix followed by "xhdpi/a.jpg".
			switch (Utilities.getScreenDensity(mContext)) {
				case DisplayMetrics.DENSITY_XHIGH:
					imgFolder = "xhdpi";
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					imgFolder = "xxhdpi";
					break;
				default:
					imgFolder = "hdpi";
					break;
			}

			return urlPrefix + imgFolder + "/" + imgName;
		}
	}
}
