/*
 * Feeds a list view with rows built from JSON listing objects, with banner-ad rows mixed in. The
 * constructor stores the caller's list, and addSectionHeaderItem appends an entry whose index is
 * then recorded as a banner slot. getItemViewType checks that set of indices, and getView either
 * binds a listing row from the JSON fields or inflates a banner layout whose ad loads once per new
 * view. Row views are reused through holder objects kept in each view's tag, so every visual state
 * a row can take is set again on each bind.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesAdapter extends ArrayAdapter<JSONObject> {

/**
 * View type ids must run from 0 to getViewTypeCount() - 1, so these three values match the count
 * of 3 returned below.
 */
private static final int TYPE_ITEM = 0;
private static final int TYPE_AD_BANNER_1 = 1;
private static final int TYPE_AD_BANNER_2 = 2;
private final Activity context;
private List<JSONObject> adArray;
private LayoutInflater inflater;
private SharedData app;
private ArrayList<AdView> adViewArray;
private boolean toggleBanner = false;
private Resources r;
/**
 * Set by the caller; only when true does getView show or hide the unread badge, otherwise that
 * view's visibility is not touched.
 */
public boolean isMyAdsView = false;


/**
 * The base class gets only a layout id and no items, so its own storage stays empty. Size and item
 * lookup go through adArray instead, which is why getCount is overridden.
 */
public ServicesAdapter(Activity context, List<JSONObject> adArray, SharedData app) {
	super(context, R.layout.search_detail_list);
	this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.context = context;
	this.adArray = adArray;
	this.app = app;
	adViewArray = new ArrayList<>(adArray.size());
	this.r = context.getResources();
}

/**
 * Only swaps the list reference; recorded banner indices in sectionHeader stay as they were, and
 * the view is not redrawn until notifyDataSetChanged is called.
 */
public void setData(List<JSONObject> adArray) {

	this.adArray = adArray;
}

/**
 * Indices in adArray that render as banners; being sorted lets headSet count how many banners come
 * before a given index.
 */
private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

/**
 * The appended object is never read by getView; only its index matters. With five items already
 * present, the new entry lands at index 5 and 5 is recorded.
 */
public void addSectionHeaderItem(final JSONObject adInfo) {

	adArray.add(adInfo);
	sectionHeader.add(adArray.size() - 1);

}

@Override
public int getCount() {

	return adArray.size();
}

@Override
public int getItemViewType(int position) {

	int type = TYPE_ITEM;
	// Headers alternate between the two banner types by their order among header positions, so
	// repeated calls for the same position return the same type.
	if (sectionHeader.contains(position)) {
		// With banners at 5, 11 and 17, headSet sizes are 0, 1 and 2, giving banner 1, banner 2,
		// then banner 1.
		if (sectionHeader.headSet(position).size() % 2 == 1) {
			type = TYPE_AD_BANNER_2;
		} else {
			type = TYPE_AD_BANNER_1;
		}
	}
	return type;
}

@Override
public int getViewTypeCount() {

	return 3;
}

@Override
public View getView(final int position, View convertView, ViewGroup parent) {

	// The list view only hands back a convertView of the same view type, so the tag cast in each
	// branch matches the holder stored there.
	int type = getItemViewType(position);
	final View rowView;
	ViewHolderAd holderAd;
	ViewHolderGoogleAd adViewHolder = null;
	switch (type) {
	case TYPE_ITEM:
		// recycle views
		if (convertView == null) {
			holderAd = new ViewHolderAd();
			rowView = inflater.inflate(R.layout.service_item_list, null);
			holderAd.title_txt = (TextView) rowView.findViewById(R.id.title_txt);
			holderAd.imageView = (ImageView) rowView.findViewById(R.id.icon);
			holderAd.upped_at_icon = (ImageView) rowView.findViewById(R.id.upped_at_icon);
			holderAd.description_txt = (TextView) rowView.findViewById(R.id.description_txt);
			holderAd.town_txt = (TextView) rowView.findViewById(R.id.town_txt);
			holderAd.published_txt = (TextView) rowView.findViewById(R.id.published_txt);
			holderAd.photo_counter_layout = (LinearLayout) rowView.findViewById(R.id.photo_counter_layout);
			holderAd.comment_counter_layout = (LinearLayout) rowView.findViewById(R.id.comment_counter_layout);
			holderAd.numOfComments_txt = (TextView) rowView.findViewById(R.id.numOfComments_txt);
			holderAd.numOfImages_txt = (TextView) rowView.findViewById(R.id.numOfImages_txt);
			holderAd.numOfTotalImages_txt = (TextView) rowView.findViewById(R.id.numOfTotalComments_txt);
			holderAd.color_v = rowView.findViewById(R.id.color_v);
			holderAd.premium_layout = (LinearLayout) rowView.findViewById(R.id.premium_layout);
			holderAd.vip_layout = (LinearLayout) rowView.findViewById(R.id.vip_layout);
			holderAd.urgent_ad_layout = (LinearLayout) rowView.findViewById(R.id.urgent_ad_layout);
			holderAd.featured_option_ad_layout = (LinearLayout) rowView.findViewById(R.id.featured_option_ad_layout);
			holderAd.youtube_ico = (ImageView) rowView.findViewById(R.id.youtube_ico);
			holderAd.seller_txt = (TextView) rowView.findViewById(R.id.seller_txt);
			holderAd.seller_layout = (LinearLayout) rowView.findViewById(R.id.seller_layout);
			// Keeping the holder in the tag lets a reused row skip the findViewById lookups.
			rowView.setTag(holderAd);
		} else {
			holderAd = (ViewHolderAd) convertView.getTag();
			rowView = convertView;
		}

		// Missing string keys read as empty text, so binding runs through every field of the row.
		try {

			JSONObject item = adArray.get(position);
			String name = item.optString("name");
			String town = item.optString("town");
			String upped_at_human = item.optString("upped_at_human");
			String description = item.optString("description");

			if (item.optString("upped_at_icon").equals("1")) {
				IconicsDrawable previousSearch = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_history).colorRes(R.color.colorPrimary).sizeDp(15);
				holderAd.upped_at_icon.setImageDrawable(previousSearch);
				holderAd.upped_at_icon.setVisibility(View.VISIBLE);
			} else
				holderAd.upped_at_icon.setVisibility(View.GONE);

			holderAd.title_txt.setText(name);
			holderAd.description_txt.setText(description);
			holderAd.town_txt.setText(town);
			holderAd.published_txt.setText(upped_at_human);

			int placeholder;
			if (Utilities.isNightMode(context))
				placeholder = R.drawable.no_image_square_dark;
			else
				placeholder = R.drawable.no_image_square;
			// Ion loads the image asynchronously; the placeholder matching night mode shows until
			// the load finishes and stays if it fails.
			Ion.with(holderAd.imageView)
					.placeholder(placeholder)
					.error(placeholder).load(item.optString("imageUrl"));

			// A count of "0" or a missing key hides the badge with INVISIBLE rather than GONE, so
			// the row keeps its space and stays aligned.
			if (item.optString("numOfImages").equalsIgnoreCase("0") || item.optString("numOfImages").equalsIgnoreCase(""))
				holderAd.photo_counter_layout.setVisibility(View.INVISIBLE);
			else {
				holderAd.photo_counter_layout.setVisibility(View.VISIBLE);
				// optString returned a non-empty value, so the key exists and getString here
				// returns that same value.
				holderAd.numOfImages_txt.setText(item.getString("numOfImages"));
			}

			if (item.optString("comment_count").equalsIgnoreCase("0") || item.optString("comment_count").equalsIgnoreCase(""))
				holderAd.comment_counter_layout.setVisibility(View.INVISIBLE);
			else {
				holderAd.comment_counter_layout.setVisibility(View.VISIBLE);
				// The comment count is written to numOfTotalImages_txt, which holds the view with
				// id numOfTotalComments_txt.
				holderAd.numOfTotalImages_txt.setText(item.getString("comment_count"));
			}

			if (isMyAdsView) {
				if (item.optString("unread_count").equalsIgnoreCase("0") || item.optString("unread_count").equalsIgnoreCase(""))
					holderAd.numOfComments_txt.setVisibility(View.INVISIBLE);
				else {
					holderAd.numOfComments_txt.setVisibility(View.VISIBLE);
					holderAd.numOfComments_txt.setText(item.getString("unread_count"));
				}
			}

			// optString yields "null" for a JSON null, so both that text and an empty name hide
			// the seller; isNull is also true when dealer_id is absent.
			if (item.optString("dealer_name").equalsIgnoreCase("null") || item.optString("dealer_name").equalsIgnoreCase("") || item.isNull("dealer_id")) {
				holderAd.seller_layout.setVisibility(View.GONE);
			} else {
				holderAd.seller_layout.setVisibility(View.VISIBLE);
				holderAd.seller_txt.setText(item.getString("dealer_name"));
				// The id travels in the view's tag so the shared listener reads it from whichever
				// view was clicked, then parses it to an int for the extra.
				holderAd.seller_layout.setTag(item.getString("dealer_id"));
				holderAd.seller_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent myIntent = new Intent(context, CompanyDetailActivity.class);
						myIntent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
						context.startActivity(myIntent);
					}
				});
			}

			// All badges are reset first because a reused row may still show the last item's
			// badges. Premium wins over VIP, and urgent is shown independently of both.
			holderAd.premium_layout.setVisibility(View.GONE);
			holderAd.vip_layout.setVisibility(View.GONE);
			holderAd.urgent_ad_layout.setVisibility(View.GONE);
			if (!item.isNull("is_premium") && item.getInt("is_premium") == 1) {
				holderAd.premium_layout.setVisibility(View.VISIBLE);
			} else if (!item.isNull("is_vip") && item.getInt("is_vip") == 1) {
				holderAd.vip_layout.setVisibility(View.VISIBLE);
			}

			if (!item.isNull("is_urgent") && item.getInt("is_urgent") == 1) {
				holderAd.urgent_ad_layout.setVisibility(View.VISIBLE);
			}

			// The video icon needs both url and thumbnail to be present, non-null and non-empty.
			if (!item.isNull("video_url") && !item.isNull("video_thumbnail") && item.getString("video_url").length() > 0 &&
				item.getString("video_thumbnail").length() > 0 )
				holderAd.youtube_ico.setVisibility(View.VISIBLE);
			else
				holderAd.youtube_ico.setVisibility(View.GONE);

			// Background precedence is solid colours, then gradient, then white; each pair needs
			// both light and dark keys non-null. A gradient value such as "#FFFFFF, #EEEEEE"
			// splits on commas with surrounding spaces, and its first two entries run top to
			// bottom.
			if(!item.isNull("ad_color") && !item.isNull("ad_dark_color")) {
				rowView.setBackgroundColor(Utilities.isNightMode(context) ? Color.parseColor(item.getString("ad_dark_color")) : Color.parseColor(item.getString("ad_color")));
			} else if(!item.isNull("premium_gradient") && !item.isNull("premium_dark_gradient")) {
				List<String> gg = Utilities.isNightMode(context) ? Arrays.asList(item.getString("premium_dark_gradient").split("\\s*,\\s*")) : Arrays.asList(item.getString("premium_gradient").split("\\s*,\\s*"));
				int[] colors = {android.graphics.Color.parseColor(gg.get(0)),android.graphics.Color.parseColor(gg.get(1))};
				rowView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors));
			} else
				rowView.setBackgroundColor(r.getColor(R.color.white));

		} catch (JSONException e) {
		}
		break;

	case TYPE_AD_BANNER_1:
	case TYPE_AD_BANNER_2:

		if (convertView == null) {
			adViewHolder = new ViewHolderGoogleAd();
			final ViewHolderGoogleAd finalAdViewHolder = adViewHolder;
			// The banner type picks the layout, so alternating headers alternate between the two
			// banner layouts.
			rowView = inflater.inflate(type == TYPE_AD_BANNER_1 ? R.layout.admob_list_banner_1 : R.layout.admob_list_banner_2, null);
			finalAdViewHolder.mAdView = (AdView) rowView.findViewById(R.id.adView);
			// The ad starts hidden; the listener shows it on load and hides it again if loading
			// fails.
			finalAdViewHolder.mAdView.setVisibility(View.GONE);
			AdRequest adRequest = new AdRequest.Builder().build();
			finalAdViewHolder.mAdView.loadAd(adRequest);
			finalAdViewHolder.mAdView.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {

					super.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {

					super.onAdFailedToLoad(errorCode);
					finalAdViewHolder.mAdView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLeftApplication() {

					super.onAdLeftApplication();
				}

				@Override
				public void onAdOpened() {

					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {

					super.onAdLoaded();
					finalAdViewHolder.mAdView.setVisibility(View.VISIBLE);
				}
			});

			rowView.setTag(adViewHolder);
		} else {
			// A reused banner view keeps its already loaded ad, so no new request is made.
			rowView = convertView;

		}
		break;

	default:
		// Only reached for a type outside the three above; the given view is returned as is.
		rowView = convertView;
	}

	return rowView;
}

/**
 * Gives the listener a fixed reference to the AdView it toggles.
 */
private static class ViewHolderGoogleAd {

	private AdView mAdView;
}

/**
 * Holds each listing row's child views after the first lookup, so binding on reuse only sets
 * values.
 */
private static class ViewHolderAd {

	private TextView title_txt;
	private ImageView imageView;
	private ImageView upped_at_icon;
	private TextView description_txt;
	private TextView town_txt;
	private TextView published_txt;
	private LinearLayout photo_counter_layout;
	private LinearLayout comment_counter_layout;
	private TextView numOfComments_txt;
	private TextView numOfImages_txt;
	private TextView numOfTotalImages_txt;
	private View color_v;
	private LinearLayout premium_layout;
	private LinearLayout vip_layout;
	private LinearLayout urgent_ad_layout;
	private LinearLayout featured_option_ad_layout;
	private ImageView youtube_ico;
	private TextView seller_txt;
	private LinearLayout seller_layout;
}

}
