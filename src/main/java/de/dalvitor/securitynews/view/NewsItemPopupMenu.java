/*
 * A support-library popup menu tied to an anchor view, filled from the news list item menu
 * resource.
 */
package de.dalvitor.securitynews.view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import de.dalvitor.securitynews.R;

public class NewsItemPopupMenu extends PopupMenu {

	public NewsItemPopupMenu(Context context, View anchor) {
		super(context, anchor);
		inflate(R.menu.optn_menu_news_list_item);
	}
}
