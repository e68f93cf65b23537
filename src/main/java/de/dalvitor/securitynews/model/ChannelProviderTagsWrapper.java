package de.dalvitor.securitynews.model;

import de.dalvitor.securitynews.dto.ChannelProviderDTO;
import de.dalvitor.securitynews.dto.TagDTO;

import java.util.ArrayList;

/**
 * Data Transfer Object as a wrapper for {@link ChannelProviderDTO} and an
 * {@link ArrayList} of {@link TagDTO}.
 */
public class ChannelProviderTagsWrapper {

	/**
	 * The {@link ChannelProviderDTO}.
	 */
	private ChannelProviderDTO channelProvider;

	/**
	 * All {@link TagDTO}s for the embedded {@link ChannelProviderDTO}.
	 */
	private ArrayList<TagDTO> tagsForProvider;

	public ChannelProviderTagsWrapper() {
	}

	public ChannelProviderDTO getChannelProvider() {
		return channelProvider;
	}

	public void setChannelProvider(ChannelProviderDTO channelProvider) {
		this.channelProvider = channelProvider;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it show up in this wrapper.
	 */
	public ArrayList<TagDTO> getTagsForProvider() {
		return tagsForProvider;
	}

	public void setTagsForProvider(ArrayList<TagDTO> tagsForProvider) {
		this.tagsForProvider = tagsForProvider;
	}

	/**
	 * Both fields are dereferenced here, so channelProvider and tagsForProvider must be set before
	 * this is called.
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(ChannelProviderTagsWrapper.class.getSimpleName() + " [");
		buff.append(channelProvider.toString() + " ");
		buff.append(tagsForProvider.toString());
		return buff.toString();
	}

}
