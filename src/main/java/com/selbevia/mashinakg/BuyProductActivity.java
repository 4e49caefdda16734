/*
 * Shows one paid product for an ad or service listing and sends the request that buys it. onCreate
 * resolves the product JSON from the intent or from the cached "products" map, derives a plan type
 * from type_id, and fills the shared postParams body. The chosen color, up time, plan row or
 * seekbar position all write into postParams, and most of them also go through setAmountValue, so
 * the body always holds the last selection. The pay button sends postParams through doPay, or
 * calls doRestoreAd for product 23. Either path ends with RESULT_OK carrying product_id and
 * doRefresh. getBalance runs alongside, and MyChrome shows the promo video fullscreen.
 */
package com.selbevia.mashinakg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class BuyProductActivity extends RootActivity {
    /**
     * Request body for the pay call, keyed by "source", "product_id", the product's period name,
     * "amount" and, depending on the product, "color" or "up_time".
     */
    private JSONObject postParams;
    private String ad_slug;
    private int product_id;
    /**
     * periodValue is the selected number of periods or plan duration and is read by doReturn for
     * its message. maxPeriodValue caps the seekbar. balance is 0 until getBalance succeeds.
     */
    private int periodValue, amountCost, type_id, balance, maxPeriodValue;
    private TextView current_balance_txt, period_txt;
    /**
     * endpoint is the first path segment of the pay and restore URLs, either "ads" or "services".
     * periodName is both a postParams key and a resource-name suffix.
     */
    private String productName, endpoint, periodName;
    private Button pay_btn;
    private WebView youtube_view;
    private SharedData app;
    private JSONObject productObj;
    private CustomProgressDialog progressDialog;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate, because a LayoutInflater accepts only one factory and
        // AppCompat installs its own during onCreate. Wrapping getDelegate() keeps AppCompat
        // widget substitution while adding icon support.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_buy_product);
        setTitle(getResources().getString(R.string.pay));
        app = (SharedData) getApplication();

        String planType;
        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        type_id = intent.getIntExtra("type_id", 1);
        endpoint = "ads";

        postParams = new JSONObject();

        try {
            postParams.put("source", 1);

            // With only a product_id extra, the product comes from the cached "products" map keyed
            // by the id as a string. Otherwise the "product" extra is parsed as a JSON string.
            if(intent.hasExtra("product_id") && !intent.hasExtra("product")) {
                LinkedHashMap<String, JSONObject> productMapdata = app.getMapData("products");
                if(productMapdata.containsKey(String.valueOf(intent.getIntExtra("product_id", 0))))
                    productObj = productMapdata.get(String.valueOf(intent.getIntExtra("product_id", 0)));
            } else
                productObj = new JSONObject(intent.getStringExtra("product"));

            // plan types
            if (type_id == 1) {
                planType = "car";
            } else if (Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(type_id)){
                planType = "commercial";
            } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)){
                planType = "spec";
            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)){
                planType = "parts";
            } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)){
                planType = "moto";
            } else {
                // A service_category_id extra equal to "34" selects the "buy" plan type instead of
                // "service". Both of these route to the services endpoint.
                if (intent.hasExtra("service_category_id") && intent.getStringExtra("service_category_id").equals(String.valueOf(34))) {
                    planType = "buy";
                    endpoint = "services";
                }
                else {
                    planType = "service";
                    endpoint = "services";
                }
            }

            // end plan types

            product_id = productObj.getInt("id");
            productName = productObj.getString("name");
            periodName = productObj.getString("period");

            // Each product id fixes the seekbar range and the starting period. For example,
            // product 1 starts at 3 of at most 10. Products 2 and 3 also reveal extra inputs whose
            // values go into postParams. Unknown ids get a fixed single period.
            switch (product_id) {
                case 1:
                    maxPeriodValue = 10;
                    periodValue = 3;
                    break;
                case 2:
                    maxPeriodValue = 10;
                    periodValue = 5;
                    LinearLayout header_layout = findViewById(R.id.color_Layout);
                    header_layout.setVisibility(View.VISIBLE);

                    final TextView color_txt = findViewById(R.id.color_txt);
                    final RadioGroup group = findViewById(R.id.color_rg);
                    final LinkedHashMap adColorMapData = app.getMapData("ad_color");
                    final RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    rprms.setMargins(0,0,15,0);
                    int i = 0;

                    // Adds one colored radio button per "ad_color" entry, in map order. The button
                    // id is the entry's numeric "id", so the change listener can look the entry up
                    // again by checkedId.
                    for(Object o : adColorMapData.entrySet()) {
                        Map.Entry pair = (Map.Entry) o;
                        final JSONObject colorObj = (JSONObject) pair.getValue();
                        try {
                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setId(Integer.valueOf(colorObj.getString("id")));
                            radioButton.setBackgroundColor(Color.parseColor(colorObj.getString("color")));
                            radioButton.setLayoutParams(rprms);

                            // The first button is preselected, and its color and name are written
                            // immediately. This lets a payment made without touching the group
                            // still carry a "color".
                            if(i == 0) {
                                radioButton.setChecked(true);
                                JSONObject obj = (JSONObject) adColorMapData.get(String.valueOf(i+1));
                                postParams.put("color", obj.getString("color"));
                                color_txt.setText(obj.getString("name"));
                            }
                            group.addView(radioButton);
                            i++;
                        } catch (JSONException e) { }
                    }

                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            try {
                                JSONObject obj = (JSONObject) adColorMapData.get(String.valueOf(checkedId));
                                postParams.put("color", obj.getString("color"));
                                color_txt.setText(obj.getString("name"));
                            } catch(JSONException e) { }
                        }
                    });
                    break;
                case 3:
                    maxPeriodValue = 4;
                    periodValue = 2;
                    LinearLayout autoup_layout = findViewById(R.id.autoup_layout);
                    autoup_layout.setVisibility(View.VISIBLE);

                    final TextView choose_time_txt = findViewById(R.id.choose_time_txt);
                    final TimePicker time = findViewById(R.id.time_picker_tp);
                    time.setIs24HourView(true);
                    // The listener keeps "up_time" in sync with the picker. Minutes are
                    // zero-padded and hours are not: 9 and 5 give "9:05", while 14 and 7 give
                    // "14:07".
                    time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                            try {
                                String time = new StringBuilder().append(hourOfDay).append(":").append(minute < 10 ? "0"+minute : String.valueOf(minute)).toString();
                                postParams.put("up_time", time);
                                choose_time_txt.setText(time);
                            } catch (JSONException e) {}
                        }
                    });
                    // Seeds "up_time" from the picker's current time, because the change listener
                    // only fires when the user moves it.
                    final int hour = time.getCurrentHour();
                    final int minute = time.getCurrentMinute();
                    final String up_time = new StringBuilder().append(hour).append(":").append(minute < 10 ? "0"+minute : String.valueOf(minute)).toString();
                    postParams.put("up_time", up_time);
                    break;

                case 4:
                    maxPeriodValue = 4;
                    periodValue = 2;
                    break;
                default:
                    maxPeriodValue = 1;
                    periodValue = 1;
                    break;
            }

            getBalance();

            TextView title_txt = findViewById(R.id.title_txt);
            title_txt.setText(productName);

            TextView description_txt = findViewById(R.id.description_txt);
            // The HTML description gets LinkMovementMethod so links inside it can be tapped. A
            // matching target plan later replaces this text with the plan's own description.
            Spanned spanned = Html.fromHtml(productObj.getString("htmlDescription"));
            description_txt.setMovementMethod(LinkMovementMethod.getInstance());
            description_txt.setText(spanned);

            if(!productObj.isNull("promo")) {
                LinearLayout youtube_lt = findViewById(R.id.youtube_lt);
                youtube_lt.setVisibility(View.VISIBLE);
                String promoUrl;
                // The promo object holds one video id per language. Any language other than "kg"
                // uses the "ru" entry.
                if (SharedData.language.equals("kg"))
                    promoUrl = productObj.getJSONObject("promo").getString("kg");
                else
                    promoUrl = productObj.getJSONObject("promo").getString("ru");

                youtube_view = findViewById(R.id.youtube_view);
                String embedVideo = "<!DOCTYPE html><html><body><iframe width=\"100%\" height=\"200\" style=\"border: 0; padding:0px; margin:0px\" src=\"https://www.youtube.com/embed/" + promoUrl + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
                youtube_view.setWebViewClient(new WebViewClient());
                youtube_view.setWebChromeClient(new MyChrome());
                youtube_view.setBackgroundColor(getResources().getColor((R.color.white)));
                WebSettings settings = youtube_view.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                // The video page is loaded only on a fresh start. After recreation,
                // onRestoreInstanceState restores the WebView's saved state instead.
                if (savedInstanceState == null) {
                    youtube_view.loadData(embedVideo, "text/html", "utf-8");
                }
            }

            pay_btn = findViewById(R.id.pay_btn);
            pay_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Login is checked at tap time, not at creation, so a user who logs in from
                    // LoginActivity and comes back can pay without reopening this screen.
                    if(SharedData.isLoggedIn) {
                        if (product_id == 23) {
                            doRestoreAd();
                        } else {
                            doPay();
                        }
                    } else {
                        Intent intentLogin = new Intent(BuyProductActivity.this, LoginActivity.class);
                        startActivity(intentLogin);
                    }
                }
            });

            // The initial amount is the unit price times the starting period. For example, an
            // amount of 50 with periodValue 3 posts "150". Later selections overwrite both keys
            // through setAmountValue.
            amountCost = productObj.getInt("amount");
            postParams.put("product_id", product_id);
            postParams.put(periodName, periodValue);
            postParams.put("amount", String.valueOf(amountCost*periodValue));

            // Opens the balance screen with whatever balance is known so far, which is 0 if
            // getBalance has not succeeded yet.
            LinearLayout current_balance_layout = (LinearLayout) findViewById(R.id.balance_layout);
            current_balance_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BuyProductActivity.this, UserBalanceActivity.class);
                    intent.putExtra("balance", balance);
                    startActivity(intent);
                }
            });

            if(!SharedData.isLoggedIn) {
                pay_btn.setText(getResources().getString(R.string.login_and_pay, (amountCost*periodValue)));
            } else {
                pay_btn.setText(getResources().getString(R.string.pay_amount_money, (amountCost*periodValue)));

                String date_until = intent.getStringExtra("date_until");
                if(date_until != null && !date_until.isEmpty()) {
                    TextView date_txt = (TextView) findViewById(R.id.date_txt);
                    date_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                }
            }

            // Products with a non-empty "plans" array show selectable plan rows. Other products
            // show a single price with an optional period seekbar.
            if(productObj.has("plans") && !productObj.isNull("plans") && productObj.getJSONArray("plans").length() > 0) { // json array
                JSONObject targetedPlanObj = null;
                JSONArray plansArray = productObj.getJSONArray("plans");
                // If several plans share the same type, the last one wins.
                for (int i = 0; i < plansArray.length(); i++) {
                    JSONObject plan = plansArray.getJSONObject(i);
                    if (plan.getString("type").equals(planType))
                        targetedPlanObj = plan;
                }

                // Returning here also skips the "doPay" extra handling at the end of onCreate. The
                // pay button set up earlier still works with the initial postParams.
                if (targetedPlanObj == null)
                    return;

                description_txt.setText(Html.fromHtml(targetedPlanObj.getString("description")));

                JSONArray plansArray1 = targetedPlanObj.getJSONArray("plans");

                LinearLayout plans_layout = findViewById(R.id.plans_layout);
                plans_layout.setVisibility(View.VISIBLE);

                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View defaultRow = null;

                final ArrayList<RadioButton> radioButtons = new ArrayList<>();

                // The first plan's price is the per-day base used to build the crossed-out
                // reference price for longer plans.
                final int first_price = plansArray1.getJSONObject(0).getInt("price");

                for (int i = 0; i < plansArray1.length(); i++) {
                    JSONObject plan = plansArray1.getJSONObject(i);
                    View rowView = inflater.inflate(R.layout.row_type_product_plan_radio, null);
                    plans_layout.addView(rowView);

                    // The title comes only from the first plan. It is looked up on the activity,
                    // not on the row.
                    if(i == 0 && plan.has("title") && !plan.getString("title").isEmpty()) {
                        TextView plan_title_txt = (TextView) findViewById(R.id.plan_title_txt);
                        plan_title_txt.setText(plan.getString("title"));
                    }

                    RadioButton duration_rb = (RadioButton) rowView.findViewById(R.id.duration_rb);
                    int duration = plan.getInt("duration");
                    // The radio button id is set to the plan duration.
                    duration_rb.setId(duration);
                    String duration_text = plan.has("description") && !plan.getString("description").isEmpty()
                                            ? plan.getString("description") : getResources().getQuantityString(R.plurals.number_of_days, duration, duration);
                    // A one-time product with a single plan shows a bare radio button with zero
                    // layout weight.
                    if(periodName.equals("one_time") && plansArray1.length() == 1) {
                        duration_rb.setText(""); // однократная услуга с одним планом показывается без текста
                        duration_rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                    } else
                        duration_rb.setText(duration_text);

                    // The row carries its plan JSON, so the click handler can read price and
                    // duration without indexing back into the array.
                    rowView.setTag(plan);
                    radioButtons.add(duration_rb);

                    // The current price is always shown in green and bold. For plans longer than
                    // one day, a struck-through reference is prefixed: either the plan description
                    // or duration times first_price. For example, a first_price of 100 and
                    // duration 7 show "700" struck before the actual price.
                    HtmlTextView price_txt = rowView.findViewById(R.id.price_txt);
                    String priceTxt = "<strong><font color=\"#009900\">"+plan.getInt("price")+" "+getResources().getString(R.string.edinits)+"</font></strong>";
                    if(plan.getInt("duration") > 1) {
                        String priceTxtLine = plan.has("description") && !plan.getString("description").isEmpty() ? plan.getString("description") : String.valueOf(plan.getInt("duration") * first_price);
                        priceTxt = "<strike>" + priceTxtLine + "</strike> " + priceTxt;
                    }

                    price_txt.setHtml(priceTxt);

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The rows are separate inflated layouts rather than children of
                                // one RadioGroup, so exclusivity is enforced by hand: clear every
                                // button, then check the tapped one.
                                for (RadioButton button : radioButtons) {
                                    button.setChecked(false);
                                }
                                JSONObject objData = (JSONObject) v.getTag();
                                int plan_duration = objData.getInt("duration");
                                // Updating periodValue here makes doReturn's success message
                                // report the chosen duration. The plan's own price is posted as
                                // the full amount, not multiplied by the duration.
                                periodValue = plan_duration;
                                ((RadioButton) v.findViewById(getResources().getIdentifier(String.valueOf(plan_duration), "id", getPackageName()))).setChecked(true);
                                setAmountValue(objData.getInt("price"), plan_duration);
                            } catch (JSONException e) {}
                        }
                    });

                    // A plan flagged "default" is selected programmatically below, which also
                    // writes its price and duration into postParams. If several plans are flagged,
                    // the last one wins. If none is flagged, nothing is preselected.
                    if(plan.getInt("default") == 1) {
                        defaultRow = rowView;
                    }
                }

                if(defaultRow != null)
                    defaultRow.callOnClick();

            } else { // default JSONObject

                LinearLayout cost_layout = (LinearLayout) findViewById(R.id.cost_layout);
                cost_layout.setVisibility(View.VISIBLE);

                TextView cost_txt = (TextView) cost_layout.findViewById(R.id.cost_txt);
                LinearLayout amount_days_layout = (LinearLayout) findViewById(R.id.amount_days_layout);

                // A one-time product hides the period controls and shows only the unit price.
                // Other products label the price and count using resources named "money_" and
                // "number_of_" plus the period name.
                if(periodName.equals("one_time")) {
                    amount_days_layout.setVisibility(View.GONE);
                    cost_txt.setText(amountCost + " " + getResources().getString(R.string.edinits));
                } else {
                    cost_txt.setText(amountCost + " " + Utilities.getStringByIdName(this, "money_" + periodName));
                    TextView textView = (TextView) findViewById(R.id.costPeriod_txt);
                    textView.setText(Utilities.getStringByIdName(this, "number_of_" + periodName));

                    period_txt = (TextView) findViewById(R.id.period_txt);
                    period_txt.setText(String.valueOf(periodValue));
                    final SeekBar cost_seekbar = (SeekBar) findViewById(R.id.cost_seekbar);
                    // The setup is posted so it runs after layout. The listener is attached only
                    // after setProgress, so the initial progress does not re-post the amount
                    // already written above.
                    cost_seekbar.post(new Runnable() {
                        @Override
                        public void run() {
                            cost_seekbar.setMax(maxPeriodValue);
                            cost_seekbar.setProgress(periodValue);
                            cost_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                                    // Progress 0 is snapped back to 1, which keeps the period in
                                    // the range 1 to maxPeriodValue. The snap fires this listener
                                    // again with 1, and that call updates the amount.
                                    if(progressValue < 1) {
                                        seekBar.setProgress(1);
                                    } else {
                                        periodValue = progressValue;
                                        period_txt.setText(String.valueOf(periodValue));
                                        setAmountValue((amountCost * progressValue), periodValue);
                                    }

                                }
                                public void onStartTrackingTouch(SeekBar seekBar) { }
                                public void onStopTrackingTouch(SeekBar seekBar) { }
                            });
                        }
                    });
                }
            }

            // Callers can pass "doPay" to submit the payment as soon as the screen is built,
            // without a button tap.
            boolean doPay = intent.getBooleanExtra("doPay", false);
            if(doPay)
                doPay();

        } catch(JSONException e) {
            // Any JSON error stops the rest of the setup at that point and is only logged.
            Log.d("MyActivity", "JSONException = "+e);
        }
    }

    /**
     * Receives the final total, not a unit price. It refreshes the button text for the current
     * login state and overwrites the period and amount in postParams. Both values are stored as
     * strings.
     */
    private void setAmountValue(int amount, int period) {
        if(SharedData.isLoggedIn)
            pay_btn.setText(getResources().getString(R.string.pay_amount_money, (amount)));
        else
            pay_btn.setText(getResources().getString(R.string.login_and_pay, (amount)));

        try {
            postParams.put(periodName, String.valueOf(period));
            postParams.put("amount", String.valueOf(amount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getBalance() {
        // Fetches the user's balance. Both failure handlers are empty, so on error the balance
        // text stays unchanged and balance stays 0.
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // The balance string is parsed as a float and rounded to an int, so "12.6"
                        // becomes 13.
                        balance = Math.round(Float.parseFloat(data.getString("balance")));

                        current_balance_txt = (TextView)findViewById(R.id.balance_txt);
                        current_balance_txt.setText(balance + " " + getResources().getString(R.string.edinits));

                        // The notice appears only when the rounded balance is exactly 0. Any
                        // positive balance, however small, leaves it hidden.
                        if(balance == 0) {
                            TextView not_sufficient_funds_txt = (TextView) findViewById(R.id.not_sufficient_funds_txt);
                            not_sufficient_funds_txt.setVisibility(LinearLayout.VISIBLE);
                        }
                    }
                } catch (JSONException e) { }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }
        });
    }

    /**
     * Called only after a successful payment. It picks a plural message for day- or week-based
     * products and a plain one otherwise, then waits for OK before returning the result.
     */
    private void doReturn() {
        final String message;
        if(periodName.equals("days"))
            message = getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, periodValue, productName, periodValue);
        else if(periodName.equals("weeks"))
            message = getResources().getQuantityString(R.plurals.thank_you_service_weeks_has_been_activated, periodValue, productName, periodValue);
        else
            message = getResources().getString(R.string.thank_you_service_has_been_activated, productName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                // The result carries product_id and doRefresh so the caller can reload. The
                // progress dialog is dismissed before finish.
                public void onClick(DialogInterface dialog, int id) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("product_id", product_id);
                    returnIntent.putExtra("doRefresh", true);
                    setResult(RESULT_OK,returnIntent);
                    progressDialog.dismiss();
                    finish();
                }
            });
        AlertDialog alert = builder.create();
        // Any exception thrown while showing the dialog is ignored.
        try {
            alert.show();
        } catch(Exception e) { }
    }

    /**
     * Logs an analytics event, then POSTs postParams to /{endpoint}/{ad_slug}/pay. Only an
     * "outcome" of "success" leads to doReturn. Any other successful response just hides the
     * progress dialog.
     */
    private void doPay() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна "+productName);

        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();
        ApiRestClient.postJsonBody(this,"/"+endpoint+"/"+ad_slug+"/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        doReturn();
                    }
                } catch (JSONException e) { }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) { }

            // A failure without a JSON body always shows the generic retry message.
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            // An error body with "outcome" "error" shows data.user_message if present, or a
            // generic error otherwise. Anything else, including a parse failure, shows the retry
            // message.
            public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject errorResponse) {
                try {
                    if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");

                        String user_message = data != null && data.has("user_message") ? data.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(BuyProductActivity.this, user_message);
                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }

                } catch(JSONException localJSONException) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Used instead of doPay for product 23. It sends a PATCH with no body, sending source=1 in the
     * query, so postParams is not used. On success it finishes with the same result extras as
     * doReturn but without a confirmation dialog.
     */
    private void doRestoreAd() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна "+productName);

        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();
        // The error handling below matches doPay's handlers.
        ApiRestClient.patch("/"+endpoint+"/"+ad_slug+"/restore?source=1",null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("product_id", product_id);
                        returnIntent.putExtra("doRefresh", true);
                        setResult(RESULT_OK, returnIntent);
                        progressDialog.dismiss();
                        finish();
                    }
                } catch (JSONException e) { }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) { }

            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject errorResponse) {
                try {
                    if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");

                        String user_message = data != null && data.has("user_message") ? data.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(BuyProductActivity.this, user_message);
                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }

                } catch(JSONException localJSONException) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the product name.
        mFirebaseAnalytics.setCurrentScreen(this, productName, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // youtube_view is set only when the product has a promo, so products without one save no
        // WebView state.
        if (youtube_view != null) {
            youtube_view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (youtube_view!= null) {
            youtube_view.restoreState(savedInstanceState);
        }
    }

    /**
     * Lets the promo video go fullscreen by placing the WebView's custom view over the whole decor
     * view. The previous system UI flags and requested orientation are saved on show and restored
     * on hide.
     */
    private class MyChrome extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyChrome() {}

        public Bitmap getDefaultVideoPoster() {
            // A poster is decoded only while a custom view is showing. Otherwise null is returned.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        /**
         * Requires a prior onShowCustomView, because it relies on the saved callback and the saved
         * visibility and orientation.
         */
        public void onHideCustomView() {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second show request while one view is already displayed closes the current view
            // instead of stacking another one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

}
