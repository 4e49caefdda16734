/*
 * Feeds a ListView of ad-posting form rows from a LinkedHashMap of SearchItem, choosing each row's
 * layout and bindings from the item's type and reporting every user edit through
 * AdapterCallback.itemPressed as a key and a string value. getView finds the item by its
 * insertion-order position in the map's values. It reuses a recycled row only when that row's
 * ViewHolder type matches, and otherwise inflates a fresh layout. Handlers read their key or item
 * from view tags or captured finals rather than from the shared curItem and holder fields, because
 * every bind overwrites those fields. YouTube links are debounced and checked by a server call in
 * youtubeLinkPressed, and on success the row switches to a thumbnail.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.InputFilterMinMax;
import com.selbevia.mashinakg.models.SearchItem;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row data lives in the map set by setData, not in ArrayAdapter's own storage, so getCount,
 * isEnabled and getItemViewType all read that map. The host must call setData before the list asks
 * for its count, because the map is null until then.
 */
public class PostAdAdapter extends ArrayAdapter<SearchItem> {

	/**
	 * Holds the hosting Activity. getView casts it to Activity for the blur dialog and compares
	 * its simple class name to pick screen-specific photo and VIN listeners.
	 */
	private final Context context;
	/**
	 * Insertion order defines row positions. For example, the third entry put into the map is row
	 * 2.
	 */
	private LinkedHashMap<String, SearchItem> list;

	private LayoutInflater inflater;
	/**
	 * Points to the holder of whichever row was bound last. Asynchronous handlers therefore
	 * rebuild it from their own row instead of relying on it.
	 */
	private ViewHolder holder;
	private ViewHolder holderInput;
	private ViewHolder holderSwitch;
	private ViewHolder holderInputSpinner;
	private ViewHolder holderInputPhone;
	private ViewHolder holderInputEmail;
	private ViewHolder holderDescription;
	private ViewHolder holderDefault;
	private ViewHolder holderPhoto;

	/**
	 * Written by both getItemViewType and getView. Listeners never read it, since it points to
	 * whichever item was bound last by the time a user acts.
	 */
	private SearchItem curItem;

	/**
	 * Receives every edit from every row. Each listener calls it without a null check, so
	 * setCallback must run before the user can touch a row.
	 */
	private AdapterCallback callback;

	/**
	 * The context must be an Activity, because later code casts it to Activity and to specific
	 * screen classes. The layout passed to super is never used to build a row, since getView
	 * inflates its own layouts.
	 */
	public PostAdAdapter(Activity context ) {
		super(context, R.layout.search_switch_list);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.list = null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Disabled items report false here and are drawn at half alpha at the end of getView. The
	 * lookup copies all values to an array on each call, so it costs time in proportion to the map
	 * size.
	 */
	@Override
	public boolean isEnabled(int position) {
		SearchItem item = (SearchItem) list.values().toArray()[position];
		return item.isEnabled;
	}

	/**
	 * Every SearchItem.type must fall in 0 to 21, because Android requires getItemViewType to stay
	 * below this count when it sorts recycled views.
	 */
	@Override
	public int getViewTypeCount() {
		return 22;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Replaces the backing map by reference without calling notifyDataSetChanged, so the caller
	 * decides when the list redraws.
	 */
	public void setData(LinkedHashMap<String, SearchItem> data) {
		this.list = data;
	}

	/**
	 * Besides returning the type, this sets curItem as a side effect. getView sets curItem again
	 * just before calling it.
	 */
	@Override
	public int getItemViewType(int position) {
		curItem = (SearchItem)list.values().toArray()[position];
		return curItem.type;
	}

	/**
	 * Binds one row by its item type. For most types it reuses convertView when the recycled
	 * holder's type equals the item's type; otherwise it inflates a new layout and stores a holder
	 * as the tag. Switch, user-phone and add-phone rows are inflated on every call and get no tag.
	 * After the switch, every row's alpha reflects isEnabled and its background reflects
	 * valStatus.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View vi;
		ViewHolder recycledHolder;
		// A recycled view's tag is its ViewHolder, and the per-type branches compare its type
		// field to decide whether to reuse the view.
		if(convertView != null) {
			recycledHolder = (ViewHolder)convertView.getTag();
		} else {
			recycledHolder = new ViewHolder();
		}
		curItem = (SearchItem)list.values().toArray()[position];

		int type = getItemViewType(position);

		switch(type){
			case 1: // switch row
				vi = inflater.inflate(R.layout.search_switch_list, null);
				holder = new ViewHolder();
				holder.title_txt = (TextView) vi.findViewById(R.id.title_txt);
				holder.switchToggle = (Switch) vi.findViewById(R.id.switchToggle);
				holder.about_btn = (ImageButton) vi.findViewById(R.id.about_btn);
				holder.type = curItem.type;
				// Only the item keyed "blur" narrows the title to 200dp, converted to pixels, so
				// the about button fits, and opens an explanatory dialog that can be dismissed by
				// touching outside it.
				if (curItem.key.equals("blur")) {

					android.view.ViewGroup.LayoutParams params = holder.title_txt.getLayoutParams();
					params.width = Utilities.dpToPx(context, 200);
					holder.title_txt.setLayoutParams(params);
					holder.about_btn.setVisibility(View.VISIBLE);
					holder.about_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							//Alert dialog
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

							final View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_about_blur_photo, null);
							alertDialog.setView(dialogView);
							AlertDialog alertDialogAndroid = alertDialog.create();
							alertDialogAndroid.setCanceledOnTouchOutside(true);
							alertDialogAndroid.show();
						}
					});
				}
				holder.title_txt.setText(curItem.title);
				// The key travels in the tag, so the listener reports the key of this switch and
				// not whatever curItem points to later.
				holder.switchToggle.setTag( curItem.key );
				// The checked state is set before the listener is attached, so restoring a stored
				// "1" does not report a change. Any other dataStr, including null, shows the
				// switch as off.
				holder.switchToggle.setChecked(false);
				if (curItem.dataStr != null && curItem.dataStr.equals("1")) {
					holder.switchToggle.setChecked(true);
				}
				holder.switchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String checked_int = "0";
						if (isChecked) {
							checked_int = "1";
						} else {
							checked_int = "0";
						}
						// Reports the state as "1" or "0", the same encoding that dataStr uses
						// when the row is bound.
						callback.itemPressed(buttonView.getTag().toString(), checked_int);
					}
				});
				break;
			case 0: // list row
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.search_list, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView) vi.findViewById(R.id.title_txt);
					holder.description_txt = (TextView) vi.findViewById(R.id.description_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}
				holder.title_txt.setText(curItem.title);
				// The description must be non-null, because isEmpty is called on it. Square
				// brackets are removed, so "[Red, Blue]" is shown as "Red, Blue".
				String description = curItem.description;
				if( !description.isEmpty() ){
					description = description.replace("[", "");
					description = description.replace("]", "");
				}
				holder.description_txt.setText(description);
				break;
			case 3: // mileage input
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.search_input_list, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.input_txt = (EditText)vi.findViewById(R.id.input_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setText(curItem.title);
				// A null or empty stored value leaves the field's text unchanged, so a recycled
				// row keeps whatever text it had.
				String inputValue = curItem.dataStr;
				if( inputValue != null && !inputValue.equals("")) {
					holder.input_txt.setText(inputValue);
				}

				holder.input_txt.setTag( "mileage" );
				// setFilters replaces the filter array, so a recycled field drops any filter left
				// by an earlier bind and is capped at 7 characters.
				holder.input_txt.setFilters( new InputFilter[] { new InputFilter.LengthFilter(7) });
				// The old watcher is removed before a new one is added, so a reused field never
				// reports through more than one watcher.
				holder.input_txt.removeTextChangedListener(holder.watcher);
				holder.input_txt.addTextChangedListener(holder.watcher = new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						String valueNum = editable.toString();
						callback.itemPressed( "mileage", valueNum );
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});
				break;
			case 4: // photos
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.photo_list, null);
					holder = new ViewHolder();
					holder.addPhotoLayout = (LinearLayout)vi.findViewById(R.id.addPhotoLayout);
					holder.flowLayout = (FlowLayout)vi.findViewById(R.id.photoWrapper);
					holder.type = curItem.type;
					vi.setTag(holder);
				}
				// Chooses the host's add-photo listener by the Activity's simple class name. The
				// FlowLayout goes in the tag so the shared listener knows which container to add
				// thumbnails to. The Edit screens also get addInitialPhotos on every bind of this
				// row. A host whose name is not listed gets no click listener.
				if(context.getClass().getSimpleName().equals("PostPassengerAdView")) {
					PostPassengerAdView postPassengerAdView = (PostPassengerAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(postPassengerAdView.addPhotoClickListener);
				}else if(context.getClass().getSimpleName().equals("PostCommercialAdView")) {
					PostCommercialAdView postCommercialAdView = (PostCommercialAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(postCommercialAdView.addPhotoClickListener);
				}else if(context.getClass().getSimpleName().equals("PostServiceAdView")) {
					PostServiceAdView postServiceAdView = (PostServiceAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(postServiceAdView.addPhotoClickListener);
				}else if(context.getClass().getSimpleName().equals("PostPartAdView")) {
					PostPartAdView postPartAdView = (PostPartAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(postPartAdView.addPhotoClickListener);
				}else if(context.getClass().getSimpleName().equals("EditPassengerAdView")) {
					EditPassengerAdView editPassengerAdView = (EditPassengerAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(editPassengerAdView.addPhotoClickListener);

					editPassengerAdView.addInitialPhotos(holder.flowLayout);
				}else if(context.getClass().getSimpleName().equals("EditCommercialAdView")) {
					EditCommercialAdView editCommercialAdView = (EditCommercialAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(editCommercialAdView.addPhotoClickListener);

					editCommercialAdView.addInitialPhotos(holder.flowLayout);
				}else if(context.getClass().getSimpleName().equals("EditServiceAdView")) {
					EditServiceAdView editServiceAdView = (EditServiceAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(editServiceAdView.addPhotoClickListener);

					editServiceAdView.addInitialPhotos(holder.flowLayout);
				}else if(context.getClass().getSimpleName().equals("EditPartAdView")) {
					EditPartAdView editPartAdView = (EditPartAdView) context;

					holder.addPhotoLayout.setTag(holder.flowLayout);
					holder.addPhotoLayout.setOnClickListener(editPartAdView.addPhotoClickListener);

					editPartAdView.addInitialPhotos(holder.flowLayout);
				}

				// The photo row is forced enabled on every bind, so it is always drawn at full
				// alpha.
				curItem.isEnabled = true;
				break;
			case 5: // input with currency spinner
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.input_spinner_list, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.currency_sp = (Spinner)vi.findViewById(R.id.currency_sp);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setText(curItem.title);
				// dataStr here is a JSON array of objects with "name", "id" and "is_default". Each
				// name becomes a spinner entry.
				if (curItem.dataStr != null && curItem.dataStr != "") {
					ArrayList<String> categories = new ArrayList<String>();

					int selectedCurrencyId = 0;

					try {
						final JSONArray jsonArray = new JSONArray(curItem.dataStr);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonInnerObject = (JSONObject) jsonArray.get(i);
							categories.add(jsonInnerObject.getString("name"));
							// The last entry with is_default "1" wins. For
							// [{"name":"A","is_default":"0"},{"name":"B","is_default":"1"}] the
							// default index is 1.
							if (jsonInnerObject.getString("is_default").equalsIgnoreCase("1")) {
								selectedCurrencyId = i;
							}
						}

						// A non-negative selectedSegment overrides the default. Continuing the
						// example, a selectedSegment of 0 selects "A".
						if (curItem.selectedSegment >= 0) {
							selectedCurrencyId = curItem.selectedSegment;
						}

						// Creating adapter for spinner
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, categories);

						// Drop down layout style
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						// attaching data adapter to spinner
						holder.currency_sp.setAdapter(dataAdapter);
						holder.currency_sp.setSelection(selectedCurrencyId);
						holder.currency_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// On selecting a spinner item
								try {
									// Reports the chosen object's "id" as "currency" and its index
									// as "currency_id". Picking index 1 in the example sends the
									// id of "B" and then "1".
									JSONObject json_data = (JSONObject) jsonArray.get(position);
									String valueNum = json_data.getString("id");
									callback.itemPressed("currency", valueNum);
									callback.itemPressed("currency_id", String.valueOf(position));
								} catch (JSONException e) {
								}
							}
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
					} catch (JSONException e) {
					}
				}
				break;
			case 6: // description
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.description_list, null);
					holder = new ViewHolder();
					holder.description_txt = (EditText)vi.findViewById(R.id.description_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.description_txt.setHint(curItem.title);
				holder.description_txt.setTag( curItem.key );
				// Unlike the mileage and price rows, the text is always replaced, so a null
				// dataStr clears a recycled field. The previous watcher is still attached during
				// setText and reports the value once under the same key.
				holder.description_txt.setText(curItem.dataStr);
				holder.description_txt.removeTextChangedListener(holder.watcher);
				holder.description_txt.addTextChangedListener(holder.watcher = new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						String valueNum = editable.toString();
						callback.itemPressed("description", valueNum);
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});

				// Returning false lets the EditText still handle the touch for scrolling and
				// cursor placement. Interception stays blocked from the first touch event until
				// ACTION_UP.
				holder.description_txt.setOnTouchListener(new View.OnTouchListener()
				{
					//Keeps the parent from intercepting touches while the text field is scrolled
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (v.getId() == R.id.description_txt)
						{
							v.getParent().requestDisallowInterceptTouchEvent(true);
							switch (event.getAction() & MotionEvent.ACTION_MASK)
							{
								case MotionEvent.ACTION_UP:
									v.getParent().requestDisallowInterceptTouchEvent(false);
									break;
							}
						}
						return false;
					}
				});
				break;
			case 2: // empty row
				// The empty row has no views to bind. Only a fresh inflate creates a holder, which
				// records the type so the row can be reused later.
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.search_empty_list, null);
					ViewHolder emptyHolder = new ViewHolder();
					emptyHolder.type = curItem.type;
					vi.setTag(emptyHolder);
				}
				break;
			case 10: // title
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.title_list, null);
					holder = new ViewHolder();
					// In this layout the title is editable: the item's title becomes the hint and
					// the entered text is reported under "name".
					holder.title_txt = (EditText)vi.findViewById(R.id.title_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setHint(curItem.title);
				holder.title_txt.setTag( curItem.key );
				holder.title_txt.setText(curItem.dataStr);
				holder.title_txt.removeTextChangedListener(holder.watcher);
				holder.title_txt.addTextChangedListener(holder.watcher = new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						String valueNum = editable.toString();
						callback.itemPressed( "name", valueNum );
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});
				break;
			case 13: // price input
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.search_input_list, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.input_txt = (EditText)vi.findViewById(R.id.input_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setText(curItem.title);
				String priceValue = curItem.dataStr;
				if( priceValue != null && !priceValue.equals("")) {
					holder.input_txt.setText(priceValue);
				}

				holder.input_txt.setTag( "price" );
				// The filter is built with the bounds "1" and "100000000" and replaces any earlier
				// filter on a reused field.
				holder.input_txt.setFilters( new InputFilter[]{ new InputFilterMinMax("1", "100000000") });
				holder.input_txt.removeTextChangedListener(holder.watcher);
				holder.input_txt.addTextChangedListener(holder.watcher = new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						String priceNum = editable.toString();
						callback.itemPressed( "price", priceNum );
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});
				break;

			case 21: // average price text
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.row_type_average_price, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.average_price_txt = (TextView)vi.findViewById(R.id.average_price_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				// This row swaps the item's roles: description fills the label and title holds the
				// average price shown in average_price_txt.
				holder.title_txt.setText(curItem.description);
				if( !curItem.title.isEmpty() ) {
					holder.average_price_txt.setText(curItem.title);
				}
				// The tag is set even when the title is empty. A click then reports
				// "average_price" with whatever the tag holds, so an empty title sends "".
				holder.average_price_txt.setTag(curItem.title);
				holder.average_price_txt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String priceNum = String.valueOf(v.getTag());
						callback.itemPressed( "average_price", priceNum );
					}
				});
				break;

			case 9: // engine volume input
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.input_engine, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.input_txt = (EditText)vi.findViewById(R.id.input_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setText(curItem.title);
				holder.input_txt.setTag( "engine_volume" );
				// The filter is built with the float bounds 1.0 and 20.0. Text is set before the
				// watcher swap, so a recycled row reports its bound value once through the
				// previous watcher.
				holder.input_txt.setFilters( new InputFilter[]{ new InputFilterMinMax(1.0f, 20.0f) });
				holder.input_txt.setText(curItem.dataStr);
				holder.input_txt.removeTextChangedListener(holder.watcher);
				holder.input_txt.addTextChangedListener(holder.watcher = new TextWatcher() {

					boolean textModified = false;

					public void afterTextChanged(Editable editable) {
						String valueNum = editable.toString();
						callback.itemPressed( "engine_volume", valueNum );
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});
				break;

			case 14: // youtube link
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.youtube_link_input, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.input_txt = (EditText)vi.findViewById(R.id.input_txt);
					holder.youtube_thumbnail = (ImageView)vi.findViewById(R.id.youtube_thumbnail);
					holder.clear_btn = (ImageButton)vi.findViewById(R.id.clear_btn);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				// Captured as a final so the clear button and the delayed validation act on this
				// exact row, even after holder points to another row.
				final ViewGroup videoRow = (ViewGroup) vi;
				holder.title_txt.setText(curItem.title);
				String thumbUrl = curItem.dataStr;
				// A non-empty dataStr means a video is already attached. The thumbnail is loaded
				// from extraDataStr, not from dataStr, and the input is hidden with INVISIBLE so
				// it keeps its space in the layout.
				if(thumbUrl != null && !thumbUrl.isEmpty()) {
					int placeholderId = R.drawable.no_image_square;
					// Night mode picks the dark placeholder, which is used both while loading and
					// on a load error.
					boolean isDark = Utilities.isNightMode(context);
					if( isDark ){
						placeholderId = R.drawable.no_image_square_dark;
					}
					Ion.with(holder.youtube_thumbnail)
							.placeholder(placeholderId)
							.error(placeholderId)
							.load(curItem.extraDataStr);

					holder.input_txt.setVisibility(View.INVISIBLE);
					holder.youtube_thumbnail.setVisibility(View.VISIBLE);
					holder.clear_btn.setVisibility(View.VISIBLE);
				}
				holder.input_txt.removeTextChangedListener(holder.watcher);
				holder.input_txt.addTextChangedListener(holder.watcher = new TextWatcher() {

					// A main-looper Handler, so the delayed check runs on the UI thread, where
					// youtubeLinkPressed later changes views.
					Handler handler = new Handler(Looper.getMainLooper());
					Runnable workRunnable;

					// Validates the link once typing has paused
					public void afterTextChanged(final Editable editable) {
						// Each keystroke cancels the pending check and schedules a new one. Typing
						// "abc" quickly therefore validates only "abc", 500 ms after the last key.
						handler.removeCallbacks(workRunnable);
						workRunnable = new Runnable() {

							public void run() {
								// The Editable is read when the check runs, not when it was
								// scheduled, so the check sees the latest text.
								final String valueUrl = editable.toString();
								// Skips empty text and any request already in flight, as tracked
								// by isVideoFired.
								if (valueUrl.length() > 0 && !isVideoFired) {
									youtubeLinkPressed(valueUrl, videoRow);
								}
							}

						};

						handler.postDelayed(workRunnable, 500 /*delay*/);
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});

				holder.clear_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Returns the video row to input mode and reports an empty video_url. The
						// views are looked up from the row, and the shared holder
						// field is replaced.
						holder = new ViewHolder();
						holder.input_txt = (EditText)videoRow.findViewById(R.id.input_txt);
						holder.youtube_thumbnail = (ImageView)videoRow.findViewById(R.id.youtube_thumbnail);
						holder.clear_btn = (ImageButton)videoRow.findViewById(R.id.clear_btn);

						holder.input_txt.setVisibility(View.VISIBLE);
						// Clearing the text fires the watcher, but the delayed check ignores empty
						// text, so no validation request is sent.
						holder.input_txt.setText("");
						holder.input_txt.setFocusable(true);
						holder.youtube_thumbnail.setVisibility(View.GONE);
						holder.clear_btn.setVisibility(View.GONE);
						callback.itemPressed("video_url", "");
					}
				});
				break;
			case 15: // user phone
				// Inflated on every bind and never tagged for reuse, so the view always matches
				// the current item.
				vi = inflater.inflate(R.layout.userphone_input_list, null);
				holder = new ViewHolder();
				holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
				holder.switchToggle = (Switch) vi.findViewById(R.id.switchToggle);
				holder.type = curItem.type;

				holder.title_txt.setText(curItem.title);
				// The whole SearchItem goes in the tag because the listener needs both its key and
				// its title.
				holder.switchToggle.setTag( curItem );
				holder.switchToggle.setChecked(false);
				if (curItem.dataStr != null && curItem.dataStr.equals("1")) {
					holder.switchToggle.setChecked(true);
				}
				holder.switchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							SearchItem tagItem = (SearchItem) buttonView.getTag();
							JSONObject json_data = new JSONObject();
							// Sends a JSON object under the item's key. For a title "X" that is
							// switched on, the value is {"checked":true,"val":"X"}.
							json_data.put("checked", isChecked);
							json_data.put("val", tagItem.title);
							callback.itemPressed(tagItem.key, json_data.toString());
						} catch (JSONException e) {
						}
					}
				});
				break;
			case 16: // add user phone
				vi = inflater.inflate(R.layout.userphone_add_list, null);
				holder = new ViewHolder();
				holder.add_btn = (Button)vi.findViewById(R.id.add_btn);
				holder.type = curItem.type;

				// The add button reports the item's key with an empty value, and the callback
				// decides what adding means.
				holder.add_btn.setTag(curItem.key);
				holder.add_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						callback.itemPressed(v.getTag().toString(), "");
					}
				});
				break;

			case 19: // VIN code
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.row_type_vincode, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.input_txt = (EditText)vi.findViewById(R.id.input_txt);
					holder.vin_bonus_txt = (TextView)vi.findViewById(R.id.vin_bonus_txt);
					holder.upload_btn = (ImageButton)vi.findViewById(R.id.upload_btn);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setText(curItem.title);
				String vincodeValue = curItem.dataStr;
				if( vincodeValue != null && !vincodeValue.isEmpty()) {
					holder.input_txt.setText(vincodeValue);
				}
				// hiddenDescription holds the text shown under the VIN field. When it is empty, a
				// recycled row keeps its old text.
				String vinBonusValue = curItem.hiddenDescription;
				if( vinBonusValue != null && !vinBonusValue.isEmpty()) {
					holder.vin_bonus_txt.setText(vinBonusValue);
				}

				holder.input_txt.setTag( curItem.key );
				// Caps VIN input at 17 characters, replacing any filter left on a reused field.
				holder.input_txt.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(17) });
				holder.input_txt.removeTextChangedListener(holder.watcher);
				holder.input_txt.addTextChangedListener(holder.watcher = new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						String valueNum = editable.toString();
						callback.itemPressed( "vincode", valueNum );
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});
				// Only the passenger Post and Edit screens wire the upload button. The button is
				// tagged with itself before the host's listener is attached.
				if(context.getClass().getSimpleName().equals("PostPassengerAdView")) {
					PostPassengerAdView postPassengerAdView = (PostPassengerAdView) context;

					holder.upload_btn.setTag(holder.upload_btn);
					holder.upload_btn.setOnClickListener(postPassengerAdView.addVincodeClickListener);
				}else if(context.getClass().getSimpleName().equals("EditPassengerAdView")) {
					EditPassengerAdView editPassengerAdView = (EditPassengerAdView) context;

					holder.upload_btn.setTag(holder.upload_btn);
					holder.upload_btn.setOnClickListener(editPassengerAdView.addVincodeClickListener);
				}

				break;
			case 20: // license plate
				if (convertView != null && curItem.type == recycledHolder.type) {
					holder = (ViewHolder)convertView.getTag();
					vi = convertView;
				} else {
					vi = inflater.inflate(R.layout.row_type_licenseplate, null);
					holder = new ViewHolder();
					holder.title_txt = (TextView)vi.findViewById(R.id.title_txt);
					holder.input_txt = (EditText)vi.findViewById(R.id.input_txt);
					holder.type = curItem.type;
					vi.setTag(holder);
				}

				holder.title_txt.setText(curItem.title);
				String licensePlateValue = curItem.dataStr;
				if( licensePlateValue != null && !licensePlateValue.isEmpty()) {
					holder.input_txt.setText(licensePlateValue);
				}

				holder.input_txt.setTag( curItem.key );
				// Caps license plate input at 10 characters. The value is reported under
				// "license_plate" and not under the item's key stored in the tag.
				holder.input_txt.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(10) });
				holder.input_txt.removeTextChangedListener(holder.watcher);
				holder.input_txt.addTextChangedListener(holder.watcher = new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						String valueNum = editable.toString();
						callback.itemPressed( "license_plate", valueNum );
					}
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				});
				break;
			default:
				// Unknown types return the recycled view unchanged.
				vi = convertView;
				break;
		}

		// Alpha is set both ways, so a recycled row never keeps a dimmed state from a disabled
		// item.
		if(!curItem.isEnabled) {
			vi.setAlpha(0.5f);
		}  else{
			vi.setAlpha(1.0f);
		}

		// valStatus must be non-null, because a switch on a null String throws
		// NullPointerException.
		String valStatus = curItem.valStatus;
		int colorId = getColorByName(valStatus);
		vi.setBackgroundColor(colorId);

		return vi;
	}
	/**
	 * Caches the child views of one row. type records which layout the row was inflated for, and
	 * is compared when the row is recycled. watcher keeps the attached TextWatcher so the next
	 * bind can remove it.
	 */
	private class ViewHolder {
		private TextView title_txt;
		private LinearLayout addPhoto_btn;
		private LinearLayout addPhotoLayout;
		private FlowLayout flowLayout;
		private TextView description_txt;
		private Switch switchToggle;
		private EditText input_txt;
		private Button add_btn;
		private Spinner currency_sp;
		private int type;
		private ImageButton about_btn;
		private TextView average_price_txt;
		private ImageView youtube_thumbnail;
		private TextView vin_bonus_txt;
		private ImageButton upload_btn;
		private ImageButton clear_btn;
		private TextWatcher watcher;
	}


	/**
	 * Set while a YouTube validation request is in flight, and cleared by the object-success and
	 * failure callbacks. The debounced check skips validation while it is set.
	 */
	private boolean isVideoFired = false;
	/**
	 * Maps "error" to the error_fill color resource. Every other value returns 0, which as an ARGB
	 * color is fully transparent and so shows no highlight.
	 */
	public int getColorByName( String valStatus ){
		switch ( valStatus ){
			case "error":
				return context.getResources().getColor(R.color.error_fill);
			case "normal":
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Posts {"url": videoUrl} to the YouTube validation endpoint. If the response has outcome
	 * "success", its "data" string is loaded as the thumbnail into this row and the URL is
	 * reported as "video_url". The views are looked up from the given row, because the holder
	 * field may belong to another row by the time the response arrives.
	 */
	public void youtubeLinkPressed(final String videoUrl, final ViewGroup parent){
		if(!isVideoFired){
			isVideoFired = true;
		}
		JSONObject json_data = new JSONObject();
		try {
			json_data.put("url", videoUrl );
		}catch (JSONException json_e) {
		}

		// The response handler replaces the shared holder field with one built from the given row
		// before it touches any views.
		ApiRestClient.postJsonBodyRaw("/public/validate/youtube", json_data, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

				try {
					// Any other outcome, a missing field or a null body changes nothing on screen,
					// and the flag is still cleared below.
					if(responseBody != null && (responseBody.has("outcome") && responseBody.getString("outcome").equals("success")) ){
						String thumbnailImg = responseBody.getString("data");
						holder = new ViewHolder();
						holder.input_txt = (EditText)parent.findViewById(R.id.input_txt);
						holder.youtube_thumbnail = (ImageView)parent.findViewById(R.id.youtube_thumbnail);
						holder.clear_btn = (ImageButton)parent.findViewById(R.id.clear_btn);

						int placeholderId = R.drawable.no_image_square;
						boolean isDark = Utilities.isNightMode(getContext());
						if( isDark ){
							placeholderId = R.drawable.no_image_square_dark;
						}
						Ion.with(holder.youtube_thumbnail)
								.placeholder(placeholderId)
								.error(placeholderId)
								.load(thumbnailImg);
						holder.input_txt.setVisibility(View.INVISIBLE);
						holder.youtube_thumbnail.setVisibility(View.VISIBLE);
						holder.clear_btn.setVisibility(View.VISIBLE);
						// A non-empty URL is sent as is. An empty one would be sent as null,
						// though the debounced caller only passes non-empty text.
						String valueUrl = videoUrl.length() > 0 ? videoUrl : null;
						callback.itemPressed("video_url", valueUrl);
					}
				} catch (JSONException e) {
				}
				// Cleared after success handling, including after a caught JSON error, so the next
				// edit can validate again.
				isVideoFired = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both failure forms clear the flag, so a failed check does not block later links.
				isVideoFired = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
				isVideoFired = false;
			}

		});

}

	/**
	 * Keys sent through this interface are either fixed names such as "mileage", "price",
	 * "currency", "currency_id", "description", "name", "engine_volume", "video_url", "vincode",
	 * "license_plate" and "average_price", or the item's own key for switch, phone and add rows.
	 */
	public interface AdapterCallback {
		void itemPressed(String key, String value);
	}

	public void setCallback(AdapterCallback callback) {
		this.callback = callback;
	}

}
