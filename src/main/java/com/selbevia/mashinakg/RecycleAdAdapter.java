/*
 * Renders a form of ItemObj rows in a RecyclerView, choosing a layout and holder for each row from
 * its numeric type and writing the user's edits back into that row's ItemObj. Rows come from an
 * insertion-ordered map, and every lookup turns the shown map's values into an array and indexes
 * it by adapter position. The shown map, the click listener and the Context are static fields, so
 * the nested holders read them directly and every instance of the adapter shares them. Holders
 * store edits in dataStr, often as small JSON objects, and then report the row through
 * OnItemClicked. onBindViewHolder reads the same fields back to restore the views when holders are
 * reused, and getFilter narrows the shown rows by title.
 */
package com.selbevia.mashinakg;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Static, so one listener serves every holder and every instance of this adapter, and
     * setOnClick replaces it for all of them. Holder callbacks call it with no null check, so it
     * must be set before the user can touch a row.
     */
    private static OnItemClicked onClick;
    /**
     * Static, so the Context passed to the most recent constructor is the one every holder uses
     * for the nested adapter, image loads, the network call and the time picker dialog.
     */
    private static Context context;
    /**
     * Static map of the rows currently shown. Its insertion order defines adapter positions:
     * position n is the n-th value. The constructors and setData point it at the same map as list,
     * and publishResults swaps in a narrower one.
     */
    private static LinkedHashMap<String, ItemObj> filteredList;
    /**
     * Full, unfiltered row map. getFilter always filters from this map, so a new filter never
     * narrows an earlier filter result.
     */
    private LinkedHashMap<String, ItemObj> list;
    private Resources resources;
    /**
     * Optional array of JSON objects, each with an integer "id". A checked-label row whose id
     * appears here starts checked when it has no stored status of its own.
     */
    private JSONArray selectedData;

    /**
     * Leaves selectedData null, so checked-label rows get no preselection.
     */
    public RecycleAdAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        filteredList = list;
        resources = context.getResources();
    }

    /**
     * Same as the two-argument form, plus the preselection array that is read when type 12 rows
     * are bound.
     */
    public RecycleAdAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        filteredList = list;
        this.selectedData = selectedData;
        resources = context.getResources();
    }

    /**
     * Replaces both the full map and the shown map but does not notify. The caller must call
     * notifyDataSetChanged afterwards, or RecyclerView keeps the old count and positions.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        filteredList = list;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the row's own type number, so it must match a case in
        // onCreateViewHolder. A null map or a null value at this position falls back to 0, the
        // header layout.
        int itemViewType = 0;
        if (filteredList != null) {
            // Copies all the values into a new array on every call, so each lookup costs O(n).
            // Position n maps to the n-th inserted entry of the shown map.
            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
            if (itemObj != null) {
                itemViewType = itemObj.type;
            }
        }

        return itemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case must match a type returned by getItemViewType. Types 2, 6 and 15 share the
        // select layout, and an unlisted type yields null.
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(v);

            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(v);

            case 2:
            case 6:
            case 15:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(v);

            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(v);

            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(v);

            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(v);

            case 7:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(v);

            case 8:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(v);

            case 9:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_youtube, parent, false);
                return new YoutubeViewHolder(v);

            case 10:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_title, parent, false);
                return new TitleViewHolder(v);

            case 11:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(v);

            case 12:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(v);

            case 13:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(v);

            case 14:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price, parent, false);
                return new PriceViewHolder(v);

            case 26:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search, parent, false);
                return new SearchViewHolder(v);

            case 23:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(v);

            case 28:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_divider, parent, false);
                return new DividerViewHolder(v);

            case 39:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_choose_logo, parent, false);
                return new ChooseLogoViewHolder(v);

            case 40:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_choose_banner, parent, false);
                return new ChooseBannerViewHolder(v);

            case 41:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_company_textarea, parent, false);
                return new CompanyDescriptionViewHolder(v);

            case 42:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_link, parent, false);
                return new SocialLinkViewHolder(v);

            case 43:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_timepicker, parent, false);
                return new TimePickerViewHolder(v);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

        if (itemObj != null) {
            // margin_s is read in pixels and truncated to an int. It is the side margin and the
            // unit for the larger top and bottom margins below, and both label row types set it to
            // 0.
            int ONE_DP = (int) resources.getDimension(R.dimen.margin_s);
            // Records the filtered position at which the row was last bound, not its index in the
            // full list.
            itemObj.adapterPosition = position;

            // Stays null for row types without a card. Those rows skip the margin and error
            // colouring at the end of this method.
            CardView cardView = null;

            switch (itemObj.type) {
                case 0:
                    ((HeaderViewHolder) holder).mTitle.setText(itemObj.title);
                    break;

                case 1:
                    cardView = ((InputViewHolder) holder).cardView;

                    String hint = "";
                    // A required row gets the asteriskred string appended after a space. The
                    // hinted row types below all follow the same pattern.
                    if (itemObj.isRequired) {
                        hint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        hint = itemObj.hint;
                    }
                    ((InputViewHolder) holder).hint_txt.setHint(hint);

                    TextInputEditText inputEditText = ((InputViewHolder) holder).title_txt;
                    // Null or empty text clears the field explicitly, so a reused holder does not
                    // keep another row's text. setText also fires the holder's watcher, which
                    // writes the text back and calls the listener.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        inputEditText.setText(itemObj.dataStr);
                    } else {
                        inputEditText.setText("");
                    }

                    // inputType codes: 1 allows whole numbers, 3 allows decimal numbers, and any
                    // other value gives plain text. For example, inputType 3 lets the keyboard
                    // enter "12.5".
                    if (itemObj.inputType == 1) {
                        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (itemObj.inputType == 3) {
                        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;

                case 10:
                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                    cardView = titleViewHolder.cardView;

                    String titleHint = "";
                    if (itemObj.isRequired) {
                        titleHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        titleHint = itemObj.hint;
                    }
                    // Title rows show the hint in a separate header TextView instead of as the
                    // field's floating hint.
                    titleViewHolder.headerTitle_txt.setText(titleHint);

                    TextInputEditText titleEditText = titleViewHolder.title_txt;
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        titleEditText.setText(itemObj.dataStr);
                    } else {
                        titleEditText.setText("");
                    }

                    if (itemObj.inputType == 1) {
                        titleEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (itemObj.inputType == 3) {
                        titleEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        titleEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;

                case 2:
                case 6:
                case 15:
                    cardView = ((SelectViewHolder) holder).cardView;

                    ((SelectViewHolder) holder).input_txt.setText(itemObj.title);
                    ((SelectViewHolder) holder).input_txt.setEnabled(itemObj.isEnabled);

                    String placeholder = "";
                    if (itemObj.isRequired) {
                        placeholder = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        placeholder = itemObj.hint;
                    }

                    TextInputLayout hint_txt = ((SelectViewHolder) holder).hint_txt;
                    hint_txt.setHint(placeholder);
                    // The clear icon is shown only when isShowClearIcon is set. Otherwise the end
                    // icon is removed, which matters for holders reused from a row that had it.
                    if (itemObj.isShowClearIcon) {
                        hint_txt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // Captures the position from bind time instead of asking the holder. It
                    // reports the row with -1 in place of a position, the same value the range and
                    // time rows send from their end icons.
                    hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, itemObj);
                        }
                    });

                    break;

                case 5:
                    // A title may carry a prefix before "__", and only the segment after the first
                    // separator is shown. For example, "abc__Sedan" shows "Sedan", "a__b__c" shows
                    // "b", and a title with no "__" is shown whole.
                    String[] listStr = itemObj.title.split("__");
                    String title = itemObj.title;
                    if (listStr.length > 1) {
                        title = listStr[1];
                    }

                    LabelViewHolder labelHeader = (LabelViewHolder) holder;
                    labelHeader.title_txt.setText(title);
                    cardView = labelHeader.cardView;

                    // label rows have no side margins
                    ONE_DP = 0;
                    break;

                case 12:
                    LabelCheckedViewHolder ckeckedLabel = (LabelCheckedViewHolder) holder;
                    ckeckedLabel.title_txt.setText(itemObj.title);

                    cardView = ckeckedLabel.cardView;

                    CheckBox checkboxBtn = ckeckedLabel.checkbox_btn;
                    try {
                        // dataStr must be JSON with an integer "id". Otherwise the exception ends
                        // the block before the tag and checked state are set.
                        JSONObject jsonObject = new JSONObject(itemObj.dataStr);
                        int id = jsonObject.getInt("id");
                        // The tag carries the id so that the checkbox listener can write it back
                        // into dataStr.
                        checkboxBtn.setTag(id);

                        // Restore the stored status, or reset because the holder may come from a
                        // checked row. If the listener fires, it rewrites dataStr with the same
                        // "id" key, so later binds still parse it.
                        checkboxBtn.setChecked(jsonObject.optBoolean("status", false));

                        // Preselection applies only while the row has no status of its own, so
                        // once the listener has written "status", that value wins. For example, id
                        // 7 with selectedData [{"id":7}] and no status starts checked.
                        if (selectedData != null && !jsonObject.has("status")) {
                            for (int i = 0; i < selectedData.length(); i++) {
                                // An entry without an integer "id" throws and ends the loop along
                                // with the rest of the block.
                                if (id == selectedData.getJSONObject(i).getInt("id")) {
                                    checkboxBtn.setChecked(true);
                                }
                            }
                        }

                    } catch (JSONException e) {}

                    // checked label rows have no side margins
                    ONE_DP = 0;
                    break;

                case 13:
                    // Checked header rows only show text. Their checkbox is neither set nor
                    // listened to.
                    HeaderCheckedViewHolder headerCheckedViewHolder = (HeaderCheckedViewHolder) holder;
                    headerCheckedViewHolder.title_txt.setText(itemObj.title);
                    break;

                case 11:
                    RangeViewHolder rangeViewHolder = (RangeViewHolder) holder;
                    cardView = rangeViewHolder.cardView;

                    // The lower field's hint comes from hint and the upper field's from title.
                    // Focus is cleared before any setText, so the holder's watchers, which only
                    // act on a focused field, ignore these bind-time writes.
                    try {
                        ((RangeViewHolder) holder).hintFrom_txt.setHint(itemObj.hint);
                        ((RangeViewHolder) holder).hintTo_txt.setHint(itemObj.title);

                        ((RangeViewHolder) holder).titleFrom_txt.clearFocus();
                        ((RangeViewHolder) holder).titleTo_txt.clearFocus();

                        // dataStr is a JSON object with optional "from" and "to" strings. A
                        // missing key leaves that field's current text; for example,
                        // {"from":"1000"} sets only the lower field.
                        if (itemObj.dataStr != null) {
                            JSONObject jsonObject = new JSONObject(itemObj.dataStr);
                            if (jsonObject.has("from")) {
                                ((RangeViewHolder) holder).titleFrom_txt.setText(jsonObject.getString("from"));
                            }
                            if (jsonObject.has("to")) {
                                ((RangeViewHolder) holder).titleTo_txt.setText(jsonObject.getString("to"));
                            }
                        } else {
                            ((RangeViewHolder) holder).titleFrom_txt.setText("");
                            ((RangeViewHolder) holder).titleTo_txt.setText("");
                        }

                    } catch (JSONException e) {
                    }
                    break;

                case 3:
                    DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) holder;
                    // The setText here fires the holder's watcher, which stores the same text back
                    // and reports the row.
                    if (itemObj.dataStr != null) {
                        descriptionViewHolder.description_txt.setText(itemObj.dataStr);
                    } else {
                        descriptionViewHolder.description_txt.setText("");
                    }
                    break;

                case 39:
                    ChooseLogoViewHolder chooseLogoViewHolder = (ChooseLogoViewHolder) holder;
                    cardView = chooseLogoViewHolder.cardView;

                    String logoHint = "";
                    if (itemObj.isRequired) {
                        logoHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        logoHint = itemObj.hint;
                    }
                    chooseLogoViewHolder.title_txt.setText(logoHint);
                    // dataStr holds an image location for Ion. The load runs asynchronously and
                    // its callback writes into the holder captured at bind time.
                    if (itemObj.dataStr != null) {
                        Ion.with(context)
                                .load(itemObj.dataStr)
                                .withBitmap()
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap bitmap) {
                                        if (e != null) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        ((ChooseLogoViewHolder) holder).user_image_img.setImageBitmap(bitmap);
                                        // dataStr is cleared once the image is shown, so later binds of this
                                        // row do not load it again. The load runs in the background. On
                                        // failure the stack trace is printed and dataStr is kept.
                                        itemObj.dataStr = null;
                                    }
                                });
                    }
                    break;

                case 40:
                    // Banner rows have no card, so the margins and error colouring below never
                    // apply to them.
                    String Bannerhint = "";
                    if (itemObj.isRequired) {
                        Bannerhint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        Bannerhint = itemObj.hint;
                    }
                    ((ChooseBannerViewHolder) holder).title_txt.setText(Bannerhint);
                    // Loads the same way as the logo row, but writes the bitmap into banner_img.
                    if (itemObj.dataStr != null) {
                        Ion.with(context)
                                .load(itemObj.dataStr)
                                .withBitmap()
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap bitmap) {
                                        if (e != null) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        ((ChooseBannerViewHolder) holder).banner_img.setImageBitmap(bitmap);
                                        itemObj.dataStr = null;
                                    }
                                });
                    }
                    break;

                case 41:
                    CompanyDescriptionViewHolder companyDescriptionViewHolder = (CompanyDescriptionViewHolder) holder;
                    cardView = companyDescriptionViewHolder.cardView;
                    String companyDescriptionHint = "";
                    if (itemObj.isRequired) {
                        companyDescriptionHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        companyDescriptionHint = itemObj.hint;
                    }
                    companyDescriptionViewHolder.headerTitle_txt.setText(companyDescriptionHint);
                    // title is used as the field's hint only when it is non-empty, and it must not
                    // be null for this check.
                    if (!itemObj.title.isEmpty()) {
                        companyDescriptionViewHolder.description_txt.setHint(itemObj.title);
                    }
                    if (itemObj.dataStr != null) {
                        companyDescriptionViewHolder.description_txt.setText(itemObj.dataStr);
                    }
                    break;

                case 7:
                    SwitchViewHolder switchViewHolder = ((SwitchViewHolder) holder);
                    switchViewHolder.title_txt.setText(itemObj.title);
                    cardView = switchViewHolder.cardView;

                    // The switch defaults to off when dataStr is null. When dataStr is present, it
                    // must be JSON holding a boolean "status", or the tag and state are not set.
                    Switch switchBtn = switchViewHolder.switch_btn;
                    boolean status = false;
                    try {
                        if (itemObj.dataStr != null) {
                            JSONObject jsonObject = new JSONObject(itemObj.dataStr);
                            status = jsonObject.getBoolean("status");
                        }
                        // The row title becomes the tag, which the switch listener writes out as
                        // "value".
                        switchBtn.setTag(itemObj.title);
                        // This setChecked does not rewrite dataStr, because the switch listener
                        // acts only when the switch is pressed.
                        switchBtn.setChecked(status);

                    } catch (JSONException e) {
                    }

                    break;

                case 9:
                    YoutubeViewHolder youtubeViewHolder = (YoutubeViewHolder) holder;
                    cardView = youtubeViewHolder.cardView;

                    TextInputEditText title_txt = youtubeViewHolder.title_txt;
                    ImageView youtubeThumbnail = youtubeViewHolder.youtube_thumbnail;

                    // selectedData holds the thumbnail location. Once it is present, the link
                    // field is locked and shows the link stored in dataStr.
                    String url = itemObj.selectedData;
                    if (url != null && !url.isEmpty()) {
                        // Ion shows the no_image drawable while loading and again if the load
                        // fails.
                        Ion.with(youtubeThumbnail).placeholder(R.drawable.no_image).error(R.drawable.no_image).load(itemObj.selectedData);
                        title_txt.setEnabled(false);
                        title_txt.setText(itemObj.dataStr);
                        youtubeThumbnail.setVisibility(View.VISIBLE);
                    } else {
                        // Without a thumbnail, the field becomes editable again and the image
                        // takes no space.
                        title_txt.setEnabled(true);
                        youtubeThumbnail.setVisibility(View.GONE);
                    }

                    break;

                case 14:
                    PriceViewHolder priceViewHolder = (PriceViewHolder) holder;
                    cardView = priceViewHolder.cardView;

                    String priceHint = "";
                    if (itemObj.isRequired) {
                        priceHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        priceHint = itemObj.hint;
                    }
                    priceViewHolder.hint_txt.setHint(priceHint);

                    // setText fires the price watcher, which writes the raw text back and reports
                    // the row.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        priceViewHolder.title_txt.setText(itemObj.dataStr);
                    } else {
                        priceViewHolder.title_txt.setText("");
                    }

                    break;

                case 23:
                    // Only the card is bound, so the button row still gets the shared margins and
                    // colouring.
                    AddUserPhoneHolder addUserPhoneHolder = (AddUserPhoneHolder) holder;
                    cardView = addUserPhoneHolder.cardView;
                    break;

                case 28:
                    // Divider rows have nothing to bind.
                    break;

                case 8:
                    PostAdHolder postAdHolder = (PostAdHolder) holder;
                    // The button label comes from the row's title.
                    postAdHolder.postad_btn.setText(itemObj.title);
                    break;

                case 43:
                    TimePickerViewHolder timePickerViewHolder = (TimePickerViewHolder) holder;
                    // isEnabled controls both this field and, below, whether the clear icon may
                    // appear.
                    timePickerViewHolder.input_txt.setEnabled(itemObj.isEnabled);

                    cardView = timePickerViewHolder.cardView;

                    String autoup_time_hint = "";

                    if (itemObj.isRequired) {
                        autoup_time_hint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        autoup_time_hint = itemObj.hint;
                    }

                    TextInputLayout hint_input = timePickerViewHolder.hint_txt;
                    hint_input.setHint(autoup_time_hint);
                    Switch switch_btn = timePickerViewHolder.switch_btn;

                    // dataStr is JSON with an integer "is_autoup" and a string "autoup_time", and
                    // a missing key throws and skips the rest. For example,
                    // {"is_autoup":1,"autoup_time":"9:05"} checks the switch and shows 9:05.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        try {
                            JSONObject jsonObj = new JSONObject(itemObj.dataStr);
                            int is_autoup = jsonObj.getInt("is_autoup");

                            // Only the value 1 counts as on. setChecked runs the switch listener,
                            // but because the switch is not pressed it only updates the time
                            // field's visibility.
                            if (is_autoup == 1) {
                                switch_btn.setChecked(true);
                            } else {
                                switch_btn.setChecked(false);
                            }

                            String autoup_time = jsonObj.getString("autoup_time");
                            // An empty time leaves the field's text as it was.
                            if (!autoup_time.isEmpty()) {
                                ((TimePickerViewHolder) holder).input_txt.setText(jsonObj.getString("autoup_time"));
                            }

                        } catch (JSONException e) {
                        }

                    }

                    // The clear icon needs both flags, so a disabled row never shows it.
                    if (itemObj.isShowClearIcon && itemObj.isEnabled) {
                        hint_input.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        hint_input.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // Uses the same bind-time position capture and -1 report as the select rows.
                    hint_input.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, itemObj);
                        }
                    });

                    break;

                case 26:
                    SearchViewHolder searchViewHolder = (SearchViewHolder) holder;

                    // setQuery with false fills the box without submitting it.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        searchViewHolder.searchView_txt.setQuery(itemObj.dataStr, false);
                    } else {
                        // With no stored text, the suggestion list is emptied before the box is.
                        searchViewHolder.adapterArray.clear();
                        searchViewHolder.adapter.notifyDataSetChanged();
                        searchViewHolder.searchView_txt.setQuery("", false);
                    }
                    // Resetting valStatus here means a search row never takes the error colour,
                    // because that check runs later in this method.
                    itemObj.valStatus = "";

                    cardView = searchViewHolder.cardView;

                    break;

                case 42:
                    SocialLinkViewHolder socialLinkViewHolder = (SocialLinkViewHolder) holder;
                    cardView = socialLinkViewHolder.cardView;

                    // The label wraps the row's key in a fixed scheme prefix and suffix, and the
                    // field holds only the part the user types.
                    socialLinkViewHolder.label_txt.setText("https://" + itemObj.key + ".com/");

                    String social_link_header_hint = "";
                    if (itemObj.isRequired) {
                        social_link_header_hint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    } else {
                        social_link_header_hint = itemObj.hint;
                    }
                    socialLinkViewHolder.headerTitle_txt.setText(social_link_header_hint);

                    TextInputEditText social_link_inputEditText = socialLinkViewHolder.title_txt;
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        social_link_inputEditText.setText(itemObj.dataStr);
                    } else {
                        social_link_inputEditText.setText("");
                    }

                    if (itemObj.inputType == 1) {
                        social_link_inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (itemObj.inputType == 3) {
                        social_link_inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        social_link_inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;
            }

            // card view margins
            ViewGroup.MarginLayoutParams marginLayoutParams;
            // Side margins use ONE_DP; top and bottom margins follow rowPosition. Position 1 puts
            // 2px on top, 4 puts ONE_DP on top, 2 puts 2px below, 5 puts nine ONE_DP below, 3 puts
            // 2px on both, and anything else puts none. For example, with margin_s at 8px,
            // rowPosition 5 gives 8, 0, 8, 72.
            if (cardView != null) {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
                if (itemObj.rowPosition == 1) {
                    marginLayoutParams.setMargins(ONE_DP, 2, ONE_DP, 0);
                } else if (itemObj.rowPosition == 4) {
                    marginLayoutParams.setMargins(ONE_DP, ONE_DP, ONE_DP, 0);
                } else if (itemObj.rowPosition == 2) {
                    marginLayoutParams.setMargins(ONE_DP, 0, ONE_DP, 2);
                } else if (itemObj.rowPosition == 5) {
                    marginLayoutParams.setMargins(ONE_DP, 0, ONE_DP, ONE_DP * 9);
                } else if (itemObj.rowPosition == 3) {
                    marginLayoutParams.setMargins(ONE_DP, 2, ONE_DP, 2);
                } else {
                    marginLayoutParams.setMargins(ONE_DP, 0, ONE_DP, 0);
                }

                // The params were changed in place, so a layout pass must be requested for the new
                // margins to take effect.
                cardView.requestLayout();

                // valStatus must be non-null for rows with a card. "error" tints the card; any
                // other value resets it to white, so a reused holder loses an old error tint.
                if (itemObj.valStatus.equals("error")) {
                    cardView.setBackgroundColor(resources.getColor(R.color.error_fill));
                } else {
                    cardView.setBackgroundColor(resources.getColor(R.color.white));
                }
            }

            // The row is selected only when its stored selectedIndex equals the position it is
            // bound at now.
            holder.itemView.setSelected(itemObj.selectedIndex == position);

            // Hidden rows keep their place in the data but collapse to 0 by 0. Visible rows get
            // full width and wrapped height back, since a reused holder may have been collapsed.
            if (itemObj.isHidden) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // filteredList is static, so the count reflects whichever map was set last by any
        // instance's constructor, setData or filter.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call. Per the Filter contract, performFiltering runs on
        // a worker thread and publishResults runs on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The constraint must not be null, because it is converted to a String right away.
                String key = charSequence.toString();
                LinkedHashMap<String, ItemObj> result = list;
                // Empty text shows the full list.
                if (key.isEmpty()) {
                    result = list;
                } else {
                    LinkedHashMap<String, ItemObj> filteredMap = new LinkedHashMap<>();
                    for (Map.Entry<String, ItemObj> entry : list.entrySet()) {
                        ItemObj item = entry.getValue();
                        // Matches the title case-insensitively and always drops type 0 header
                        // rows. For example, the key "SED" keeps a row titled "Sedan" but not a
                        // header titled "Sedan".
                        if (item.type != 0 && item.title.toLowerCase().contains(key.toLowerCase())) {
                            // Entries are keyed by item.key, not the entry key. If two items share
                            // a key, the first one's position is kept but the later item is
                            // stored.
                            filteredMap.put(item.key, item);
                        }
                        // result is assigned on every pass, so with an empty list it stays list,
                        // which is also empty.
                        result = filteredMap;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the static shown map for every instance, and notifyDataSetChanged then
                // rebinds every row at its new position.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Switch row that records the user's choice as JSON in dataStr.
     */
    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private Switch switch_btn;
        private CardView cardView;

        public SwitchViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            switch_btn = itemView.findViewById(R.id.switch_btn);

            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        // Only user presses count, so the programmatic setChecked during bind
                        // passes through without writing.
                        if (compoundButton.isPressed()) {
                            int position = getAdapterPosition();
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject jsonObj = new JSONObject();
                            // Stored form is {"status":true,"value":<row title>}, which uses the
                            // same "status" key the bind step reads.
                            jsonObj.put("status", b);
                            jsonObj.put("value", compoundButton.getTag());

                            itemObj.dataStr = jsonObj.toString();
                            onClick.onItemClick(position, itemObj);
                            switch_btn.setChecked(b);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }

    /**
     * A single callback for every row kind. It receives the row's position, or -1 from the clear
     * actions, together with the ItemObj already updated with the new value.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj obj);
    }

    public void setOnClick(OnItemClicked onClick) {
        // Assigns the static field, so it takes effect for every instance and every holder already
        // created.
        this.onClick = onClick;
    }

    /**
     * Photo row that hands its photo container to the listener when tapped.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout addPhotoLayout;
        private FlowLayout flowLayout;
        private CardView cardView;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            addPhotoLayout = itemView.findViewById(R.id.addPhotoLayout);
            flowLayout = itemView.findViewById(R.id.photoWrapper);

            String className = context.getClass().getSimpleName();
            boolean isEditAd = className.equals("EditAdActivity");

            addPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    // The FlowLayout travels in itemObj.obj, so the listener receives the row's
                    // container along with the item.
                    itemObj.obj = flowLayout;
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Video-link row: it debounces typing, sends any link that passes the Utilities check to the
     * server, and shows the thumbnail the server returns.
     */
    public static class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private ImageView youtube_thumbnail;
        private CardView cardView;
        /**
         * True while a validation request is in flight. The debounce runnable skips new requests
         * until a response path resets it.
         */
        private boolean isVideoFired = false;

        public YoutubeViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            youtube_thumbnail = itemView.findViewById(R.id.youtube_thumbnail);
            title_txt.addTextChangedListener(new TextWatcher() {
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable workRunnable;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Cancels the pending check, so only text left unchanged for 500 ms gets
                    // checked. For example, five keystrokes 100 ms apart produce one check, 500 ms
                    // after the last.
                    handler.removeCallbacks(workRunnable);

                    // The position and item are taken now, when the text changes, not when the
                    // delayed check runs.
                    final int position = getAdapterPosition();
                    ItemObj object = (ItemObj) filteredList.values().toArray()[position];

                    workRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String url = editable.toString();
                            // dataStr is stored and reported before the server call, so the
                            // listener sees the link even if validation later fails.
                            if (!url.isEmpty() && !isVideoFired && Utilities.isYoutubeUrl(url)) {
                                object.dataStr = url;
                                onClick.onItemClick(position, object);
                                youtubeLinkPressed(object, position, youtube_thumbnail, title_txt);
                            }
                        }
                    };

                    handler.postDelayed(workRunnable, 500 /*delay*/);
                }
            });

            // Clearing resets the row to an empty, editable field, wipes both stored values, and
            // reports the row with the whole row view in obj.
            hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    youtube_thumbnail.setVisibility(View.GONE);
                    title_txt.setEnabled(true);
                    title_txt.setText("");

                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = null;
                    itemObj.selectedData = null;
                    itemObj.obj = itemView;
                    onClick.onItemClick(position, itemObj);
                }
            });
        }

        /**
         * Posts {"url": dataStr} to the validation endpoint. Only a JSON object reply whose
         * "outcome" equals "success" loads the thumbnail from "data", locks the field and reports
         * again.
         */
        public void youtubeLinkPressed(final ItemObj itemObj, final int position, final ImageView imageView,
                                       final TextInputEditText title_txt) {
            // Marks a request as in flight. The object-reply path and both failure paths below
            // clear the flag.
            if (!isVideoFired) {
                isVideoFired = true;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("url", itemObj.dataStr);

            } catch (JSONException e) {
            }

            ApiRestClient.postJsonBodyRaw(context, "/public/validate/youtube", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                    try {
                        if (responseBody != null && responseBody.has("outcome") && responseBody.getString("outcome").equals("success")) {
                            String videoUrl = responseBody.getString("data");
                            Ion.with(imageView).placeholder(R.drawable.no_image).error(R.drawable.no_image).load(videoUrl);
                            imageView.setVisibility(View.VISIBLE);
                            title_txt.setEnabled(false);

                            // Reports the same item a second time, after the thumbnail is shown.
                            onClick.onItemClick(position, itemObj);
                        }
                    } catch (JSONException e) {
                    }
                    isVideoFired = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    isVideoFired = false;
                }
            });
        }
    }

    /**
     * Range row with two fields whose texts are kept together as one JSON object in dataStr.
     */
    public static class RangeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hintFrom_txt;
        private TextInputEditText titleFrom_txt;
        private TextInputLayout hintTo_txt;
        private TextInputEditText titleTo_txt;
        private CardView cardView;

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
                    // Only typing in a focused field counts, so the bind-time setText after
                    // clearFocus is ignored. For example, typing 5 in the lower field while the
                    // upper shows 9 stores {"from":"5","to":"9"}.
                    if (titleFrom_txt.isFocused()) {
                        try {
                            int position = getAdapterPosition();
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("from", editable.toString());
                            // The other field's current text is carried along, so neither bound is
                            // lost when one is edited.
                            jsonObj.put("to", titleTo_txt.getText());

                            itemObj.dataStr = jsonObj.toString();
                            onClick.onItemClick(position, itemObj);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            // This end icon stores an empty lower bound, keeps the upper one, and reports the row
            // with -1 as its position.
            hintFrom_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("from", "");
                        jsonObj.put("to", titleTo_txt.getText());

                        itemObj.dataStr = jsonObj.toString();
                        onClick.onItemClick(-1, itemObj);
                    } catch (JSONException e) {
                    }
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
                    if (titleTo_txt.isFocused()) {
                        try {
                            int position = getAdapterPosition();
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("from", titleFrom_txt.getText());
                            jsonObj.put("to", editable.toString());

                            itemObj.dataStr = jsonObj.toString();
                            onClick.onItemClick(position, itemObj);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            // Works like the lower icon: it empties "to", keeps "from" and reports with -1.
            hintTo_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("from", titleFrom_txt.getText());
                        jsonObj.put("to", "");

                        itemObj.dataStr = jsonObj.toString();
                        onClick.onItemClick(-1, itemObj);
                    } catch (JSONException e) {
                    }
                }
            });

        }
    }

    /**
     * Search row: a SearchView over a nested list adapter. The outer row receives typed text,
     * submitted text and picked suggestions.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder implements RecycleViewAdapter.OnItemClicked {
        private RecycleViewAdapter adapter;
        private SearchView searchView_txt;
        /**
         * Public list backing the nested adapter. Every clear empties it and refreshes the nested
         * adapter.
         */
        public List<ItemObj> adapterArray = new ArrayList<>();
        private RecyclerView recyclerView;
        public ItemObj itemObj;
        public LinkedHashMap<String, ItemObj> items;
        private ListView searchListView;
        private boolean isMultiple = false;
        private JSONArray selectedData;
        private JSONArray jsonArray;
        private CardView cardView;
        private LinkedHashMap<String, JSONObject> categoryChildrenMap;

        public SearchViewHolder(View v) {
            super(v);

            searchView_txt = v.findViewById(R.id.searchView_txt);
            cardView = v.findViewById(R.id.cardview);

            // Built in the constructor with the static context, so each search holder owns one
            // nested adapter that reports its taps back through this holder.
            adapter = new RecycleViewAdapter(context, adapterArray);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView = v.findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            searchView_txt.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Gaining focus with an empty query empties the suggestion list.
                    if (b && searchView_txt.getQuery().length() < 1) {
                        adapterArray.clear();
                        adapter.setData(adapterArray);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            searchView_txt.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    itemObj.dataStr = searchView_txt.getQuery().toString();
                    // Every text path here and in onQueryTextChange sets anyChoiceStr to "on".
                    itemObj.anyChoiceStr = "on";

                    // Clearing focus takes the cursor out of the box before the listener runs.
                    searchView_txt.clearFocus();
                    onClick.onItemClick(position, itemObj);
                    // Returning false lets SearchView carry out its own default handling as well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                    // Every edit is reported, and an empty box stores null instead of an empty
                    // string.
                    if (newText.isEmpty()) {
                        itemObj.dataStr = null;
                        itemObj.anyChoiceStr = "on";
                        onClick.onItemClick(position, itemObj);
                    } else {
                        itemObj.dataStr = searchView_txt.getQuery().toString();
                        itemObj.anyChoiceStr = "on";
                        onClick.onItemClick(position, itemObj);
                    }

                    return false;
                }
            });
        }

        @Override
        public void onItemClick(int position, ItemObj childItemObj) {
            // A suggestion tap stores the child's title as dataStr and the child's dataStr as
            // filterStr, then clears the list and reports the outer row.
            int mPosition = getAdapterPosition();
            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[mPosition];

            adapterArray.clear();
            adapter.setData(adapterArray);
            adapter.notifyDataSetChanged();
            itemObj.dataStr = childItemObj.title;
            itemObj.filterStr = childItemObj.dataStr;
            this.searchView_txt.clearFocus();

            onClick.onItemClick(mPosition, itemObj);
        }
    }

    /**
     * Price row that stores the raw text on every change.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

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
                    // Also runs for the setText in onBindViewHolder, so binding a row reports its
                    // value to the listener.
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString();
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Button row that reports its own item when tapped.
     */
    public static class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private Button add_btn;

        public AddUserPhoneHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            add_btn = itemView.findViewById(R.id.button_btn);

            add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Submit button row that reports its item at its current position.
     */
    public static class PostAdHolder extends RecyclerView.ViewHolder {
        private Button postad_btn;

        public PostAdHolder(View itemView) {
            super(itemView);

            postad_btn = itemView.findViewById(R.id.postad_btn);

            postad_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Select row: a tap on the field reports the row, and the listener decides what to show.
     */
    public static class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;

        public SelectViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            cardView = itemView.findViewById(R.id.cardview);

            input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Header row, where a tap anywhere on it reports the item.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Input row for numbers or text, as chosen at bind time.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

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
                    // A lone "0" is removed. clear() re-enters this watcher with empty text, so
                    // the listener gets "" from the inner call and then again from this call.
                    if (editable.toString().length() == 1 && editable.toString().startsWith("0")) {
                        editable.clear();
                    }

                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.dataStr = editable.toString();
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Title row that stores trimmed text.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;
        private CardView cardView;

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
                    // The field keeps what was typed, but the model gets it trimmed. For example,
                    // "  Audi " is stored as "Audi".
                    itemObj.dataStr = editable.toString().trim();
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Multiline text row that scrolls its own content.
     */
    public static class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;

        public DescriptionViewHolder(View itemView) {
            super(itemView);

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
            // While a finger is down, the parent list is told not to take over the gesture, so a
            // drag scrolls the text; lifting the finger gives control back. Returning false leaves
            // normal editing to the EditText.
            description_txt.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description_txt) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Like the description row, but with a header line, and it stores trimmed text.
     */
    public class CompanyDescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;
        private TextView headerTitle_txt;
        private CardView cardView;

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
                    onClick.onItemClick(position, itemObj);
                }
            });
            description_txt.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description_txt) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Label row that reports taps anywhere on the row.
     */
    public static class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Checkbox row for multi-select, whose checked state and id live in dataStr as JSON.
     */
    public static class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;
        private CardView cardView;

        public LabelCheckedViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            cardView = itemView.findViewById(R.id.cardview);

            //Handling CheckBox for MultiSelect objects
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkbox_btn.toggle();
                }
            };
            // A tap anywhere on the row toggles the box, which in turn runs the change listener.
            itemView.setOnClickListener(onClickListener);

            checkbox_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        // There is no press check here, so the programmatic setChecked during bind
                        // also rewrites dataStr and reports. Stored form is
                        // {"status":true,"id":<tag>,"name":<title>}.
                        int position = getAdapterPosition();
                        ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", compoundButton.isChecked());
                        jsonObject.put("id", compoundButton.getTag());
                        jsonObject.put("name", itemObj.title);
                        itemObj.dataStr = jsonObject.toString();

                        onClick.onItemClick(position, itemObj);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }

    /**
     * Header with a checkbox that only holds its views.
     */
    public static class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Empty holder for divider rows.
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Logo picker row, whose button hands the preview ImageView to the listener in itemObj.obj.
     */
    public class ChooseLogoViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private Button choose_logo_btn;
        private ImageView user_image_img;
        private TextView title_txt;

        public ChooseLogoViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            choose_logo_btn = itemView.findViewById(R.id.choose_logo_btn);
            user_image_img = itemView.findViewById(R.id.user_image_img);

            choose_logo_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.obj = user_image_img;
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Banner picker row that works like the logo picker but passes banner_img.
     */
    public class ChooseBannerViewHolder extends RecyclerView.ViewHolder {
        private Button choose_banner_btn;
        private ImageView banner_img;
        private TextView title_txt;

        public ChooseBannerViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            choose_banner_btn = itemView.findViewById(R.id.choose_banner_btn);
            banner_img = itemView.findViewById(R.id.banner_img);

            choose_banner_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                    itemObj.obj = banner_img;
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Social-link row that stores trimmed text.
     */
    public class SocialLinkViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;
        private CardView cardView;
        private TextView label_txt;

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
                    onClick.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Auto-time row: a switch and a time field, saved together as JSON in dataStr.
     */
    public class TimePickerViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private TextView header_txt;
        private Switch switch_btn;
        private CardView cardView;

        public TimePickerViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            header_txt = itemView.findViewById(R.id.header_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            cardView = itemView.findViewById(R.id.cardview);

            input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    showTimePickerDialog(input_txt);
                }
            });

            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    try {
                        // Only a user press rewrites dataStr, and it resets "autoup_time" to
                        // empty. For example, turning the switch on stores
                        // {"is_autoup":1,"autoup_time":""}.
                        if (compoundButton.isPressed()) {
                            int position = getAdapterPosition();
                            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("is_autoup", isChecked ? 1 : 0);
                            jsonObj.put("autoup_time", "");

                            itemObj.dataStr = jsonObj.toString();
                            onClick.onItemClick(position, itemObj);
                        }

                        // Visibility follows the switch on every change, including the setChecked
                        // made during bind.
                        if (isChecked) {
                            hint_txt.setVisibility(View.VISIBLE);
                        } else {
                            hint_txt.setVisibility(View.GONE);
                        }

                        switch_btn.setChecked(isChecked);
                    } catch (JSONException e) {
                    }
                }
            });
        }

        /**
         * Opens a 24-hour picker starting at the field's H:MM, or at the current time when the
         * field has no colon.
         */
        private void showTimePickerDialog(TextInputEditText input_txt) {
            int hour = 0;
            int minute = 0;

            // For example, "9:05" gives hour 9 and minute 5.
            String[] timeArr = input_txt.getText().toString().split(":");
            if (timeArr.length > 1) {
                hour = Integer.valueOf(timeArr[0]);
                minute = Integer.valueOf(timeArr[1]);

            } else {
                Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }

            TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minutes) {
                            try {
                                // Minutes are padded to two digits but hours are not: 9 and 5 give
                                // "9:05", and 14 and 30 give "14:30".
                                String minStr = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                                String time = hour + ":" + minStr;

                                int position = getAdapterPosition();
                                ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];
                                JSONObject jsonObj = new JSONObject();
                                // The switch's current state is saved along with the new time.
                                jsonObj.put("is_autoup", switch_btn.isChecked() ? 1 : 0);
                                jsonObj.put("autoup_time", time);

                                itemObj.dataStr = jsonObj.toString();
                                // The field is set before reporting. It has no watcher, so only
                                // this call reports the change.
                                input_txt.setText(time);
                                onClick.onItemClick(position, itemObj);
                            } catch (JSONException e) {
                            }
                        }
                    }, hour, minute, true);

            timePickerDialog.show();
        }
    }

}
