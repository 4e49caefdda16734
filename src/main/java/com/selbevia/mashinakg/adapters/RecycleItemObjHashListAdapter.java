/*
 * Renders a form-like RecyclerView from a string-keyed LinkedHashMap of ItemObj rows, in the map's
 * insertion order. Each item's type picks both the layout in onCreateViewHolder and the binding
 * branch in onBindViewHolder. Binding copies title, hint and dataStr (plain text or JSON) into the
 * views, then applies shared card margins, error colour, selection and hiding. Row listeners look
 * the item up again by position in filteredList, write the user's input back, mostly into dataStr,
 * and pass it to the single OnItemClicked callback, which must be set first. getFilter swaps
 * filteredList for a subset of list matched by title.
 */
package com.selbevia.mashinakg.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.InputFilterMinMax;
import com.selbevia.mashinakg.models.AdCarBodyMap;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.EditAdActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleItemObjHashListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Used for resources, Ion image loads, dialogs, the time picker and identifier lookups. The
     * blur info dialog casts it to Activity, and the photo row casts it to EditAdActivity when its
     * simple class name matches, so those rows expect an Activity context.
     */
    private final Context context;
    /**
     * JSON array of options already chosen. Checkbox rows read it on every bind and are checked
     * when an element's int "id" equals the row's id. A null array leaves every checkbox
     * unchecked. The adapter never adds to it, so checking a box changes only the ItemObj, not
     * this array.
     */
    private JSONArray selectedData;
    /**
     * Complete source map. The filter reads it on each query and hands it back unchanged for an
     * empty query. The map itself is never restructured here, although row listeners mutate the
     * ItemObj values it holds.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * The map that is actually displayed. getItemCount, getItemViewType, binding and every holder
     * listener turn a position into an item with filteredList.values().toArray()[position], so a
     * position only has meaning against this map. It is the same object as list until a filter
     * result is published.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    /**
     * Receiver of every row event, called with the row position and the already mutated ItemObj.
     * Clear-icon handlers in the select, time picker, range and make rows pass -1 instead of a
     * position. It is called without a null check, including from TextWatchers that fire while
     * binding, so setOnClick must run before the list is shown.
     */
    private OnItemClicked onClick;
    private final Resources resources;
    /**
     * Gate for the price deviation row. Only when this is true is a stored deviation shown and can
     * the switch turn on the slider. When it is false the switch snaps back off and taps on the
     * plus image are reported.
     */
    private boolean isMashinaPlus = false;

    //RecycleItemObjHashListAdapter constructor
    public RecycleItemObjHashListAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        // Builds an adapter with no selection array, so checkbox rows bind unchecked until
        // setSelectedData supplies one and the rows are bound again.
        this.context = context;
        this.list = list;
        // Both fields point at the caller's map, so entries the caller adds or removes are seen
        // here after a notify. This holds until a non-empty filter installs a separate map.
        this.filteredList = list;
        this.resources = context.getResources();
    }

    /**
     * Same as the two-argument constructor, but it also takes the selection array that decides
     * which checkbox rows start checked.
     */
    public RecycleItemObjHashListAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.selectedData = selectedData;
        this.resources = context.getResources();
    }

    //Updates local list
    public void setData(LinkedHashMap<String, ItemObj> list) {
        // Replaces the source and drops any filtered view by pointing both fields at the new map.
        // RecyclerView is not notified here, so the caller must call a notify method afterwards.
        this.list = list;
        this.filteredList = list;
    }

    /**
     * Read when the price deviation row is bound, and by its listeners and plus-image tap at event
     * time. Rows already on screen show a new value only after they are bound again.
     */
    public void setIsMashinaPlus(boolean isMashinaPlus) {
        this.isMashinaPlus = isMashinaPlus;
    }

    /**
     * Swaps the selection array that checkbox rows read on their next bind. No notify is sent
     * here.
     */
    public void setSelectedData(JSONArray selectedData) {
        this.selectedData = selectedData;
    }

    /**
     * Returns the ItemObj's type, which is the same code that onCreateViewHolder and
     * onBindViewHolder switch on. A null map or a null entry falls back to 0, which equals
     * HeaderViewHolder.TYPE_HEADER, so such a slot is inflated as a header row.
     */
    @Override
    public int getItemViewType(int position) {
        if (filteredList != null) {
            // Copies every value into a new array for a single lookup, so each call costs time in
            // proportion to the list size.
            ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
            if (obj != null) {
                return obj.type;
            }
        }
        return 0;
    }

    /**
     * Inflates the layout for a type code without attaching it to parent, because RecyclerView
     * attaches it later. The view is wrapped in the matching holder, whose constructor finds its
     * views and installs its own listeners once for the holder's lifetime.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        //noinspection SwitchIntDef
        switch (viewType) {
            case PlateViewHolder.TYPE_PLATE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_plate, parent, false);
                return new PlateViewHolder(view);

            case VincodeViewHolder.TYPE_VINCODE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_vincode, parent, false);
                return new VincodeViewHolder(view);

            case AddUserPhoneHolder.TYPE_USER_PHONE_ADD:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(view);

            case DividerViewHolder.DIVIDER_TYPE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_divider, parent, false);
                return new DividerViewHolder(view);

            case LabelViewHolder.TYPE_LABEL:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(view);

            case LabelWithThumbViewHolder.TYPE_LABEL_WITH_THUMB:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_thumb, parent, false);
                return new LabelWithThumbViewHolder(view);

            case HeaderViewHolder.TYPE_HEADER:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(view);

            case HeaderCheckedViewHolder.TYPE_HEADER_CHECKED:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(view);

            // Both select codes share one layout and one holder class. Binding treats them the
            // same way.
            case SelectViewHolder.TYPE_SELECT:
            case SelectViewHolder.TYPE_SELECTABLE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);

            case SearchViewHolder.TYPE_SEARCHABLE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search, parent, false);
                return new SearchViewHolder(view);

            case DescriptionViewHolder.TYPE_TEXTAREA:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(view);

            case SwitchViewHolder.TYPE_SWITCH:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(view);

            case InputViewHolder.TYPE_INPUT:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(view);

            case PhotoViewHolder.TYPE_PHOTO:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(view);

            case PriceViewHolder.TYPE_PRICE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price, parent, false);
                return new PriceViewHolder(view);

            case PostAdHolder.TYPE_POST_AD:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(view);

            case RangeViewHolder.TYPE_RANGE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(view);

            case YoutubeViewHolder.TYPE_YOUTUBE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_youtube, parent, false);
                return new YoutubeViewHolder(view);

            case LabelCheckedViewHolder.TYPE_LABEL_CHECKED:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(view);

            case TitleViewHolder.TYPE_TITLE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_title, parent, false);
                return new TitleViewHolder(view);

            case ChooseLogoViewHolder.TYPE_CHOOSE_LOGO:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_choose_logo, parent, false);
                return new ChooseLogoViewHolder(view);

            case CompanyDescriptionViewHolder.TYPE_COMPANY_TEXTAREA:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_company_textarea, parent, false);
                return new CompanyDescriptionViewHolder(view);

            case ChooseBannerViewHolder.TYPE_CHOOSE_BANNER:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_choose_banner, parent, false);
                return new ChooseBannerViewHolder(view);

            case SocialLinkViewHolder.TYPE_SOCIAL_LINK:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_link, parent, false);
                return new SocialLinkViewHolder(view);

            case ThumbWithSubtextViewHolder.TYPE_THUMB_WITH_SUBTEXT:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb_with_label, parent, false);
                return new ThumbWithSubtextViewHolder(view);

            case ThumbCheckedLabelViewHolder.TYPE_THUMB_CHECKED_LABEL:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb_checked_label, parent, false);
                return new ThumbCheckedLabelViewHolder(view);

            case MileageViewHolder.TYPE_MILEAGE_INPUT:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_mileage, parent, false);
                return new MileageViewHolder(view);

            case AverageViewHolder.TYPE_AVERAGE_PRICE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_average_price, parent, false);
                return new AverageViewHolder(view);

            case TimePickerViewHolder.TYPE_TIMEPICKER:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_timepicker, parent, false);
                return new TimePickerViewHolder(view);

            case SubLabelViewHolder.TYPE_SUBLABEL:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_sublabel, parent, false);
                return new SubLabelViewHolder(view);

            case WelcomeMsgViewHolder.TYPE_WELCOME_MSG:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_welcome_msg, parent, false);
                return new WelcomeMsgViewHolder(view);


            case MakeViewHolder.TYPE_MAKE:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_make, parent, false);
                return new MakeViewHolder(view);

            case PriceDeviationViewHolder.TYPE_PRICE_DEVIATION:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price_deviation, parent, false);
                return new PriceDeviationViewHolder(view);
            case BodyMapViewHolder.TYPE_BODYMAP:
                //pass parent context
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_bodymap, parent, false);
                return new BodyMapViewHolder(view);

            // A type with no case here gets no holder. Every type code placed in the map therefore
            // needs a case above as well as a branch in onBindViewHolder.
            default:
                return null;
        }
    }

    /**
     * Fills one reused holder from the item at position. The per-type switch sets texts and
     * images, and in some branches installs fresh listeners that capture position. A common tail
     * then applies card margins from rowPosition, the error or white background from valStatus,
     * the selected state and visibility. Holders are recycled, so many branches explicitly reset
     * state a previous item may have left behind, such as end icons, filters, typefaces and
     * listeners.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An item whose value is null is skipped entirely, leaving the recycled views as they
        // were.
        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
        if (itemObj == null) {
            return;
        }

        // The card that receives margins and background in the tail. Rows without a card treatment
        // (headers, labels, thumbnails, the post button, the banner and dividers) leave it null,
        // so the tail skips them.
        CardView mHolder = null;

        // Default spacing is margin10 for the sides and margin_2 for top and bottom. The
        // label-checked branch sets margin10 to 0, and the make branch raises top and bottom to
        // margin_10, before the tail uses these values.
        int margin10 = (int) resources.getDimension(R.dimen.margin_10);
        int marginTop = (int) resources.getDimension(R.dimen.margin_2);
        int marginBottom = (int) resources.getDimension(R.dimen.margin_2);

        //keep row position to bind values on onClick event. Call filtered array object values toArray()[position]
        itemObj.adapterPosition = position;
        //check item row Type
        switch (itemObj.type) {
            // Single-line input row. When isRequired is set, the red asterisk string is appended
            // to the hint, so a hint "Year" becomes "Year " followed by that string.
            case InputViewHolder.TYPE_INPUT:
                mHolder = ((InputViewHolder) holder).cardView;

                String hintValue = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((InputViewHolder) holder).hint_txt.setHint(hintValue);

                TextInputEditText vTxt = ((InputViewHolder) holder).title_txt;
                // Removes any InputFilterMinMax a previous item added to this reused field and
                // keeps the other filters. This stops a 0 to 20 limit set for inputType 5 from
                // carrying over into a different row.
                List<InputFilter> keptFilters = new ArrayList<>();
                for (InputFilter inputFilter : vTxt.getFilters()) {
                    if (!(inputFilter instanceof InputFilterMinMax)) {
                        keptFilters.add(inputFilter);
                    }
                }
                vTxt.setFilters(keptFilters.toArray(new InputFilter[0]));

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    // setText fires the holder's TextWatcher, which writes the same text back into
                    // dataStr and calls onClick. Binding therefore reports the value once on its
                    // own.
                    vTxt.setText(itemObj.dataStr);
                } else {
                    vTxt.setText("");
                }
                // Meaning of inputType: 1 is whole numbers, 3 is decimals, 5 is decimals limited
                // to 0.0 through 20.0, and any other value is free text.
                if (itemObj.inputType == 1) {
                    vTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (itemObj.inputType == 3) {
                    vTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else if (itemObj.inputType == 5) {
                    vTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilterMinMax(0.0F, 20.0F);
                    // For code 5 the filter array is replaced outright, so only the min-max filter
                    // stays on the field while this item is bound.
                    vTxt.setFilters(FilterArray);
                } else {
                    vTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;

            // Title input with a separate header text. inputType 6 moves the hint into the field
            // itself and hides the header. The other codes mean the same as in the input row.
            case TitleViewHolder.TYPE_TITLE:
                mHolder = ((TitleViewHolder) holder).cardView;

                String hintValue2 = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((TitleViewHolder) holder).headerTitle_txt.setText(hintValue2);

                TextInputEditText titleTxt = ((TitleViewHolder) holder).title_txt;

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    titleTxt.setText(itemObj.dataStr);
                } else {
                    titleTxt.setText("");
                }

                if (itemObj.inputType == 1) {
                    titleTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (itemObj.inputType == 3) {
                    titleTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else if (itemObj.inputType == 6) {
                    titleTxt.setHint(hintValue2);
                    ((TitleViewHolder) holder).headerTitle_txt.setVisibility(View.GONE);
                    titleTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    titleTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;

            case RangeViewHolder.TYPE_RANGE:
                mHolder = ((RangeViewHolder) holder).cardView;

                // dataStr holds a JSON object with "from" and "to" strings. Clearing focus first
                // matters: the holder's watchers only report while their field is focused, so the
                // setText calls below update the views without writing back or calling onClick. A
                // malformed dataStr is swallowed and leaves the field texts as they were.
                try {
                    ((RangeViewHolder) holder).hintFrom_txt.setHint(itemObj.hint);
                    ((RangeViewHolder) holder).hintTo_txt.setHint(itemObj.title);
                    ((RangeViewHolder) holder).titleFrom_txt.clearFocus();
                    ((RangeViewHolder) holder).titleTo_txt.clearFocus();
                    // A key that is present overwrites its field. A missing key leaves whatever
                    // text the field already had, so {"from":"2000"} changes only the first field.
                    if (itemObj.dataStr != null) {
                        JSONObject dataStrJson = new JSONObject(itemObj.dataStr);
                        if (dataStrJson.has("from")) {
                            ((RangeViewHolder) holder).titleFrom_txt.setText(dataStrJson.getString("from"));
                        }
                        if (dataStrJson.has("to")) {
                            ((RangeViewHolder) holder).titleTo_txt.setText(dataStrJson.getString("to"));
                        }
                    } else {
                        ((RangeViewHolder) holder).titleFrom_txt.setText("");
                        ((RangeViewHolder) holder).titleTo_txt.setText("");
                    }
                } catch (JSONException e) {
                }
                break;

            // Price input row. Its holder's watcher passes text through Utilities.roundToThousand,
            // so the setText below is rewritten by that watcher and reported back at once.
            case PriceViewHolder.TYPE_PRICE:
                mHolder = ((PriceViewHolder) holder).cardView;

                String priceVal = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((PriceViewHolder) holder).hint_txt.setHint(priceVal);


                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    ((PriceViewHolder) holder).title_txt.setText(itemObj.dataStr);
                } else {
                    ((PriceViewHolder) holder).title_txt.setText("");
                }
                break;

            case DividerViewHolder.DIVIDER_TYPE:
                mHolder = null; //no need to add any margins to divider
                break;

            case AddUserPhoneHolder.TYPE_USER_PHONE_ADD:
                mHolder = ((AddUserPhoneHolder) holder).cardView;
                break;

            // Price deviation row: a switch shows or hides a slider, and the title shows the
            // chosen value. Both old listeners are detached before the switch is reset, so these
            // programmatic changes do not run handlers that captured another item's position.
            case PriceDeviationViewHolder.TYPE_PRICE_DEVIATION:
                mHolder = ((PriceDeviationViewHolder) holder).cardView;
                TextView title_price_deviation_txt = ((PriceDeviationViewHolder) holder).title_txt;
                Switch switch_deviation_btn = ((PriceDeviationViewHolder) holder).switch_btn;
                SeekBar slider_deviation_sb = ((PriceDeviationViewHolder) holder).slider_sb;
                title_price_deviation_txt.setEnabled(itemObj.isEnabled);
                slider_deviation_sb.setOnSeekBarChangeListener(null);
                switch_deviation_btn.setOnCheckedChangeListener(null);
                switch_deviation_btn.setChecked(false);
                ((PriceDeviationViewHolder) holder).slider_sb.setVisibility(View.GONE);
                title_price_deviation_txt.setText(resources.getString(R.string.price_deviation));
                // A stored deviation is shown only when isMashinaPlus is true. The slider works in
                // steps of ten: price_deviation 30 becomes progress 3, and the slider handler
                // below turns progress 3 back into 30.
                if (isMashinaPlus && itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    try {
                        JSONObject deviationDataObj = new JSONObject(itemObj.dataStr);
                        switch_deviation_btn.setChecked(deviationDataObj.has("price_deviation"));
                        if (deviationDataObj.has("price_deviation")) {
                            // Integer division drops the remainder, so a stored 35 shows as
                            // progress 3. If the slider is later moved, it reports a multiple of
                            // ten.
                            int statusDeviation = deviationDataObj.getInt("price_deviation");
                            ((PriceDeviationViewHolder) holder).slider_sb.setProgress(statusDeviation / 10);
                            ((PriceDeviationViewHolder) holder).slider_sb.setVisibility(View.VISIBLE);
                            title_price_deviation_txt.setText(Html.fromHtml(resources.getString(R.string.below_average_price_than, statusDeviation)));
                        }
                    } catch (JSONException e) {
                    }
                }
                // This listener is installed after the bind-time setProgress, so restoring the
                // saved value does not report it. Later changes rebuild dataStr as
                // {"price_deviation": progress * 10}, replacing any other keys, and rewrite the
                // title with that value.
                slider_deviation_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // The item is looked up again at event time, using the position
                            // captured when this listener was installed.
                            ItemObj itemObj = (ItemObj) RecycleItemObjHashListAdapter.this.filteredList.values().toArray()[position];
                            JSONObject deviationDataObj = new JSONObject();
                            int value = progress * 10;
                            deviationDataObj.put("price_deviation", value);
                            itemObj.dataStr = deviationDataObj.toString();
                            onClick.onItemClick(position, itemObj);
                            title_price_deviation_txt.setText(Html.fromHtml(resources.getString(R.string.below_average_price_than, value)));
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Without isMashinaPlus the switch is forced back off and dataStr becomes null.
                // The setChecked(false) call re-enters this listener once with false, so onClick
                // receives the cleared item twice.
                switch_deviation_btn.setOnCheckedChangeListener((buttonView, b) -> {
                    try {
                        ItemObj deviationItemObj = (ItemObj) filteredList.values().toArray()[position];
                        if (!RecycleItemObjHashListAdapter.this.isMashinaPlus) {
                            switch_deviation_btn.setChecked(false);
                            deviationItemObj.dataStr = null;
                            onClick.onItemClick(position, deviationItemObj);
                            return;
                        }
                        JSONObject deviationDataObj = new JSONObject();
                        // Resetting the slider to 1 may fire the slider handler first, which
                        // stores {"price_deviation":10}. This handler then overwrites dataStr
                        // itself. Switching on stores 10 and shows the slider. Switching off
                        // stores the empty object "{}", which shows the switch off on the next
                        // bind.
                        slider_deviation_sb.setProgress(1);
                        if (b) {
                            slider_deviation_sb.setVisibility(View.VISIBLE);
                            int defaultValue = 10;
                            deviationDataObj.put("price_deviation", defaultValue);
                            title_price_deviation_txt.setText(Html.fromHtml(resources.getString(R.string.below_average_price_than, defaultValue)));
                        } else {
                            slider_deviation_sb.setVisibility(View.GONE);
                            title_price_deviation_txt.setText(resources.getString(R.string.price_deviation));
                        }
                        deviationItemObj.dataStr = deviationDataObj.toString();
                        onClick.onItemClick(position, deviationItemObj);
                    } catch (JSONException e) {
                    }
                });
                break;

            case HeaderViewHolder.TYPE_HEADER:
                ((HeaderViewHolder) holder).mTitle.setText(itemObj.title);
                break;

            // YouTube link row. selectedData holds the thumbnail address that is loaded into the
            // image, and dataStr holds the link text. Once a thumbnail is known the field is
            // locked and the clear button shown. Otherwise the field is editable, and the image
            // and button are hidden.
            case YoutubeViewHolder.TYPE_YOUTUBE:
                mHolder = ((YoutubeViewHolder) holder).cardView;

                TextInputEditText videoLink_txt = ((YoutubeViewHolder) holder).title_txt;
                ImageView youtube_thumbnail = ((YoutubeViewHolder) holder).youtube_thumbnail;
                ImageButton clear_btn = ((YoutubeViewHolder) holder).clear_btn;

                String youTubeVideoUrl = itemObj.selectedData;
                if (youTubeVideoUrl == null || (youTubeVideoUrl != null && youTubeVideoUrl.isEmpty())) {
                    videoLink_txt.setEnabled(true);
                    youtube_thumbnail.setVisibility(View.GONE);
                    clear_btn.setVisibility(View.GONE);
                } else {
                    youtube_thumbnail.setVisibility(View.VISIBLE);
                    clear_btn.setVisibility(View.VISIBLE);
                    Ion.with(youtube_thumbnail)
                            .placeholder(R.drawable.no_image_square)
                            .error(R.drawable.no_image_square)
                            .load(itemObj.selectedData);

                    // setText below also fires the holder's debounced watcher. A saved link that
                    // passes Utilities.isYoutubeUrl can therefore be sent for validation again
                    // about 500 ms after binding.
                    videoLink_txt.setEnabled(false);
                    videoLink_txt.setText(itemObj.dataStr);
                }

                break;

            case HeaderCheckedViewHolder.TYPE_HEADER_CHECKED:
                ((HeaderCheckedViewHolder) holder).title_txt.setText(itemObj.title);
                break;

            // Checkbox row. dataStr must be JSON with an int "id" and may carry a "key". The id is
            // kept in the checkbox tag for the listener. If "id" is missing, the exception skips
            // the checked-state and listener setup below.
            case LabelCheckedViewHolder.TYPE_LABEL_CHECKED:
                mHolder = ((LabelCheckedViewHolder) holder).cardView;
                ((LabelCheckedViewHolder) holder).title_txt.setText(itemObj.title);
                CheckBox checkbox_btn = ((LabelCheckedViewHolder) holder).checkbox_btn;

                try {
                    JSONObject dataObj2 = new JSONObject();
                    int itemId = 0;
                    String itemKey = "";
                    if (itemObj.dataStr != null) {
                        dataObj2 = new JSONObject(itemObj.dataStr);
                        itemId = dataObj2.getInt("id");
                        if (dataObj2.has("key")) {
                            itemKey = dataObj2.getString("key");
                        }
                    }
                    checkbox_btn.setTag(itemId);

                    // The old listener is removed before unchecking, so resetting a recycled box
                    // does not report against another row's item.
                    checkbox_btn.setOnCheckedChangeListener(null);
                    checkbox_btn.setChecked(false);

                    if (selectedData != null) {

                        // Items whose key contains "configuration" match on both the stored key
                        // and the id, through Utilities.findObjByIdAndKeyFromJSON. All other items
                        // match on id alone: id 7 is checked if any element of selectedData has
                        // "id": 7.
                        if (itemObj.key.contains("configuration")) {
                            JSONObject selectedObj = Utilities.findObjByIdAndKeyFromJSON(selectedData, itemKey, itemId);
                            if (selectedObj != null) {
                                checkbox_btn.setChecked(true);
                            }
                        } else {
                            for (int i = 0; i < selectedData.length(); i++) {
                                JSONObject jsnobject = selectedData.getJSONObject(i);
                                if (itemId == jsnobject.getInt("id")) {
                                    checkbox_btn.setChecked(true);
                                }
                            }
                        }
                    }

                    // Merges the new state into the item's existing JSON. For example,
                    // {"id":7,"key":"x"} checked becomes
                    // {"id":7,"key":"x","status":true,"name":<title>}. The id comes from the tag,
                    // so it stays an Integer.
                    checkbox_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        try {
                            ItemObj itemObj1 = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject dataObj = new JSONObject();
                            if (itemObj.dataStr != null) {
                                dataObj = new JSONObject(itemObj1.dataStr);
                            }
                            dataObj.put("status", buttonView.isChecked());
                            dataObj.put("id", buttonView.getTag());
                            dataObj.put("name", itemObj1.title);
                            itemObj1.dataStr = dataObj.toString();
                            onClick.onItemClick(position, itemObj1);
                        } catch (JSONException e) {
                        }
                    });

                } catch (JSONException e) {
                }

                // This row sits flush. With margin10 at 0 the tail gives it no side margins, and
                // any rowPosition code that uses margin10 for top or bottom gets 0 there too.
                margin10 = 0;
                break;
            // Thumbnail row with a checkbox. dataStr must parse as JSON with "name" and "id". A
            // parse failure skips the rest of this branch and leaves those views as the recycled
            // holder had them.
            case ThumbCheckedLabelViewHolder.TYPE_THUMB_CHECKED_LABEL:
                mHolder = null;


                try {
                    JSONObject dataObj = new JSONObject(itemObj.dataStr);
                    ((ThumbCheckedLabelViewHolder) holder).title_txt.setText(dataObj.getString("name"));
                    // The URL is taken from the "medium" entry only when "image" parses as a JSON
                    // object; other values leave imagePath empty. Without an image, a drawable
                    // named from key and id is shown, so key "body" with id 3 looks up "body_3".
                    // getIdentifier gives 0 for a missing name, so that resource has to exist.
                    if (dataObj.has("image") && !dataObj.isNull("image")) {

                        String imagePath = "";

                        if (Utilities.isJsonObj(dataObj.getString("image"))) {
                            JSONObject imageDataObject = dataObj.getJSONObject("image");
                            imagePath = imageDataObject.getString("medium");
                        }

                        Ion.with(((ThumbCheckedLabelViewHolder) holder).thumbnail_img)
                                .placeholder(R.drawable.no_generation)
                                .error(R.drawable.no_generation)
                                .load(imagePath);
                    } else {
                        //display drawable local image resource
                        Drawable drawable = context.getResources().getDrawable(context.getResources().getIdentifier( itemObj.key+"_"+dataObj.getInt("id"), "drawable", context.getPackageName() ));
                        ((ThumbCheckedLabelViewHolder) holder).thumbnail_img.setImageDrawable(drawable);
                    }

                    CheckBox checkbox_btn1 = ((ThumbCheckedLabelViewHolder) holder).checkbox_btn;
                    // The id is parsed again for the checkbox. The checked state matches
                    // selectedData on id only, without the configuration-key path that the
                    // label-checked row uses.
                    JSONObject dataObj2 = new JSONObject();
                    int itemId = 0;
                    try {
                        if (itemObj.dataStr != null) {
                            dataObj2 = new JSONObject(itemObj.dataStr);
                            itemId = dataObj2.getInt("id");
                        }
                        checkbox_btn1.setTag(itemId);

                        checkbox_btn1.setOnCheckedChangeListener(null);
                        checkbox_btn1.setChecked(false);

                        if (selectedData != null) {
                            for (int i = 0; i < selectedData.length(); i++) {
                                JSONObject jsnobject = selectedData.getJSONObject(i);
                                if (itemId == jsnobject.getInt("id")) {
                                    checkbox_btn1.setChecked(true);
                                }
                            }
                        }

                        checkbox_btn1.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            try {
                                ItemObj itemObj1 = (ItemObj) filteredList.values().toArray()[position];
                                JSONObject dataObj3 = new JSONObject();
                                if (itemObj.dataStr != null) {
                                    dataObj3 = new JSONObject(itemObj1.dataStr);
                                }
                                dataObj3.put("status", buttonView.isChecked());
                                dataObj3.put("id", buttonView.getTag());
                                dataObj3.put("name", itemObj1.title);
                                itemObj1.dataStr = dataObj3.toString();
                                onClick.onItemClick(position, itemObj1);
                            } catch (JSONException e) {

                            }
                        });
                    } catch (JSONException e) {

                    }

                    // When obj is set, its String.valueOf form is applied as the dimension ratio
                    // of the image holder, for example "16:9". The ConstraintSet is cloned from
                    // the current layout, so the other constraints survive.
                    if (itemObj.obj != null) {
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(((ThumbCheckedLabelViewHolder) holder).constraint_lt);
                        constraintSet.setDimensionRatio(R.id.constraint_holder_lt, String.valueOf(itemObj.obj));
                        constraintSet.applyTo(((ThumbCheckedLabelViewHolder) holder).constraint_lt);
                    }

                    // The last row, when it is not also the first, gets a 70 dp bottom margin
                    // under its title. Every other row restores the margin captured from the
                    // layout, so a holder recycled from the last slot does not keep the extra
                    // space.
                    if (position > 0 && position == filteredList.size() - 1) {
                        RelativeLayout title_rt = ((ThumbCheckedLabelViewHolder) holder).title_rt;
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title_rt.getLayoutParams();
                        params.setMargins(0, 0, 0, Utilities.dpToPx(context, 70));
                        title_rt.setLayoutParams(params);
                    } else {
                        RelativeLayout title_rt = ((ThumbCheckedLabelViewHolder) holder).title_rt;
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title_rt.getLayoutParams();
                        params.setMargins(0, 0, 0, ((ThumbCheckedLabelViewHolder) holder).titleBottomMargin);
                        title_rt.setLayoutParams(params);
                    }

                } catch (JSONException e) {
                }

                break;
            // Welcome message row. When dataStr JSON holds a non-empty "welcome_message", the
            // switch is checked and the message is shown in the field. A missing key throws, and
            // the exception is ignored.
            case WelcomeMsgViewHolder.TYPE_WELCOME_MSG:
                mHolder = ((WelcomeMsgViewHolder) holder).cardView;
                ((WelcomeMsgViewHolder) holder).welcome_msg_subdesc_txt.setText(itemObj.hint);
                Switch switch_btn = ((WelcomeMsgViewHolder) holder).switch_btn;
                switch_btn.setEnabled(itemObj.isEnabled);
                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    try {
                        JSONObject dataObj = new JSONObject(itemObj.dataStr);
                        switch_btn.setChecked(!dataObj.getString("welcome_message").isEmpty());
                        if (!dataObj.getString("welcome_message").isEmpty()) {
                            ((WelcomeMsgViewHolder) holder).welcome_msg_txt.setText(dataObj.getString("welcome_message"));
                        }
                    } catch (JSONException e) {
                    }
                }
                break;
            case SubLabelViewHolder.TYPE_SUBLABEL:
                mHolder = ((SubLabelViewHolder) holder).cardView;
                // A title may carry segments separated by "__". When there are two or more
                // segments, the second is shown: "model__Corolla" shows "Corolla". A title without
                // "__" is shown whole.
                String[] titleDescription = itemObj.title.split("__");
                String titleStr = itemObj.title;
                if (titleDescription.length > 1) {
                    titleStr = titleDescription[1];
                }
                ((SubLabelViewHolder) holder).title_txt.setText(titleStr);
                break;

            // Uses the same split as the sub-label row. The typeface is set or cleared on every
            // bind because a recycled holder may come from the "generation__anychoice" row, which
            // is bold.
            case LabelViewHolder.TYPE_LABEL:
                mHolder = null;

                String[] titleDescr = itemObj.title.split("__");
                String title = itemObj.title;
                if (titleDescr.length > 1) {
                    title = titleDescr[1];
                }

                if (itemObj.key.equals("generation__anychoice")) {
                    //set bold label if any cehoice
                    ((LabelViewHolder) holder).title_txt.setTypeface(null, Typeface.BOLD);
                } else {
                    //turn off bold font
                    ((LabelViewHolder) holder).title_txt.setTypeface(null, Typeface.NORMAL);
                }

                ((LabelViewHolder) holder).title_txt.setText(title);
                break;

            // dataStr JSON needs "name" and may have "begin", "end", "image" and "id". The
            // subtitle is "begin - end", with the generation_present string used when end is null.
            // Begin 2015 with a null end gives "2015 - " followed by that string. A null begin
            // leaves the subtitle empty.
            case ThumbWithSubtextViewHolder.TYPE_THUMB_WITH_SUBTEXT:
                mHolder = null;


                try {
                    JSONObject dataObj = new JSONObject(itemObj.dataStr);

                    String endYear = resources.getString(R.string.generation_present);
                    if (!dataObj.isNull("end")) {
                        endYear = dataObj.getString("end");
                    }

                    String subTitle = "";
                    if (!dataObj.isNull("begin")) {
                        subTitle = dataObj.getString("begin") + " - " + endYear;
                    }

                    ((ThumbWithSubtextViewHolder) holder).title_txt.setText(dataObj.getString("name"));
                    ((ThumbWithSubtextViewHolder) holder).subtitle_txt.setText(subTitle);

                    if (dataObj.has("image") && !dataObj.isNull("image")) {

                        String imagePath = "";

                        if (Utilities.isJsonObj(dataObj.getString("image"))) {
                            JSONObject imageDataObject = dataObj.getJSONObject("image");
                            imagePath = imageDataObject.getString("medium");
                        }

                        Ion.with(((ThumbWithSubtextViewHolder) holder).thumbnail_img)
                                .placeholder(R.drawable.no_generation)
                                .error(R.drawable.no_generation)
                                .load(imagePath);
                    } else {
                        //display drawable local image resource
                        Drawable drawable = context.getResources().getDrawable(context.getResources().getIdentifier( itemObj.key+"_"+dataObj.getInt("id"), "drawable", context.getPackageName() ));
                        ((ThumbWithSubtextViewHolder) holder).thumbnail_img.setImageDrawable(drawable);
                    }

                    if (itemObj.obj != null) {
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(((ThumbWithSubtextViewHolder) holder).constraint_lt);
                        constraintSet.setDimensionRatio(R.id.constraint_holder_lt, String.valueOf(itemObj.obj));
                        constraintSet.applyTo(((ThumbWithSubtextViewHolder) holder).constraint_lt);
                    }

                } catch (JSONException e) {
                }

                break;

            // Label with an icon. The image and background are cleared and the size is restored
            // from values captured when the holder was created. The local-icon branch below
            // resizes the view to 36 dp, and a recycled holder would otherwise keep that size.
            case LabelWithThumbViewHolder.TYPE_LABEL_WITH_THUMB:
                mHolder = null;
                ((LabelWithThumbViewHolder) holder).title_txt.setText(itemObj.title);
                ImageView thumbView = ((LabelWithThumbViewHolder) holder).thumb_ico;
                thumbView.setImageDrawable(null);
                thumbView.setBackground(null);
                ViewGroup.LayoutParams thumbLp = thumbView.getLayoutParams();
                thumbLp.width = ((LabelWithThumbViewHolder) holder).thumbWidth;
                thumbLp.height = ((LabelWithThumbViewHolder) holder).thumbHeight;
                thumbView.setLayoutParams(thumbLp);

                JSONObject dataObj = new JSONObject();
                try {
                    dataObj = new JSONObject(itemObj.dataStr);
                    // A non-null "logo" is loaded remotely. Without one, only the fuel,
                    // transmission and gear_box keys get a local drawable named key_id (for
                    // example "fuel_2"), set as the background. Other keys show no icon.
                    if (dataObj.has("logo") && !dataObj.isNull("logo")) {
                        Ion.with(((LabelWithThumbViewHolder) holder).thumb_ico)
                                .placeholder(R.drawable.no_image_square)
                                .error(R.drawable.no_image_square)
                                .load(dataObj.getString("logo"));
                    } else {
                        List<String> keys = Arrays.asList("fuel", "transmission", "gear_box" );
                        if(keys.contains(itemObj.key)) {
                            Drawable drawable = context.getResources().getDrawable(context.getResources().getIdentifier(itemObj.key+"_"+dataObj.getInt("id"), "drawable", context.getPackageName() ));
                            ImageView thumb_ico = ((LabelWithThumbViewHolder) holder).thumb_ico;
                            ViewGroup.LayoutParams lp = thumb_ico.getLayoutParams();
                            lp.height = Utilities.dpToPx(context, 36);
                            lp.width = Utilities.dpToPx(context, 36);
                            thumb_ico.setLayoutParams(lp);
                            thumb_ico.setBackground(drawable);
                        }
                    }
                } catch (JSONException e) {
                }
                break;

            // Switch row. The info button is hidden first and shown again only for the "blur" key,
            // where it opens a dialog inflated through the Activity's inflater. hint must be
            // non-null because isEmpty is called on it.
            case SwitchViewHolder.TYPE_SWITCH:
                mHolder = ((SwitchViewHolder) holder).cardView;
                ((SwitchViewHolder) holder).title_txt.setText(itemObj.title);
                Switch switchBtn = ((SwitchViewHolder) holder).switch_btn;

                ((SwitchViewHolder) holder).about_btn.setVisibility(View.GONE);
                try {
                    switchBtn.setEnabled(itemObj.isEnabled);
                    if (!itemObj.hint.isEmpty()) {
                        ((SwitchViewHolder) holder).hint_txt.setText(itemObj.hint);
                        ((SwitchViewHolder) holder).hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        //disable hint
                        ((SwitchViewHolder) holder).hint_txt.setVisibility(View.GONE);
                    }

                    // status defaults to off when dataStr is null. A dataStr without a boolean
                    // "status" throws and skips the rest, including the tag and the info button.
                    // The bind-time setChecked does not report, because the holder's listener
                    // ignores changes the user did not press.
                    boolean status = false;
                    if (itemObj.dataStr != null) {
                        JSONObject dataObj2 = new JSONObject(itemObj.dataStr);
                        status = dataObj2.getBoolean("status");
                    }

                    // The title is kept in the tag so the listener can send it as "value".
                    switchBtn.setTag(itemObj.title);
                    switchBtn.setChecked(status);
                    if(itemObj.key.equals("blur")) {
                        ((SwitchViewHolder) holder).about_btn.setVisibility(View.VISIBLE);
                        ((SwitchViewHolder) holder).about_btn.setOnClickListener(v -> {
                            // A new dialog is built on every tap from dialog_about_blur_photo. A
                            // touch outside the dialog dismisses it.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                            int dialogLayout = R.layout.dialog_about_blur_photo;
                            dialogBuilder.setView(inflater.inflate(dialogLayout, null));
                            AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                        });
                    }
                } catch (JSONException e) {
                }

                break;

            case PhotoViewHolder.TYPE_PHOTO:
                mHolder = ((PhotoViewHolder) holder).cardView;
                break;

            // Only the key "postad" shows the terms text, which opens the agreement page under
            // BuildConfig.SITE_URL. Other button rows hide it, so a recycled holder does not keep
            // it.
            case PostAdHolder.TYPE_POST_AD:
                final PostAdHolder postAdHolder = ((PostAdHolder) holder);
                postAdHolder.postad_btn.setText(itemObj.title);
                if(itemObj.key.equals("postad")) {
                    Spanned text = Html.fromHtml(context.getResources().getString(R.string.terms_agreement));
                    postAdHolder.terms_agreement_txt.setText(text);
                    postAdHolder.terms_agreement_txt.setOnClickListener(v -> {
                        Utilities.openURL(context, BuildConfig.SITE_URL + "/agreement/#point4");
                    });
                    postAdHolder.terms_agreement_txt.setVisibility(View.VISIBLE);
                } else {
                    postAdHolder.terms_agreement_txt.setVisibility(View.GONE);
                }
                break;

            // Dropdown row. The title is the chosen value, and isEnabled decides whether the field
            // accepts taps.
            case SelectViewHolder.TYPE_SELECTABLE:
            case SelectViewHolder.TYPE_SELECT:
            case 15:
                mHolder = ((SelectViewHolder) holder).cardView;
                ((SelectViewHolder) holder).input_txt.setText(itemObj.title);
                ((SelectViewHolder) holder).input_txt.setEnabled(itemObj.isEnabled);

                String hintValue3 = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((SelectViewHolder) holder).hint_txt.setHint(hintValue3);
                // A custom clear icon is shown only when isShowClearIcon is set and the title is
                // non-empty. Its click reports position -1 with the item, unlike the field tap,
                // which passes the real position. The else branch removes the icon and its
                // listener from recycled holders.
                if (itemObj.isShowClearIcon && !itemObj.title.isEmpty()) {
                    //allow displaying clear icon button
                    Drawable clearIcon = new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_cancel)
                        .colorRes(R.color.md_grey_50)
                        .sizeDp(20);
                    ((SelectViewHolder) holder).hint_txt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    ((SelectViewHolder) holder).hint_txt.setEndIconDrawable(clearIcon);
                    ((SelectViewHolder) holder).hint_txt.setEndIconOnClickListener(view -> {
                        ItemObj selectIObj = (ItemObj) filteredList.values().toArray()[position];
                        onClick.onItemClick(-1, selectIObj);
                    });
                } else {
                    ((SelectViewHolder) holder).hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    ((SelectViewHolder) holder).hint_txt.setEndIconOnClickListener(null);
                }

                break;

            // Search row. A saved query is put back without submitting it. With no saved query,
            // the inline suggestion list is emptied and the query cleared.
            case SearchViewHolder.TYPE_SEARCHABLE:
                mHolder = ((SearchViewHolder) holder).cardView;

                TextView hint = ((SearchViewHolder) holder).hint_txt;
                SearchView searchView_txt = ((SearchViewHolder) holder).searchView_txt;

                if (!itemObj.hint.isEmpty()) {
                    hint.setText(itemObj.hint);
                    hint.setVisibility(View.VISIBLE);
                } else {
                    //disable hint
                    hint.setVisibility(View.GONE);
                }

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    searchView_txt.setQuery(itemObj.dataStr, false);
                } else {
                    ((SearchViewHolder) holder).adapterArray.clear();
                    ((SearchViewHolder) holder).adapter.notifyDataSetChanged();
                    searchView_txt.setQuery("", false);
                }

                // valStatus is reset to empty before the tail reads it, so this row is always
                // painted white, never with the error colour.
                itemObj.valStatus = "";
                break;

            case SocialLinkViewHolder.TYPE_SOCIAL_LINK:
                mHolder = ((SocialLinkViewHolder) holder).cardView;

                ((SocialLinkViewHolder) holder).label_txt.setText("https://" + itemObj.key + ".com/");

                String siteVal = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((SocialLinkViewHolder) holder).headerTitle_txt.setText(siteVal);

                TextInputEditText siteTxt = ((SocialLinkViewHolder) holder).title_txt;

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    siteTxt.setText(itemObj.dataStr);
                } else {
                    siteTxt.setText("");
                }
                if (itemObj.inputType == 1) {
                    siteTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (itemObj.inputType == 3) {
                    siteTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    siteTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;

            // Company description row. A non-empty title becomes the field's hint. A null dataStr
            // leaves the field's text untouched. Any non-null value, empty included, is set and
            // fires the holder's watcher.
            case CompanyDescriptionViewHolder.TYPE_COMPANY_TEXTAREA:
                mHolder = ((CompanyDescriptionViewHolder) holder).cardView;

                String compDescTitle = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((CompanyDescriptionViewHolder) holder).headerTitle_txt.setText(compDescTitle);

                if (!itemObj.title.isEmpty()) {
                    ((CompanyDescriptionViewHolder) holder).description_txt.setHint(itemObj.title);
                }

                if (itemObj.dataStr != null) {
                    ((CompanyDescriptionViewHolder) holder).description_txt.setText(itemObj.dataStr);
                }
                break;

            // Plain textarea. The hint, with the required asterisk, is set only when hint is
            // non-empty.
            case DescriptionViewHolder.TYPE_TEXTAREA:
                mHolder = ((DescriptionViewHolder) holder).cardView;

                if (!itemObj.hint.isEmpty()) {
                    String descrVal = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                    ((DescriptionViewHolder) holder).description_txt.setHint(descrVal);
                }

                if (itemObj.dataStr != null) {
                    ((DescriptionViewHolder) holder).description_txt.setText(itemObj.dataStr);
                }
                break;

            // Banner picker. dataStr holds the image location to load. No card is assigned, so the
            // tail applies no margins or background to this row.
            case ChooseBannerViewHolder.TYPE_CHOOSE_BANNER:
                String chooseBanTitle = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((ChooseBannerViewHolder) holder).title_txt.setText(chooseBanTitle);
                if (itemObj.dataStr != null) {
                    Ion.with(context)
                            .load(itemObj.dataStr)
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, myBitmap) -> {
                                // On a load error the exception is printed and dataStr is kept, so
                                // the next bind of this row tries the load again.
                                if (e != null) {
                                    e.printStackTrace();
                                    return;
                                }
                                ((ChooseBannerViewHolder) holder).banner_img.setImageBitmap(myBitmap); //set bitmap into ImageView
                                // dataStr is cleared once the bitmap is set, so later binds skip the load
                                // and the ImageView keeps the picture. The load runs in the background
                                // and the bitmap is set when Ion returns it.
                                itemObj.dataStr = null;
                            });
                }
                break;

            // Logo picker. It loads like the banner picker, but its card takes part in the margin
            // and background tail.
            case ChooseLogoViewHolder.TYPE_CHOOSE_LOGO:
                mHolder = ((ChooseLogoViewHolder) holder).cardView;

                String chooseLogoTitle = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                ((ChooseLogoViewHolder) holder).title_txt.setText(chooseLogoTitle);
                if (itemObj.dataStr != null) {
                    Ion.with(context)
                            .load(itemObj.dataStr)
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, myBitmap) -> {
                                // A failed load keeps dataStr, so the next bind retries it.
                                if (e != null) {
                                    e.printStackTrace();
                                    return;
                                }
                                ((ChooseLogoViewHolder) holder).user_image_img.setImageBitmap(myBitmap); //set bitmap into ImageView
                                itemObj.dataStr = null;
                            });
                }

                break;
            // Auto-up time row: a switch turns the feature on and the field holds the time.
            // dataStr JSON looks like {"is_autoup":1,"autoup_time":"9:05"}.
            case TimePickerViewHolder.TYPE_TIMEPICKER:

                TextInputEditText input_txt = ((TimePickerViewHolder) holder).input_txt;
                input_txt.setEnabled(itemObj.isEnabled);

                mHolder = ((TimePickerViewHolder) holder).cardView;

                String hintValue5 = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                TextInputLayout hint_txt = ((TimePickerViewHolder) holder).hint_txt;
                hint_txt.setHint(hintValue5);

                Switch switch_pick_time_btn = ((TimePickerViewHolder) holder).switch_btn;
                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    try {
                        // Restoring the switch here is not a press, so any listener call it causes
                        // only shows or hides the time field and does not rewrite dataStr. A
                        // non-empty autoup_time is shown. An empty one leaves the field's previous
                        // text.
                        JSONObject dataObj1 = new JSONObject(itemObj.dataStr);
                        //display switch btn status
                        switch_pick_time_btn.setChecked(dataObj1.getInt("is_autoup") == 1);

                        if (!dataObj1.getString("autoup_time").isEmpty()) {
                            ((TimePickerViewHolder) holder).input_txt.setText(dataObj1.getString("autoup_time"));
                        }

                    } catch (JSONException e) {
                    }
                }

                // The clear-text end icon appears only when isShowClearIcon and isEnabled are both
                // true.
                if (itemObj.isShowClearIcon && itemObj.isEnabled) {
                    hint_txt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                } else {
                    hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                }


                // The end-icon listener is set on every bind and reports -1 with the item.
                hint_txt.setEndIconOnClickListener(view -> {
                    ItemObj itemObj1 = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(-1, itemObj1);
                });


                break;
            // Body map row, built once per item: obj caches the AdCarBodyMap, so later binds of
            // the same item skip construction. When selectedData is a JSON object it supplies the
            // saved selection; otherwise an empty object is used.
            case BodyMapViewHolder.TYPE_BODYMAP:
                mHolder = ((BodyMapViewHolder) holder).cardView;
                WebView bodymap_wv = ((BodyMapViewHolder) holder).webview;
                try {
                    if(itemObj.obj == null && itemObj.dataStr != null) {
                        JSONObject bodymapJSON = new JSONObject(itemObj.dataStr);
                        AdCarBodyMap adCarBodyMap = new AdCarBodyMap(bodymapJSON, bodymap_wv, context);
                        JSONObject selectedJSON = new JSONObject();
                        if(itemObj.selectedData != null && Utilities.isJsonObj(itemObj.selectedData)) {
                            selectedJSON = new JSONObject(itemObj.selectedData);
                        }
                        // filterStr must hold a decimal integer, because Integer.valueOf throws
                        // NumberFormatException otherwise and only JSONException is caught here.
                        adCarBodyMap.loadBody(Integer.valueOf(itemObj.filterStr), selectedJSON, true);
                        // obj is set before the callback and button are wired, so every later bind
                        // of this item sees a non-null obj and skips this whole block.
                        itemObj.obj = adCarBodyMap;
                        // Selections made in the body map are stored as selectedData text, and the
                        // same map object is reported with the item.
                        adCarBodyMap.setCallback((bodyTitle, bodySelectedData) -> {
                            ItemObj itObj = (ItemObj) filteredList.values().toArray()[position];
                            itObj.selectedData = bodySelectedData.toString();
                            itObj.obj = adCarBodyMap;
                            onClick.onItemClick(position, itObj);
                        });


                        ((BodyMapViewHolder) holder).select_all_btn.setOnClickListener(v -> {
                            // The select-all link calls showEditBodyMapDialog with an empty
                            // string, an empty JSON object and true. Its listener is attached only
                            // when the map is first built.
                            adCarBodyMap.showEditBodyMapDialog("", new JSONObject(), true);
                        });
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " +e);
                }
                break;

            // Mileage row. dataStr JSON holds "value" and an optional "selectedIndex". Index 0
            // selects the km button and any other index selects miles, so
            // {"value":120000,"selectedIndex":1} shows miles.
            case MileageViewHolder.TYPE_MILEAGE_INPUT:
                mHolder = ((MileageViewHolder) holder).cardView;
                String hintValueMileage = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                TextInputLayout licence_hint_txt = ((MileageViewHolder) holder).hint_txt;
                licence_hint_txt.setHint(hintValueMileage);

                TextInputEditText mileage_txt = ((MileageViewHolder) holder).input_txt;
                SegmentedGroup mileage_unit_sg = ((MileageViewHolder) holder).mileage_unit_sg;

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    try {

                        JSONObject mileageData = new JSONObject(itemObj.dataStr);
                        if(mileageData.has("selectedIndex")) {
                            int mileageUnitSelectedIndex = mileageData.getInt("selectedIndex");
                            // Checking a different segment fires the holder's segment listener,
                            // which reports the value with the newly chosen unit.
                            mileage_unit_sg.check(mileageUnitSelectedIndex == 0 ? R.id.km_btn : R.id.miles_btn);
                        }
                        // setText here runs the holder's watcher, which sends the value again with
                        // the unit currently checked.
                        mileage_txt.setText(mileageData.getString("value"));
                    } catch (JSONException e) {
                    }
                } else {
                    mileage_txt.setText("");
                }

                break;

            // dataStr is HTML and is rendered through Html.fromHtml. An empty or null value clears
            // the text.
            case AverageViewHolder.TYPE_AVERAGE_PRICE:
                mHolder = ((AverageViewHolder) holder).cardView;
                TextView average_txt = ((AverageViewHolder) holder).title_txt;
                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    average_txt.setText(Html.fromHtml(itemObj.dataStr));
                } else {
                    average_txt.setText("");
                }

                break;

            // VIN row. The title fills the text beside the field, and dataStr fills the field
            // itself.
            case VincodeViewHolder.TYPE_VINCODE:

                mHolder = ((VincodeViewHolder) holder).cardView;
                String hintValueVin = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                TextInputLayout vin_hint_txt = ((VincodeViewHolder) holder).hint_txt;
                vin_hint_txt.setHint(hintValueVin);

                TextInputEditText vin_txt = ((VincodeViewHolder) holder).input_txt;
                TextView vin_bonus_txt = ((VincodeViewHolder) holder).vin_bonus_txt;
                vin_bonus_txt.setText(itemObj.title);

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    vin_txt.setText(itemObj.dataStr);
                } else {
                    vin_txt.setText("");
                }
                break;

            case PlateViewHolder.TYPE_PLATE:

                mHolder = ((PlateViewHolder) holder).cardView;
                String hintValue4 = itemObj.isRequired ? itemObj.hint + " " + resources.getString(R.string.asteriskred) : itemObj.hint;
                TextInputLayout plate_hint_txt = ((PlateViewHolder) holder).hint_txt;
                plate_hint_txt.setHint(hintValue4);

                TextInputEditText plate_txt = ((PlateViewHolder) holder).input_txt;

                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    plate_txt.setText(itemObj.dataStr);
                } else {
                    plate_txt.setText("");
                }
                break;

            // Make and generation row. A non-empty hint is the chosen make, shown at 13 sp with
            // the add-generation link visible. An empty hint restores 16 sp and hides that link.
            case MakeViewHolder.TYPE_MAKE:
                mHolder = ((MakeViewHolder) holder).cardView;
                TextView subheader_txt = ((MakeViewHolder) holder).subheader_txt;

                TextInputLayout make_hint_txt = ((MakeViewHolder) holder).hint_txt;
                TextInputEditText make_input_txt = ((MakeViewHolder) holder).input_txt;

                //generation paramaters
                TextInputLayout generation_hint_txt = ((MakeViewHolder) holder).generation_hint_txt;
                TextInputEditText generation_input_txt = ((MakeViewHolder) holder).generation_input_txt;

                RelativeLayout add_make_rt = ((MakeViewHolder) holder).add_make_rt;
                RelativeLayout add_generation_rt = ((MakeViewHolder) holder).add_generation_rt;

                // Both top and bottom spacing become margin_10 for this row; marginBottom is
                // copied from marginTop at the end of the branch.
                marginTop = (int) resources.getDimension(R.dimen.margin_10);


                if (!itemObj.hint.isEmpty()) {
                    make_input_txt.setText(itemObj.hint);
                    make_input_txt.setTextSize(13); //set smaller hint text
                    add_generation_rt.setVisibility(View.VISIBLE);
                } else {
                    make_input_txt.setText("");
                    make_input_txt.setTextSize(16);
                    add_generation_rt.setVisibility(View.GONE);
                }

                // A non-empty title shows the subheader and the make field with its clear icon,
                // uses the title as the hint, and hides the add-make link. An empty title reverses
                // all four.
                if (!itemObj.title.isEmpty()) {
                    subheader_txt.setVisibility(View.VISIBLE);
                    //is include, title holds make_txt param
                    make_hint_txt.setHint(itemObj.title);

                    make_hint_txt.setEndIconVisible(true);
                    make_hint_txt.setVisibility(View.VISIBLE);

                    add_make_rt.setVisibility(View.GONE);
                } else {
                    subheader_txt.setVisibility(View.GONE);
                    make_hint_txt.setEndIconVisible(false);
                    make_hint_txt.setVisibility(View.GONE);

                    add_make_rt.setVisibility(View.VISIBLE);
                }
                // The make clear icon sets subkey "make" and reports -1. Taps on the field itself
                // set subkey "" and report the real position, so the receiver can tell which part
                // was acted on.
                make_hint_txt.setEndIconOnClickListener(view -> {
                    ItemObj selectIObj = (ItemObj) filteredList.values().toArray()[position];
                    selectIObj.subkey = "make";
                    onClick.onItemClick(-1, selectIObj);
                });


                //condition to display Model and Generation or exclude_from
                if (itemObj.valStatus.isEmpty()) {
                    //display model & generation
                    subheader_txt.setText(resources.getString(resources.getIdentifier("make_model_generation",
                            "string", context.getPackageName())));
                    // Reached only when valStatus is empty, which selects the
                    // make_model_generation subheader. Any other valStatus, "error" included,
                    // shows exclude_from_search and hides the generation part, and "error" also
                    // paints the card red in the tail. A null obj keeps the generation part
                    // editable, and a defaultTitle fills the generation field and hides its add
                    // link.
                    if ( itemObj.obj == null) {

                        if ( itemObj.defaultTitle != null && !itemObj.defaultTitle.isEmpty()) {
                            //if there is default title
                            generation_input_txt.setText(itemObj.defaultTitle);
                            add_generation_rt.setVisibility(View.GONE);

                            generation_hint_txt.setVisibility(View.VISIBLE);
                        } else {
                            generation_hint_txt.setVisibility(View.GONE);
                        }

                        generation_hint_txt.setEndIconVisible(true);
                        String itemKey = "generation";
                        // The generation clear icon sets subkey "generation" and reports -1.
                        generation_hint_txt.setEndIconOnClickListener(view -> {
                            ItemObj selectIObj = (ItemObj) filteredList.values().toArray()[position];
                            selectIObj.subkey = itemKey;
                            onClick.onItemClick(-1, selectIObj);
                        });
                    } else {
                        add_generation_rt.setVisibility(View.GONE);
                        generation_hint_txt.setVisibility(View.GONE);
                    }

                }
                else {
                    //otherwise clean "Model & generation" field
                    subheader_txt.setText(resources.getString(resources.getIdentifier("exclude_from_search",
                            "string", context.getPackageName())));
                    add_generation_rt.setVisibility(View.GONE);
                    generation_hint_txt.setVisibility(View.GONE);
                }

                marginBottom = marginTop;

                break;
            default:
                mHolder = null;
                break;
        }

        //set cardview margins
        if (mHolder != null) {
            // Margins come from rowPosition. Every code keeps margin10 on both sides except 6 and
            // 7, which have none. Code 1 adds marginTop and code 4 adds margin10 at the top. Code
            // 2 adds marginBottom and code 5 adds nine times margin10 at the bottom. Code 3 adds
            // both marginTop and marginBottom, and code 7 only a margin10 bottom. With a 10 dp
            // margin_10, code 5 leaves 90 dp below the card.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mHolder.getLayoutParams();
            if (itemObj.rowPosition == 1) {
                params.setMargins(margin10, marginTop, margin10, 0);
            } else if (itemObj.rowPosition == 4) {
                params.setMargins(margin10, margin10, margin10, 0);
            } else if (itemObj.rowPosition == 2) {
                params.setMargins(margin10, 0, margin10, marginBottom);
            } else if (itemObj.rowPosition == 5) {
                params.setMargins(margin10, 0, margin10, margin10 * 9);
            } else if (itemObj.rowPosition == 3) {
                params.setMargins(margin10, marginTop, margin10, marginBottom);
            } else if (itemObj.rowPosition == 6) {
                params.setMargins(0, 0, 0, 0);
            } else if (itemObj.rowPosition == 7) {
                params.setMargins(0, 0, 0, margin10);
            } else {
                params.setMargins(margin10, 0, margin10, 0);
            }

            // setMargins changes the params object in place, so this layout request is what makes
            // the new margins take effect.
            mHolder.requestLayout();

            //check valid status and set cardview bg color based on it
            if (itemObj.valStatus.equals("error")) {
                // valStatus "error" gives the error fill. Any other value resets the card to
                // white, so recycled cards lose a previous error. valStatus must be non-null here.
                mHolder.setBackgroundColor(resources.getColor(R.color.error_fill));
            } else {
                mHolder.setBackgroundColor(resources.getColor(R.color.white));
            }
        }

        //highlight selected row if list-item selected
        holder.itemView.setSelected(itemObj.selectedIndex == position);

        //hide or show recyclerView list item
        if (itemObj.isHidden) {
            // A hidden row keeps its slot in the adapter but collapses to 0 by 0 layout params.
            // The visible branch restores full width and wrap height because the holder may have
            // been hidden before.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Divider rows bind nothing and get no card margins.
         */
        public static final int DIVIDER_TYPE = 28;

        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }


    //Select and multiselect dropdown row
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        /**
         * Codes 2 and 6 both use this holder. Tapping the field reports the item at the holder's
         * current adapter position.
         */
        public static final int TYPE_SELECT = 2;
        public static final int TYPE_SELECTABLE = 6;
        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;

        private final CardView cardView;

        public SelectViewHolder(View itemView) {
            super(itemView);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Listeners installed in holder constructors read getAdapterPosition when the event
            // happens. Listeners installed during binding instead capture the position as it was
            // at bind time.
            input_txt.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });

        }
    }

    //Label header row - if value not selected
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        /**
         * Plain label. The whole row is the tap target.
         */
        public static final int TYPE_LABEL = 5;
        private final TextView title_txt;
        private final CardView cardView;

        public LabelViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });

        }
    }

    /**
     * Sub-label. It has the same tap behaviour as the label, but its card takes part in the margin
     * tail.
     */
    public class SubLabelViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_SUBLABEL = 51;
        private final TextView title_txt;
        private final CardView cardView;

        public SubLabelViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });

        }
    }

    /**
     * Tapping anywhere on the row toggles the checkbox. That runs the change listener attached in
     * onBindViewHolder, which reports the new state.
     */
    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_LABEL_CHECKED = 12;
        private final TextView title_txt;
        private final CheckBox checkbox_btn;
        private final CardView cardView;

        public LabelCheckedViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(view -> {
                checkbox_btn.toggle();
            });

        }
    }

    public class LabelWithThumbViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_LABEL_WITH_THUMB = 25;
        private final TextView title_txt;
        private final ImageView thumb_ico;
        private final int thumbWidth;
        private final int thumbHeight;

        public LabelWithThumbViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            thumb_ico = itemView.findViewById(R.id.thumb_ico);
            // The thumbnail size is read once from the inflated layout, so binding can undo the 36
            // dp resize used for local icons.
            thumbWidth = thumb_ico.getLayoutParams().width;
            thumbHeight = thumb_ico.getLayoutParams().height;

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });

        }
    }

    //textarea row
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Textarea whose watcher stores the raw, untrimmed text at the holder's current position
         * on every edit.
         */
        public static final int TYPE_TEXTAREA = 3;
        private final EditText description_txt;
        private final CardView cardView;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            description_txt = itemView.findViewById(R.id.description_txt);

            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString();
                    onClick.onItemClick(position, itemObj);
                }
            });

            // While a finger is on the field, the parent is asked not to intercept touches, so the
            // multi-line text scrolls instead of the list. ACTION_UP hands control back.
            // ACTION_MASK strips pointer-index bits from the action. Returning false lets the
            // EditText still handle the event normally.
            description_txt.setOnTouchListener((view, event) -> {
                if (view.getId() == R.id.description_txt) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            });

        }
    }


    /**
     * Company textarea. Unlike the plain textarea, its watcher trims the text before storing it,
     * so leading and trailing spaces never reach dataStr.
     */
    public class CompanyDescriptionViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_COMPANY_TEXTAREA = 41;
        private final EditText description_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public CompanyDescriptionViewHolder(View itemView) {
            super(itemView);
            description_txt = itemView.findViewById(R.id.description_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString().trim();
                    onClick.onItemClick(position, itemObj); //send back result
                }
            });

            description_txt.setOnTouchListener((view, event) -> {
                if (view.getId() == R.id.description_txt) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            });

        }
    }


    //input row
    public class InputViewHolder extends RecyclerView.ViewHolder {
        /**
         * Input holder. Its watcher copies every edit, including text set during binding, into
         * dataStr and reports it.
         */
        public static final int TYPE_INPUT = 1;
        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public InputViewHolder(View itemView) {
            super(itemView);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString();
                    onClick.onItemClick(position, itemObj); //send back result
                }
            });

        }
    }


    //input row - price
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Price input whose watcher rewrites the text it receives.
         */
        public static final int TYPE_PRICE = 14;
        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public PriceViewHolder(View itemView) {
            super(itemView);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // The watcher detaches itself before setText and reattaches afterwards.
                    // Otherwise setText would call afterTextChanged again from inside itself, over
                    // and over.
                    title_txt.removeTextChangedListener(this);


                    try {
                        String originalString = editable.toString();

                        String finalString = Utilities.roundToThousand(originalString);

                        title_txt.setText(finalString);
                        // setText moves the cursor, so it is put back at the end of the new text.
                        title_txt.setSelection(title_txt.getText().length());

                        int position = getAdapterPosition();
                        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                        itemObj.dataStr = finalString;
                        onClick.onItemClick(position, itemObj); //send back result

                    } catch (NumberFormatException nfe) {
                        // If Utilities.roundToThousand throws NumberFormatException, the raw text
                        // is stored and reported unchanged.
                        ItemObj itemObj2 = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                        itemObj2.dataStr = editable.toString();
                        onClick.onItemClick(getAdapterPosition(), itemObj2); //send back result
                    }

                    title_txt.addTextChangedListener(this);


                }


            });

        }
    }

    /**
     * Holds the deviation switch, slider and plus image. Binding fills and wires the first two.
     * The title starts with the plain price_deviation string.
     */
    public class PriceDeviationViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_PRICE_DEVIATION = 54;
        private final TextView title_txt;
        private final Switch switch_btn;
        private final CardView cardView;
        private final SeekBar slider_sb;
        private final ImageView mashina_plus_img;

        public PriceDeviationViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            cardView = itemView.findViewById(R.id.cardview);
            slider_sb = itemView.findViewById(R.id.slider_sb);
            mashina_plus_img = itemView.findViewById(R.id.mashina_plus_img);
            title_txt.setText(resources.getString(R.string.price_deviation));

            // Taps on the plus image are reported only while isMashinaPlus is false, read at tap
            // time.
            mashina_plus_img.setOnClickListener(v -> {
                if(!isMashinaPlus) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, itemObj);
                }
            });

        }
    }

    //option group row
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        /**
         * Switch row holder.
         */
        public static final int TYPE_SWITCH = 7;

        private final TextView title_txt;
        private final TextView hint_txt;

        private final CardView cardView;
        private final Switch switch_btn;
        private final ImageButton about_btn;

        public SwitchViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            cardView = itemView.findViewById(R.id.cardview);
            about_btn = itemView.findViewById(R.id.about_btn);
            switch_btn = itemView.findViewById(R.id.switch_btn);


            switch_btn.setOnCheckedChangeListener((switchBtn, checked) -> {
                try {
                    // Only presses by the user are reported; a programmatic setChecked during
                    // binding leaves dataStr alone. A press stores
                    // {"status":checked,"value":<title from the tag>}, replacing any earlier
                    // dataStr.
                    if (!switchBtn.isPressed()) {
                        return;
                    }

                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    JSONObject obj = new JSONObject();
                    obj.put("status", checked);
                    obj.put("value", switchBtn.getTag());
                    itemObj.dataStr = obj.toString();
                    onClick.onItemClick(position, itemObj);
                    switch_btn.setChecked(checked);
                } catch (JSONException e) {
                }
            });

        }
    }


    //photo row
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_PHOTO = 4;
        private final CardView cardView;
        private final LinearLayout addPhotoLayout;
        private final FlowLayout flowLayout;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            addPhotoLayout = itemView.findViewById(R.id.addPhotoLayout);
            flowLayout = itemView.findViewById(R.id.photoWrapper);

            // At creation, if the context's simple class name is EditAdActivity, the initial
            // photos are added to this holder's flow layout. This runs once per created holder,
            // not on each bind.
            if (context.getClass().getSimpleName().equals("EditAdActivity")) {
                ((EditAdActivity) context).addInitialPhotos(flowLayout);
            }

            addPhotoLayout.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                // The flow layout is handed over in obj together with the tap.
                itemObj.obj = flowLayout;
                onClick.onItemClick(position, itemObj);
            });

        }
    }

    //add user phone button row
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        /**
         * Button row. The button tap reports the row.
         */
        public static final int TYPE_USER_PHONE_ADD = 23;
        private final CardView cardView;
        private final Button add_btn;

        public AddUserPhoneHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            add_btn = itemView.findViewById(R.id.button_btn);
            add_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });
        }
    }

    //post-ad button row
    public class PostAdHolder extends RecyclerView.ViewHolder {
        /**
         * Submit button row. The label comes from the title during binding.
         */
        public static final int TYPE_POST_AD = 8;
        private final Button postad_btn;
        private final TextView terms_agreement_txt;

        public PostAdHolder(View itemView) {
            super(itemView);
            postad_btn = itemView.findViewById(R.id.postad_btn);
            terms_agreement_txt = itemView.findViewById(R.id.terms_agreement_txt);
            postad_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });
        }
    }


    //search dropdown row
    public class SearchViewHolder extends RecyclerView.ViewHolder implements RecycleViewAdapter.OnItemClicked {
        /**
         * Search row with its own inline suggestion list, an inner RecycleViewAdapter over
         * adapterArray. Picks from that list come back through this holder's onItemClick. Clearing
         * adapterArray and notifying the inner adapter empties the list.
         */
        public static final int TYPE_SEARCHABLE = 26;
        private final CardView cardView;
        private final RecycleViewAdapter adapter;
        private final RecyclerView recyclerView;
        private final boolean isMultiple = false;
        public List<ItemObj> adapterArray = new ArrayList<>();
        private ListView searchListView;
        private TextView hint_txt;
        private JSONArray selectedData;
        private JSONArray jsonArray;
        private LinkedHashMap<String, JSONObject> categoryChildrenMap;
        private final SearchView searchView_txt;
        public ItemObj itemObj;
        public LinkedHashMap<String, ItemObj> items;

        public SearchViewHolder(View itemView) {
            super(itemView);

            searchView_txt = itemView.findViewById(R.id.searchView_txt);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            cardView = itemView.findViewById(R.id.cardview);
            this.adapter = new RecycleViewAdapter(context, adapterArray);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);

            recyclerView = itemView.findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            this.adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            // Gaining focus with an empty query empties the suggestions.
            searchView_txt.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
                if (hasFocus && searchView_txt.getQuery().length() < 1) {
                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();
                }
            });

            searchView_txt.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String s) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                     // Each keystroke stores the query (or null when it is empty), sets
                     // anyChoiceStr to "on" and reports. Returning false leaves SearchView's
                     // default handling in place.
                     if(s.isEmpty()) {
                        itemObj.dataStr = null;
                    } else {
                         itemObj.dataStr = searchView_txt.getQuery().toString();
                     }
                    itemObj.anyChoiceStr = "on";
                    onClick.onItemClick(position, itemObj);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    // Submitting empties the suggestions, stores the query, drops focus and
                    // reports the row.
                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    itemObj.dataStr = searchView_txt.getQuery().toString();
                    itemObj.anyChoiceStr = "on";
                    searchView_txt.clearFocus();
                    onClick.onItemClick(position, itemObj);
                    return false;
                }
            });

        }

        /**
         * A picked suggestion fills this row's item: the suggestion's title becomes dataStr, and
         * its dataStr becomes filterStr. The row's own adapter position is the one reported.
         */
        @Override
        public void onItemClick(int position, ItemObj itemObj) {
            int selectedItemPosition = getAdapterPosition();
            ItemObj obj = (ItemObj) filteredList.values().toArray()[selectedItemPosition];

            //clear search array
            adapterArray.clear();
            adapter.setData(adapterArray);
            adapter.notifyDataSetChanged();

            obj.dataStr = itemObj.title;
            //set search string in filterStr
            obj.filterStr = itemObj.dataStr;
            searchView_txt.clearFocus();

            onClick.onItemClick(selectedItemPosition, obj);

        }
    }

    /**
     * Time picker holder: a switch, and a field that opens a 24-hour time dialog when tapped.
     */
    public class TimePickerViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_TIMEPICKER = 43;

        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final Switch switch_btn;
        private final CardView cardView;
        private final TextView header_txt;

        public TimePickerViewHolder(View itemView) {
            super(itemView);
            hint_txt = itemView.findViewById(R.id.hint_txt);

            header_txt = itemView.findViewById(R.id.header_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            cardView = itemView.findViewById(R.id.cardview);

            input_txt.setOnClickListener(view -> {
                getAdapterPosition();
                showTimePickerDialog(input_txt);
            });

            // Changes that are not presses, such as those from binding, only sync the field's
            // visibility. A press stores is_autoup as 1 or 0 and resets autoup_time to empty,
            // giving for example {"is_autoup":1,"autoup_time":""}, so a time picked earlier is
            // dropped.
            switch_btn.setOnCheckedChangeListener((switchBtn, checked) -> {
                try {
                    // Changes made while binding only update the time field's visibility.
                    if (!switchBtn.isPressed()) {
                        hint_txt.setVisibility(checked ? View.VISIBLE : View.GONE);
                        return;
                    }

                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    JSONObject pickerObj = new JSONObject();
                    pickerObj.put("is_autoup", checked ? 1 : 0);
                    pickerObj.put("autoup_time", "");
                    itemObj.dataStr = pickerObj.toString();
                    onClick.onItemClick(position, itemObj);

                    if (checked) {
                        hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        hint_txt.setVisibility(View.GONE);
                    }
                    switch_btn.setChecked(checked);

                } catch (JSONException e) {
                }
            });
        }

        /**
         * Opens the dialog at the time already in the field when that text splits on ":" into at
         * least two parts, so "9:05" opens at 9 and 5. Otherwise it uses the device's current hour
         * and minute.
         */
        private void showTimePickerDialog(TextInputEditText input) {

            String time_value = input.getText().toString();
            String[] time_separate = time_value.split(":");
            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minutes = Calendar.getInstance().get(Calendar.MINUTE);
            if (time_separate.length > 1) {
                hours = Integer.valueOf(time_separate[0]);
                minutes = Integer.valueOf(time_separate[1]);
            }
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, (timePicker, selectedhour, selectedminute) -> {
                try {

                    // Only minutes are zero-padded: 9 and 5 give "9:05", and 14 and 30 give
                    // "14:30". The picked time is stored together with the switch's current state
                    // and shown in the field.
                    String selected_time = selectedhour + ":" + (selectedminute < 10 ? "0" + selectedminute : String.valueOf(selectedminute));
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    JSONObject pickerObj = new JSONObject();
                    pickerObj.put("is_autoup", switch_btn.isChecked() ? 1 : 0);
                    pickerObj.put("autoup_time", selected_time);
                    itemObj.dataStr = pickerObj.toString();
                    input.setText(selected_time);
                    onClick.onItemClick(position, itemObj);

                } catch (JSONException e) {
                }
            }, hours, minutes, true);
            // Launch Time Picker Dialog
            timePickerDialog.show();
        }
    }

    /**
     * Welcome message holder. A switch shows the message field, and the text itself is reported on
     * every edit.
     */
    public class WelcomeMsgViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_WELCOME_MSG = 52;
        private final TextView welcome_msg_subdesc_txt;
        private final TextInputLayout welcome_msg_hint_txt;
        private final TextView header_txt;
        private final TextInputEditText welcome_msg_txt;
        private final Switch switch_btn;
        private final CardView cardView;


        public WelcomeMsgViewHolder(View itemView) {
            super(itemView);
            welcome_msg_subdesc_txt = itemView.findViewById(R.id.welcome_msg_subdesc_txt);
            welcome_msg_hint_txt = itemView.findViewById(R.id.welcome_msg_hint_txt);
            header_txt = itemView.findViewById(R.id.header_txt);
            welcome_msg_txt = itemView.findViewById(R.id.welcome_msg_txt);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            cardView = itemView.findViewById(R.id.cardview);
            // Any switch change reports twice: first with dataStr "{}", then with
            // {"welcome_message": text}. Turning the switch off hides the field and sends an empty
            // message, while the typed text stays in the field.
            switch_btn.setOnCheckedChangeListener((switchBtn, checked) -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    JSONObject pickerObj = new JSONObject();
                    itemObj.dataStr = pickerObj.toString();
                    onClick.onItemClick(position, itemObj);

                    String welcome_message = welcome_msg_txt.getText().toString();
                    if (checked) {
                        welcome_msg_hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        welcome_msg_hint_txt.setVisibility(View.GONE);
                        welcome_message = "";
                    }

                    pickerObj.put("welcome_message", welcome_message);
                    switch_btn.setChecked(checked);
                    itemObj.dataStr = pickerObj.toString();
                    onClick.onItemClick(position, itemObj);

                } catch (JSONException e) {
                }
            });
            welcome_msg_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        int position = getAdapterPosition();
                        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject pickerObj = new JSONObject();
                        // Each edit stores only the welcome_message key, for example
                        // {"welcome_message":"Hello"}.
                        pickerObj.put("welcome_message", s.toString());
                        itemObj.dataStr = pickerObj.toString();
                        onClick.onItemClick(position, itemObj);

                    } catch (JSONException e) {
                    }
                }
            });
        }
    }


    //title header row
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Type 0, which is also the fallback getItemViewType returns for a missing entry. Tapping
         * the header reports it.
         */
        public static final int TYPE_HEADER = 0;
        private final TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });
        }
    }

    /**
     * Thumbnail with a title and a year subtitle. Tapping the row reports it.
     */
    public class ThumbWithSubtextViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_THUMB_WITH_SUBTEXT = 45;
        private final TextView title_txt;
        private final TextView subtitle_txt;
        private final ImageView thumbnail_img;
        private final ConstraintLayout constraint_lt;
        private final RelativeLayout constraint_holder_lt;

        public ThumbWithSubtextViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            subtitle_txt = itemView.findViewById(R.id.subtitle_txt);
            thumbnail_img = itemView.findViewById(R.id.thumbnail_img);
            constraint_lt = itemView.findViewById(R.id.constraint_lt);
            constraint_holder_lt = itemView.findViewById(R.id.constraint_holder_lt);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });
        }
    }

    public class ThumbCheckedLabelViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_THUMB_CHECKED_LABEL = 50;
        private final TextView title_txt;
        private final CheckBox checkbox_btn;
        private final ImageView thumbnail_img;
        private final ConstraintLayout constraint_lt;
        private final RelativeLayout constraint_holder_lt;
        private final RelativeLayout title_rt;
        private final int titleBottomMargin;

        public ThumbCheckedLabelViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            thumbnail_img = itemView.findViewById(R.id.thumbnail_img);
            constraint_lt = itemView.findViewById(R.id.constraint_lt);
            constraint_holder_lt = itemView.findViewById(R.id.constraint_holder_lt);
            title_rt = itemView.findViewById(R.id.title_rt);
            // The title block's bottom margin is read once from the layout, so binding can restore
            // it after giving the last row 70 dp.
            titleBottomMargin = ((ViewGroup.MarginLayoutParams) title_rt.getLayoutParams()).bottomMargin;

            // Row taps toggle the checkbox, which reports through the listener set during binding.
            itemView.setOnClickListener(view -> {
                checkbox_btn.toggle();
            });
        }
    }

    /**
     * Mileage holder: a number field and a km/miles segmented control. Both report through
     * sendData.
     */
    public class MileageViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_MILEAGE_INPUT = 46;

        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final SegmentedGroup mileage_unit_sg;
        private final CardView cardView;

        public MileageViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            mileage_unit_sg = itemView.findViewById(R.id.mileage_unit_sg);

            // Switching units sends the current text again, with index 0 for km or 1 for miles.
            mileage_unit_sg.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.km_btn) {
                    sendData(0, input_txt.getText().toString());
                } else if (checkedId == R.id.miles_btn) {
                    sendData(1, input_txt.getText().toString());
                }
            });


            input_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Detaches itself as the price watcher does, because setText below would
                    // otherwise re-enter it.
                    input_txt.removeTextChangedListener(this);
                    try {
                        String originalString = editable.toString();

                        String finalString = Utilities.roundToThousand(originalString);

                        input_txt.setText(finalString);
                        input_txt.setSelection(input_txt.getText().length());
                        // Any checked state other than km, including no selection, counts as miles
                        // (1).
                        int selectedIdx = (mileage_unit_sg.getCheckedRadioButtonId() == R.id.km_btn) ? 0 : 1;
                        sendData(selectedIdx, finalString);

                    } catch (NumberFormatException nfe) {

                    }
                    input_txt.addTextChangedListener(this);
                }
            });
        }

        /**
         * Strips spaces and parses the text as an int, so "120 000" becomes 120000, and an empty
         * string becomes 0. It then stores, for example, {"value":120000,"selectedIndex":0} and
         * reports the row.
         */
        private void sendData(int selectedIndex, String value) {
            try {
                int intVal;
                intVal = value.isEmpty() ? 0 : Integer.valueOf(value.replaceAll(" ", ""));
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                JSONObject itemData = new JSONObject();
                itemData.put("value", intVal);
                itemData.put("selectedIndex", selectedIndex);
                itemObj.dataStr = itemData.toString();
                onClick.onItemClick(position, itemObj);
            } catch (JSONException e) {
            }
        }
    }


    //Header with Checkboxes
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Header with a checkbox. Only the title is set during binding.
         */
        public static final int TYPE_HEADER_CHECKED = 13;
        private final TextView title_txt;

        public HeaderCheckedViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            CheckBox checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
        }
    }

    //Average price row
    public class AverageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Average price row. Tapping it reports the row.
         */
        public static final int TYPE_AVERAGE_PRICE = 47;

        private final TextView title_txt;
        private final CardView cardView;

        public AverageViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });
        }
    }

    //Row type body map
    public class BodyMapViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_BODYMAP = 48;

        private final TextView title_txt;
        private final CardView cardView;
        private WebView webview;
        private TextView select_all_btn;

        public BodyMapViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            webview = itemView.findViewById(R.id.bodymap_webview);
            select_all_btn = itemView.findViewById(R.id.select_all_btn);
            // Adds the underline paint flag to the select-all text on top of its existing flags.
            select_all_btn.setPaintFlags(select_all_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, itemObj);
            });
        }
    }

    //Row type plate
    public class PlateViewHolder extends RecyclerView.ViewHolder {
        /**
         * Plate number holder. Every edit, including the bind-time setText, is stored raw and
         * reported.
         */
        public static final int TYPE_PLATE = 20;

        private final CardView cardView;
        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;

        public PlateViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);

            input_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString();
                    onClick.onItemClick(position, itemObj); //send back result
                }
            });
        }
    }


    //Row type Vincode
    public class VincodeViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_VINCODE = 19;
        private final TextView vin_bonus_txt;
        private final CardView cardView;
        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;

        public VincodeViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            vin_bonus_txt = itemView.findViewById(R.id.vin_bonus_txt);

            input_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString();
                    // Each VIN edit also sets inputType to 0 on the item before reporting.
                    itemObj.inputType = 0;
                    onClick.onItemClick(position, itemObj); //send back result
                }
            });

        }
    }

    //Row type Social link
    public class SocialLinkViewHolder extends RecyclerView.ViewHolder {
        /**
         * Social link holder. Edits are trimmed before they are stored.
         */
        public static final int TYPE_SOCIAL_LINK = 42;

        private final TextView label_txt;
        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public SocialLinkViewHolder(View itemView) {
            super(itemView);

            label_txt = itemView.findViewById(R.id.label_txt);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString().trim();
                    onClick.onItemClick(position, itemObj); //send back result
                }
            });

        }
    }

    //Row type header - Main Title
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Title holder. Edits are trimmed before they are stored.
         */
        public static final int TYPE_TITLE = 10;

        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public TitleViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString().trim();
                    onClick.onItemClick(position, itemObj); //send back result
                }
            });

        }
    }

    //Row type range - from/to inputs
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        /**
         * From/to range holder with a clear icon on each side.
         */
        public static final int TYPE_RANGE = 11;
        private final TextInputLayout hintFrom_txt;
        private final TextInputEditText titleFrom_txt;
        private final TextInputLayout hintTo_txt;
        private final TextInputEditText titleTo_txt;
        private final CardView cardView;

        public RangeViewHolder(View itemView) {
            super(itemView);

            hintFrom_txt = itemView.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = itemView.findViewById(R.id.titleFrom_txt);
            hintTo_txt = itemView.findViewById(R.id.hintTo_txt);
            titleTo_txt = itemView.findViewById(R.id.titleTo_txt);
            cardView = itemView.findViewById(R.id.cardview);

            titleFrom_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Reports only while this field has focus, so the programmatic setText during
                    // binding, which follows clearFocus, is ignored. The payload pairs the new
                    // value with the other field's current text: typing 2005 with 2010 in the
                    // other field gives {"from":"2005","to":"2010"}.
                    if(titleFrom_txt.isFocused()) {
                        try {
                            int position = getAdapterPosition();
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject dataStrJson = new JSONObject();
                            dataStrJson.put("from", editable.toString());
                            dataStrJson.put("to", titleTo_txt.getText());
                            itemObj.dataStr = dataStrJson.toString();
                            onClick.onItemClick(position, itemObj);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            // Clearing the "from" side stores an empty "from" alongside the current "to" and
            // reports -1 instead of the position.
            hintFrom_txt.setEndIconOnClickListener(view -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    JSONObject dataStrJson = new JSONObject();
                    dataStrJson.put("from", "");
                    dataStrJson.put("to", titleTo_txt.getText());
                    itemObj.dataStr = dataStrJson.toString();
                    onClick.onItemClick(-1, itemObj);
                } catch (JSONException e) {
                }

            });


            titleTo_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Mirrors the "from" watcher, with the roles of the two fields swapped.
                    if(titleTo_txt.isFocused()) {
                        try {
                            int position = getAdapterPosition();
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject dataStrJson = new JSONObject();
                            dataStrJson.put("from", titleFrom_txt.getText());
                            dataStrJson.put("to", editable.toString());
                            itemObj.dataStr = dataStrJson.toString();
                            onClick.onItemClick(position, itemObj);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            // Clearing "to" mirrors the "from" side and also reports -1.
            hintTo_txt.setEndIconOnClickListener(view -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    JSONObject dataStrJson = new JSONObject();
                    dataStrJson.put("from", titleFrom_txt.getText());
                    dataStrJson.put("to", "");
                    itemObj.dataStr = dataStrJson.toString();
                    onClick.onItemClick(-1, itemObj);
                } catch (JSONException e) {
                }
            });

        }
    }


    //Row type youtube link
    public class YoutubeViewHolder extends RecyclerView.ViewHolder {
        /**
         * YouTube link holder. isVideoFired blocks a second validation while one is in flight and
         * is reset when the request ends.
         */
        public static final int TYPE_YOUTUBE = 9;

        private final CardView cardView;
        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final ImageView youtube_thumbnail;
        private final ImageButton clear_btn;
        private boolean isVideoFired = false;

        public YoutubeViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            youtube_thumbnail = itemView.findViewById(R.id.youtube_thumbnail);
            clear_btn = itemView.findViewById(R.id.clear_btn);

            title_txt.addTextChangedListener(new TextWatcher() {
                // Debounce: each edit cancels the pending check and schedules a new one 500 ms
                // later on the main thread, so only the last edit in a burst is checked.
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                // The pending delayed check, kept so the next edit can cancel it before it runs.
                private Runnable workRunnable;

                @Override
                public void afterTextChanged(Editable editable) {

                    handler.removeCallbacks(workRunnable);
                    // Position and item are captured when the edit happens, not when the delayed
                    // check runs.
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                    workRunnable = () -> {

                        String youtubeVideoUrl = editable.toString();
                        // A non-empty text that Utilities.isYoutubeUrl accepts is stored, reported
                        // and then validated. Anything else, including any edit while a validation
                        // is in flight, hides the thumbnail and the clear button.
                        if (!youtubeVideoUrl.isEmpty() && !isVideoFired && Utilities.isYoutubeUrl(youtubeVideoUrl)) {
                            itemObj.dataStr = youtubeVideoUrl;
                            onClick.onItemClick(position, itemObj);
                            //validate youtube video
                            youtubeLinkPressed(itemObj, position, youtube_thumbnail, title_txt);
                        } else {
                            youtube_thumbnail.setVisibility(View.GONE);
                            clear_btn.setVisibility(View.GONE);
                        }
                    };
                    handler.postDelayed(workRunnable, 500);
                }
            });

            // The end icon and the clear button both reset the row. The field is re-enabled and
            // emptied, dataStr and selectedData become null, and the holder's itemView goes in obj
            // with the report.
            hint_txt.setEndIconOnClickListener(view -> {
                youtube_thumbnail.setVisibility(View.GONE);
                clear_btn.setVisibility(View.GONE);
                title_txt.setEnabled(true);
                title_txt.setText("");
                int position = getAdapterPosition();
                ItemObj itemObj1 = (ItemObj) filteredList.values().toArray()[position];
                itemObj1.dataStr = null;
                itemObj1.selectedData = null;
                itemObj1.obj = itemView;
                onClick.onItemClick(position, itemObj1);
            });

            clear_btn.setOnClickListener(view -> {
                youtube_thumbnail.setVisibility(View.GONE);
                clear_btn.setVisibility(View.GONE);
                title_txt.setEnabled(true);
                title_txt.setText("");
                int position = getAdapterPosition();
                ItemObj itemObj1 = (ItemObj) filteredList.values().toArray()[position];
                itemObj1.dataStr = null;
                itemObj1.selectedData = null;
                itemObj1.obj = itemView;
                onClick.onItemClick(position, itemObj1);
            });

        }

        /**
         * POSTs {"url": <stored link>} as a raw JSON body through ApiRestClient. Only a JSON
         * object response whose "outcome" is "success" counts. Its "data" is loaded as the
         * thumbnail, the field is locked, the clear button is shown and the item is reported
         * again.
         */
        private void youtubeLinkPressed(ItemObj itemObj,
                                        int position,
                                        ImageView imageView,
                                        TextInputEditText title_txt) {
            if (!isVideoFired) {
                isVideoFired = true;
            }
            JSONObject reqBody = new JSONObject();
            try {
                reqBody.put("url", itemObj.dataStr);
            } catch (JSONException e) {
            }

            ApiRestClient.postJsonBodyRaw(context, "/public/validate/youtube", reqBody, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                    try {
                        if (res != null && res.has("outcome") && res.getString("outcome").equals("success")) {
                            String youtubeImageUrl = res.getString("data");
                            Ion.with(imageView)
                                    .placeholder(R.drawable.no_image_square)
                                    .error(R.drawable.no_image_square)
                                    .load(youtubeImageUrl);

                            //disable input field
                            imageView.setVisibility(View.VISIBLE);
                            title_txt.setEnabled(false);
                            clear_btn.setVisibility(View.VISIBLE);
                            onClick.onItemClick(position, itemObj);
                        }
                    } catch (JSONException e) {
                    }
                    // The JSON-object success callback and both failure callbacks clear the flag,
                    // so a later edit can validate again.
                    isVideoFired = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    isVideoFired = false;

                }
            });
        }

    }


    //Row type Make section
    public class MakeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Make/generation holder. Both end icons share one cancel icon drawable built at creation.
         * Their click listeners are installed on each bind.
         */
        public static final int TYPE_MAKE = 49;

        private TextView subheader_txt;
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private TextInputLayout generation_hint_txt;
        private TextInputEditText generation_input_txt;
        private View divider;
        private CardView cardView;
        private RelativeLayout add_make_rt;
        private RelativeLayout add_generation_rt;

        public MakeViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            divider = itemView.findViewById(R.id.divider);
            subheader_txt = itemView.findViewById(R.id.subheader_txt);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);

            generation_hint_txt = itemView.findViewById(R.id.generation_hint_txt);
            generation_input_txt = itemView.findViewById(R.id.generation_input_txt);

            add_make_rt = itemView.findViewById(R.id.add_make_rt);
            add_generation_rt = itemView.findViewById(R.id.add_generation_rt);

            //set make field
            Drawable clearIcon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_cancel)
                    .colorRes(R.color.md_grey_50)
                    .sizeDp(20);

            hint_txt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            hint_txt.setEndIconDrawable(clearIcon);

            //set generation
            generation_hint_txt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            generation_hint_txt.setEndIconDrawable(clearIcon);

            // Taps on the make field or the add-make link set subkey "". Taps on the generation
            // field or the add-generation link set subkey "generation". All of them report the
            // real position, so the receiver knows which part was tapped.
            input_txt.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                itemObj.subkey = "";
                onClick.onItemClick(position, itemObj);
            });
            add_make_rt.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                itemObj.subkey = "";
                onClick.onItemClick(position, itemObj);
            });
            generation_input_txt.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                itemObj.subkey = "generation";
                onClick.onItemClick(position, itemObj);
            });
            add_generation_rt.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                itemObj.subkey = "generation";
                onClick.onItemClick(position, itemObj);
            });

        }
    }

    //Row type Choose Banner
    public class ChooseBannerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Banner picker holder. The chooser button hands over the banner ImageView in obj.
         */
        public static final int TYPE_CHOOSE_BANNER = 40;

        private final ImageView banner_img;
        private final TextView title_txt;
        private final Button choose_banner_btn;

        public ChooseBannerViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            choose_banner_btn = itemView.findViewById(R.id.choose_banner_btn);
            banner_img = itemView.findViewById(R.id.banner_img);

            choose_banner_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                itemObj.obj = banner_img;
                onClick.onItemClick(position, itemObj);
            });
        }
    }

    //Row type Choose Logo
    public class ChooseLogoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Logo picker holder. The chooser button hands over the image view in obj.
         */
        public static final int TYPE_CHOOSE_LOGO = 39;

        private final ImageView user_image_img;
        private final TextView title_txt;
        private final Button choose_logo_btn;
        private final CardView cardView;

        public ChooseLogoViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            choose_logo_btn = itemView.findViewById(R.id.choose_logo_btn);
            user_image_img = itemView.findViewById(R.id.user_image_img);

            choose_logo_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                itemObj.obj = user_image_img;
                onClick.onItemClick(position, itemObj);
            });
        }
    }


    /**
     * Counts the filtered map, so a published filter result changes the count at once.
     */
    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Filters list by title. performFiltering runs off the main thread, as Filter does, and reads
     * list there. publishResults runs on the main thread and swaps filteredList.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String searchString = charSequence.toString();
                LinkedHashMap<String, ItemObj> resultList;
                // An empty query returns the source map itself, restoring the full list.
                if (searchString.isEmpty()) {
                    resultList = list;
                } else {
                    LinkedHashMap<String, ItemObj> filteredResultsList = new LinkedHashMap<>();
                    for (Map.Entry<String, ItemObj> entry : list.entrySet()) {
                        ItemObj obj = entry.getValue();
                        // Make and model keys that are not any-choice keys are split on "__", and
                        // keyModel[2] is read, so they need three segments. Such an entry is
                        // skipped when an entry with the same first and third segments under
                        // "popular" or "all" is already in the result. With make__popular__12 kept
                        // first, make__all__12 with a matching title is dropped, so the item
                        // appears once.
                        if ((obj.key.contains("make") || obj.key.contains("model")) && !obj.key.contains("anychoice")) {
                            String[] keyModel = obj.key.split("__");
                            if (obj.type != 0 && obj.title.toLowerCase().contains(searchString.toLowerCase()) && keyModel.length > 1 && !filteredResultsList.containsKey(keyModel[0] + "__popular__" + keyModel[2]) && !filteredResultsList.containsKey(keyModel[0] + "__all__" + keyModel[2])) {
                                filteredResultsList.put(obj.key, obj);
                            }
                        } else {
                            // Other entries match on a case-insensitive title substring. Type 0,
                            // the header type, never matches in either branch.
                            if (obj.type != 0 && obj.title.toLowerCase().contains(searchString.toLowerCase())) {
                                filteredResultsList.put(obj.key, obj);
                            }
                        }
                    }
                    resultList = filteredResultsList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A null result becomes an empty map rather than null, so getItemCount and
                // position lookups keep working.
                filteredList = filterResults == null || filterResults.values == null
                        ? new LinkedHashMap<>()
                        : (LinkedHashMap<String, ItemObj>) filterResults.values;
                // The whole list is refreshed because the new map can differ at any position.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Must be called before rows are bound or touched, because listeners call onClick without
     * checking it.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * position is the row's adapter position, or -1 for clear actions. itemObj is the live entry
     * from filteredList, already updated by the row.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj itemObj);
    }
}
