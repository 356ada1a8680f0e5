/*
 * getView reuses the convertView when one is given, otherwise inflates article_row, then sets
 * every field on each call so a reused row shows no stale article.
 */
package com.lornetra.talriLia.view.news;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.newsAlerts.model.Article;
import com.lornetra.talriLia.newsAlerts.util.NewsAlertUtil;

import java.util.ArrayList;

/** Rows of the news list: title, date and category, and a star when the article is saved. */
public class ArticlesAdapter extends ArrayAdapter<Article> {

	/**
	 * Supplies the star drawables; passed in rather than taken from the context.
	 */
	private final Resources mResources;

	public ArticlesAdapter(Context context, ArrayList<Article> articles, Resources resources) {
		// Resource 0 because getView inflates article_row itself, so ArrayAdapter's own row
		// creation is never used.
		super(context, 0, articles);
		mResources = resources;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.article_row, parent, false);
		}
		Article article = getItem(position);
		((TextView) convertView.findViewById(R.id.article_title)).setText(article.getTitle());
		((TextView) convertView.findViewById(R.id.date_category)).setText(String.format("%s -  %s",
				NewsAlertUtil.getDateString(article.getLastUpdate()),
				NewsAlertUtil.getCategory(getContext(), article.getCategoryId()).getLabel()));
		((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(
				mResources.getDrawable(article.getIsSaved() ? R.drawable.full_star : R.drawable.empty_star));
		return convertView;
	}
}
