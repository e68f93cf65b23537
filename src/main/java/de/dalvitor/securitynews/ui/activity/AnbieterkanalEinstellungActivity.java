/*
 * Shows a settings screen where the user picks providers and their tags, storing each tag's
 * checked state through ChanProvPrefManager. onCreate binds the views, builds the DAOs and
 * preference manager, registers a preference listener that onDestroy unregisters, and starts
 * InitChannelProviderTagData. That task reads every provider with its enabled tags off the UI
 * thread and, on completion, stores the wrapped list in channelProviderTagList. ContentListAdapter
 * reads that list, with providers as groups and tags as children. Each adapter refresh shows
 * either the list or an info text, depending on whether the list has entries.
 */
package de.dalvitor.securitynews.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.TagDAO;
import de.dalvitor.securitynews.dto.ChannelProviderDTO;
import de.dalvitor.securitynews.dto.TagDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.model.ChannelProviderTagsWrapper;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;

public class AnbieterkanalEinstellungActivity extends ToolbarActivity {	
	private static final String LOG_TAG = AnbieterkanalEinstellungActivity.class.getSimpleName();
	
	/**
	 * Assigned only on the UI thread in onPostExecute and null until then, which getGroupCount and
	 * getGroupId check for.
	 */
	private ArrayList<ChannelProviderTagsWrapper> channelProviderTagList;

	/**
	 * Created on the first completed load so setAdapter runs once; later loads only notify it.
	 */
	private ContentListAdapter adapter;

	private ChannelProviderDAO channelProviderDao;
	
	private TagDAO tagDao;
	
	private ChanProvPrefManager prefManager;
	
	private ExpandableListView listView;

	private TextView infoText;
	
	private TextView header;
	
	private View dividerHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.listView = (ExpandableListView) findViewById(R.id.elv_anbieterkanaleinstellung);
		
		this.infoText = (TextView) findViewById(R.id.tv_anbieterkanaleinstellung_info);
		infoText.setText("Es sind keine Einstellungen zu den aktuellen Anbieterkan\u00e4len vorhanden.");
		infoText.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
		this.header = (TextView) findViewById(R.id.tv_anbieterkanaleinstellung_header);
		header.setText("Selektieren Sie hier die anzuzeigenden Anbieter und deren Kategorien.");
		
		this.dividerHeader = findViewById(R.id.v_anbieterkanaleinstellung_divider);
		
		this.channelProviderDao = new ChannelProviderDAO(mContext);
		this.tagDao = new TagDAO(mContext);
		this.prefManager = new ChanProvPrefManager(mContext);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		this.setToolbarTitle(getString(R.string.preferences_title) + ": " + getString(R.string.title_channelprovider));
		
		// Paired with the unregister call in onDestroy on the same context; removing one without
		// the other leaves the registration unbalanced.
		ChanProvPrefManager.registerChannelProviderPreferenceListener(mContext);

		// Until this task finishes the list view has no adapter, so nothing is listed yet.
		new InitChannelProviderTagData().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ChanProvPrefManager.unregisterChannelProviderPreferenceListener(mContext);
	}
	
	@Override
	public int getToolbarResourceId() {
		return R.id.tb_anbieterkanaleinstellungen;
	}
	
	@Override
	public int getActivityLayoutResourceId() {
		return R.layout.layout_anbieterkanaleinstellung;
	}

	@Override
	public boolean showFooter() {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	private class InitChannelProviderTagData extends AsyncTask<Void, Void, ArrayList<ChannelProviderTagsWrapper>> {
		@Override
		protected ArrayList<ChannelProviderTagsWrapper> doInBackground(Void... params) {
			ArrayList<ChannelProviderTagsWrapper> result = null;
			// A null provider list leaves result null, which onPostExecute answers with a network
			// request; an empty but non-null list gives an empty result and no request.
			ArrayList<ChannelProviderDTO> allChannelProvider = channelProviderDao.getAllChannelProvider();

			if(allChannelProvider != null) {
				result = new ArrayList<ChannelProviderTagsWrapper>();
				
				for(ChannelProviderDTO channelProvider : allChannelProvider) {
					ArrayList<TagDTO> tagsForProvider = tagDao.getEnabledTagsForProviderId(channelProvider.id);
					
					// A provider whose tag lookup returns null gets no group at all, while an
					// empty tag list still adds the provider with zero children.
					if(tagsForProvider != null) {
						ChannelProviderTagsWrapper tagsWrapper = new ChannelProviderTagsWrapper();
						
						tagsWrapper.setChannelProvider(channelProvider);
						tagsWrapper.setTagsForProvider(tagsForProvider);
						
						result.add(tagsWrapper);
					}
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ChannelProviderTagsWrapper> result) {
			// Example: three providers where one has null tags give a list of two wrappers, so two
			// groups.
			if (result != null) {
				channelProviderTagList = result;

				for (ChannelProviderTagsWrapper wrapper : channelProviderTagList) {
					Utilities.logInfo(LOG_TAG, wrapper.toString() + "\n");
				}
			} else {
				// TODO: Could also be an empty result
				ChannelProviderResource.requestChannelProviderNews(mContext, 0, LOG_TAG);
			}

			// The adapter is attached here rather than in onCreate, so it only ever sees a list
			// that has finished loading.
			if (adapter == null) {
				adapter = new ContentListAdapter();
				listView.setAdapter(adapter);
			}
			
			// Runs the override in the adapter, which also switches visibility; after a null
			// result the list keeps its previous value (null on first load), so the info text is
			// shown.
			adapter.notifyDataSetChanged();
		}
	}

	private class ContentListAdapter extends BaseExpandableListAdapter {
		@Override
		public TagDTO getChild(int groupPos, int childPos) {
			ChannelProviderTagsWrapper wrapper = channelProviderTagList.get(groupPos);

			ArrayList<TagDTO> providerTags = wrapper.getTagsForProvider();

			return providerTags.get(childPos);
		}

		@Override
		public ChannelProviderDTO getGroup(int groupPos) {
			return channelProviderTagList.get(groupPos).getChannelProvider();
		}

		@Override
		public long getChildId(int groupPos, int childPos) {
			ChannelProviderTagsWrapper wrapper = channelProviderTagList.get(groupPos);

			ArrayList<TagDTO> tags = wrapper.getTagsForProvider();

			return tags != null ? tags.get(childPos).id : -1;
		}

		@Override
		public long getGroupId(int groupPos) {
			return channelProviderTagList != null ? channelProviderTagList.get(groupPos).getChannelProvider().id : -1;
		}

		@Override
		public int getChildrenCount(int groupPos) {
			ChannelProviderTagsWrapper wrapper = channelProviderTagList.get(groupPos);

			ArrayList<TagDTO> tags = wrapper.getTagsForProvider();
			return tags != null ? tags.size() : 0;
		}

		@Override
		public int getGroupCount() {
			return channelProviderTagList != null ? channelProviderTagList.size() : 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPos, int childPos) {
			return true;
		}

		/**
		 * Overridden so every data change, including each check box click, also decides whether
		 * the list or the info text is visible.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			if(channelProviderTagList != null && channelProviderTagList.size() > 0) {
				setViewVisibilityState(true);
			} else {
				setViewVisibilityState(false);
			}
		}
		
		@Override
		public View getGroupView(final int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolderProvider holder = null;
			if (convertView == null) {
				holder = new ViewHolderProvider();
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.anbieterkanaleinstellung_group_item, null);
				
				holder.providerName = (TextView) convertView.findViewById(R.id.tv_anbieterkanakeinstellung_group_item_provider_name);
				holder.providerCheckBox = (CheckBox) convertView.findViewById(R.id.cb_anbieterkanaleinstellung_group_item);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderProvider) convertView.getTag();
			}
			
			final ChannelProviderDTO providerDto = getGroup(groupPos);
			holder.providerName.setText(providerDto.name);
			
			// The old listener is removed before setChecked so that binding a recycled row does
			// not fire the previous row's listener and write its preferences.
			holder.providerCheckBox.setOnCheckedChangeListener(null);
			// The provider box shows checked when at least one of its tags is selected, not only
			// when all are.
			holder.providerCheckBox.setChecked(areChildrenSelected(groupPos));
			holder.providerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes the new state to every tag of this provider; e.g. with three tags and
					// one selected, the box shows checked, and unchecking it clears all three.
					ArrayList<TagDTO> tagsForProvider = getChildren(groupPos);
					
					for(int i = 0; i < tagsForProvider.size(); i++) {
						TagDTO tagDTO = tagsForProvider.get(i);
						prefManager.putTagSelectedState(tagDTO.id, isChecked);
					}

					// Redraws so the child boxes and this box re-read the preferences.
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		@Override
		public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolderTag holder = null;
			if (convertView == null) {
				holder = new ViewHolderTag();
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.anbieterkanaleinstellung_child_item, null);
				
				holder.tagName = (TextView) convertView.findViewById(R.id.tv_anbieterkanakeinstellung_child_item_tag_name);
				holder.tagName.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
				holder.tagCheckBox = (CheckBox) convertView.findViewById(R.id.cb_anbieterkanaleinstellung_child_item);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderTag) convertView.getTag();
			}
			
			final TagDTO tagDto = getChild(groupPos, childPos);
			holder.tagName.setText(tagDto.name);
			
			holder.tagCheckBox.setOnCheckedChangeListener(null);
			// The checked state is read from the preferences on every bind rather than kept in the
			// holder, so recycled rows always match the stored value.
			holder.tagCheckBox.setChecked(prefManager.getTagSelectedState(tagDto.id));
			holder.tagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefManager.putTagSelectedState(tagDto.id, isChecked);
					
					// Refreshes the group row too; e.g. unchecking a provider's last selected tag
					// turns its provider box off.
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		public ArrayList<TagDTO> getChildren(int groupPos) {
			ChannelProviderTagsWrapper wrapper = channelProviderTagList.get(groupPos);

			return wrapper.getTagsForProvider();
		}
		
		/**
		 * Stops at the first selected tag; a provider with no tags returns false, so its box shows
		 * unchecked and checking it writes nothing.
		 */
		public boolean areChildrenSelected(int groupPos) {
			boolean result = false;
			
			for(int i = 0; !result && i < getChildren(groupPos).size(); i++) {
				result = prefManager.getTagSelectedState(getChildren(groupPos).get(i).id);
			}
			
			return result;
		}
	}
	
	/**
	 * true shows the list, header and divider and hides the info text; false does the reverse.
	 */
	private void setViewVisibilityState(boolean state) {
		listView.setVisibility(state ? View.VISIBLE : View.GONE);
		header.setVisibility(state ? View.VISIBLE : View.GONE);
		dividerHeader.setVisibility(state ? View.VISIBLE : View.GONE);
		infoText.setVisibility(state ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Stored with setTag on each inflated row so findViewById runs only once per row view.
	 */
	private static class ViewHolderProvider {
		private TextView providerName;
		private CheckBox providerCheckBox;
	}
	
	private static class ViewHolderTag {
		private TextView tagName;
		private CheckBox tagCheckBox;
	}
}
