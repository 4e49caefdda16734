package com.selbevia.mashinakg.models;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.Utilities;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCarBodyMap {
    private final Context context;
    private final WebView webView;
    /**
     * Reference data with three entries: a "point" array indexed by part number, a "damage" object
     * mapping damage id to display name, and a "body_points" array of part numbers used by the
     * whole-body edit.
     */
    private final JSONObject bodyDataMap;
    private final boolean isDark;
    private CallbackClass callback;
    /**
     * Working per-part data keyed "pN". Edits are written into it, and it is the object the
     * callback receives.
     */
    private JSONObject selectedBodyData;
    /**
     * Parts that get no paint field in the edit dialog, and that the whole-body save leaves
     * without paint.
     */
    private final List<String> excludedPaintParts = Arrays.asList("p0", "p1", "p8", "p9", "p15", "p16");

    public AdCarBodyMap(final JSONObject bodyDataMap, final WebView webView, Context context){
        this.webView = webView;
        this.context = context;
        this.bodyDataMap = bodyDataMap;
        isDark = Utilities.isNightMode(context);
        webView.getSettings().setJavaScriptEnabled(true);
        //Hide the scrollbars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Only drag moves are consumed (the listener returns true), so the diagram cannot be
        // scrolled while taps still reach the page.
        webView.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    }

    /**
     * bodyData is the initial state sent to the page, and in view mode it is also the source for
     * the read-only dialog. isAddEdit selects which dialog a tap opens.
     */
    public void loadBody(final int bodyId, final JSONObject bodyData, final boolean isAddEdit){
        selectedBodyData = bodyData;
        webView.loadUrl("file:///android_asset/html/adcar_bodymap.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                try {
                    if (url.contains("callback://pointClicked")) {
                        String point = uri.getQueryParameter("point");
                        if(isAddEdit){
                            if (selectedBodyData == null) selectedBodyData = new JSONObject();
                            // Edits go into selectedBodyData, which is created empty on the first
                            // tap if loadBody got null, so later taps and the callback see the
                            // same object.
                            showEditBodyMapDialog(point, selectedBodyData,false);
                        } else {
                            // A part with no entry makes getJSONObject throw. The exception is
                            // swallowed below, so tapping a part without data shows nothing.
                            final JSONObject data = bodyData.getJSONObject(point);
                            showBodyMapDialog(point, data);
                        }
                    }
                } catch (JSONException ignore){ }
                // Returning true for every URL keeps the WebView on the diagram page.
                return true;
            }
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // State is injected only after the page has loaded, so that setBodyData exists. A
                // null map is passed as the JavaScript literal null. Example: id 4, dark mode and
                // view mode give setBodyData(4, {...}, true, false);
                String jsonString = bodyData != null ? bodyData.toString() : null;
                String script = "setBodyData(" + bodyId + ", " + jsonString + ", " + isDark + ", " + isAddEdit + ");";
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * An empty point stands for the whole body and is titled with the all-details string. isAll
     * makes delete and save apply to every part in body_points instead of the single part.
     * Existing entries in bodyData pre-fill the switches and fields.
     */
    public void showEditBodyMapDialog(final String point, final JSONObject bodyData, final boolean isAll){
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater li = LayoutInflater.from(context);
            final View view = li.inflate(R.layout.dialog_edit_product_bodymap, null);
            alertDialogBuilder.setView(view);

            final AlertDialog dialog = alertDialogBuilder.create();

            // Converts the part key to a name: "p12" strips to 12, which indexes the "point"
            // array.
            String pointId =  point.isEmpty()
                    ? context.getResources().getString(R.string.all_details)
                    : bodyDataMap
                    .getJSONArray("point")
                    .get(Integer.valueOf(point.replace("p", "")))
                    .toString();

            ((TextView) view.findViewById(R.id.title_txt)).setText(Utilities.toCamelCase(pointId));

            ((ImageButton) view.findViewById(R.id.close_btn)).setOnClickListener(view1 -> dialog.dismiss());

            LinearLayout damagesLayout = view.findViewById(R.id.damages_lt);
            final JSONArray damageArray = new JSONArray();
            // Builds one switch row per damage type. Each switch is tagged with its damage id key,
            // which must parse as an integer when the switch is turned on.
            final JSONObject damageNames = bodyDataMap.getJSONObject("damage");
            Iterator<String> keys = damageNames.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                @SuppressLint("InflateParams") View damageView = li.inflate(R.layout.row_type_switch, null,true);
                ((TextView) damageView.findViewById(R.id.title_txt)).setText(damageNames.getString(key));
                Switch sw = damageView.findViewById(R.id.switch_btn);
                sw.setTag(key);

                // A switch is pre-checked when the part's saved damage list holds this id
                // (compared as strings). The id is also seeded into damageArray, so saving without
                // changes keeps the existing damages.
                if(bodyData.has(point)) {
                    if(bodyData.getJSONObject(point).has("damage")) {
                        JSONArray damages = bodyData.getJSONObject(point).getJSONArray("damage");
                        for (int i = 0; i < damages.length(); i++) {
                            if (damages.getString(i).equals(key)) {
                                sw.setChecked(true);
                                damageArray.put(damages.getInt(i));
                            }
                        }
                    }
                }

                // damageArray holds the checked damage ids as integers. Checking a switch appends
                // its tag, and unchecking drops entries whose string form equals the tag.
                sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    try {
                        if(isChecked){
                            damageArray.put(Integer.valueOf(buttonView.getTag().toString()));
                        } else {
                            for (int j = 0; j < damageArray.length(); j++)//remove damageId
                                if(damageArray.getString(j).equals(buttonView.getTag().toString()))
                                    damageArray.remove(j);
                        }
                    } catch (JSONException ignore) { }
              });
                damagesLayout.addView(damageView);
            }

            final TextView paintTxt = view.findViewById(R.id.paint_txt);
            // The paint field stays hidden for excluded parts. For other parts it is shown and
            // pre-filled with any saved paint.
            if(!excludedPaintParts.contains(point)){
                ((TextInputLayout) view.findViewById(R.id.paint_hint_txt)).setVisibility(View.VISIBLE);
                if(bodyData.has(point) && bodyData.getJSONObject(point).has("paint"))
                    paintTxt.setText(bodyData.getJSONObject(point).getString("paint"));
            }

            final TextView commentTxt = view.findViewById(R.id.comment_txt);
            if(bodyData.has(point) && bodyData.getJSONObject(point).has("comment"))
                commentTxt.setText(bodyData.getJSONObject(point).getString("comment"));

            ((Button) view.findViewById(R.id.delete_btn)).setOnClickListener(view1 -> {
                try{
                    // Whole-body delete clears every listed part in the page and replaces
                    // selectedBodyData with an empty object. bodyData itself is not emptied.
                    if(isAll){
                        JSONArray points = bodyDataMap.getJSONArray("body_points");
                        for(int i = 0; i < points.length(); i++){
                            int pt = points.getInt(i);
                            saveBodyMap("p" + pt, false);
                        }
                        selectedBodyData = new JSONObject();
                        callback.listener(point, selectedBodyData);
                    } else {
                        // Single-part delete acts only when the part has an entry, and the dialog
                        // closes either way. setCallback must have been called before either
                        // button is used.
                        if(bodyData.has(point)){
                            bodyData.remove(point);
                            saveBodyMap(point, false);
                            selectedBodyData = bodyData;
                            callback.listener(point, selectedBodyData);
                        }
                    }
                    dialog.dismiss();
                } catch (JSONException ignore) { }
            });

            ((Button) view.findViewById(R.id.save_btn)).setOnClickListener(view1 -> {
                try{
                    // Whole-body save writes one object per listed part. Each gets the same
                    // comment and paint text, all share the same damageArray instance, and paint
                    // is skipped for excluded parts. Example: body_points [2, 8] with paint "120"
                    // gives p2 with paint and p8 without.
                    if(isAll){
                        JSONArray points = bodyDataMap.getJSONArray("body_points");
                        for(int i = 0; i < points.length(); i++){
                            int pt = points.getInt(i);
                            JSONObject pointObj = new JSONObject();
                            if(!commentTxt.getText().toString().isEmpty()){
                                pointObj.put("comment", commentTxt.getText().toString());
                            }
                            if(damageArray.length() > 0){
                                pointObj.put("damage", damageArray);
                            }
                            if(!excludedPaintParts.contains("p"+pt) && !paintTxt.getText().toString().isEmpty()){
                                pointObj.put("paint", paintTxt.getText().toString());
                            }
                            bodyData.put("p"+pt, pointObj);
                            saveBodyMap("p" + pt, true);
                        }
                    } else {
                        // Empty fields are left out, so saving with nothing entered stores an
                        // empty object for the part and still highlights it.
                        JSONObject pointObj = new JSONObject();
                        if(!commentTxt.getText().toString().isEmpty()){
                            pointObj.put("comment", commentTxt.getText().toString());
                        }
                        if(damageArray.length() > 0){
                            pointObj.put("damage", damageArray);
                        }
                        if(!paintTxt.getText().toString().isEmpty()){
                            pointObj.put("paint", paintTxt.getText().toString());
                        }
                        bodyData.put(point, pointObj);
                        saveBodyMap(point, true);
                    }
                    // Both branches publish the edited map as selectedBodyData and pass it to the
                    // callback along with the tapped point key.
                    selectedBodyData = bodyData;
                    callback.listener(point, selectedBodyData);
                    dialog.dismiss();
                } catch (JSONException ignore) { }
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (JSONException e){
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * This only highlights or clears a part in the page through its togglePoint function; nothing
     * is stored here. Example: ("p3", true) runs togglePoint('p3', true);
     */
    private void saveBodyMap(final String point, final boolean isSelected){
        String script = "togglePoint('" + point + "', " + isSelected + ");";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Read-only view of one part's entry. Damage names, paint and comment each appear only when
     * their key is present.
     */
    private void showBodyMapDialog(final String point, final JSONObject data){
        String damageTxt = "";
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater li = LayoutInflater.from(context);
            final View view = li.inflate(R.layout.dialog_product_bodymap, null);

            TextView titleTxt = view.findViewById(R.id.title_txt);
            TextView damagesTxt = view.findViewById(R.id.damages_txt);
            TextView paintTxt = view.findViewById(R.id.paint_txt);
            TextView commentTxt = view.findViewById(R.id.comment_txt);

            titleTxt.setText(Utilities.toCamelCase(bodyDataMap.getJSONArray("point").get(Integer.valueOf(point.replace("p", ""))).toString()));

            if(data.has("damage")) {
                JSONObject damageNames = bodyDataMap.getJSONObject("damage");
                JSONArray damages = data.getJSONArray("damage");
                // Maps each damage id to its name and joins the names. Ids [2, 5] naming "Scratch"
                // and "Dent" build "Scratch, Dent, ", and cutting the last two characters gives
                // "Scratch, Dent".
                for (int i = 0; i < damages.length(); i++) {
                    damageNames.getString(damages.get(i).toString());
                    damageTxt = damageTxt + damageNames.getString(damages.get(i).toString())+ ", ";
                }
                damageTxt = damageTxt.substring(0, damageTxt.length() - 2);
                if(!damageTxt.isEmpty()){
                    damagesTxt.setVisibility(View.VISIBLE);
                    damagesTxt.setText(damageTxt);
                }
            }

            if(data.has("comment")) {
                commentTxt.setVisibility(View.VISIBLE);
                commentTxt.setText(data.getString("comment"));
            }

            if(data.has("paint")) {
                paintTxt.setVisibility(View.VISIBLE);
                // Paint is read as an integer and formatted into the bodymap_paint string.
                paintTxt.setText(context.getString(R.string.bodymap_paint, data.getInt("paint")));

                TextView aboutTxt = view.findViewById(R.id.bodymap_about_txt);
                aboutTxt.setVisibility(View.VISIBLE);
                // The underlined about link opens a second dialog with HTML-formatted help text.
                aboutTxt.setPaintFlags(aboutTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                aboutTxt.setOnClickListener(view1 -> {
                    final AlertDialog alert2;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.bodymap_about)))
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    (dialog1, id) -> { });
                    alert2 = builder.create();

                    // The message TextView exists only once the dialog is shown, so the text is
                    // shrunk to 8sp in the show listener.
                    alert2.setOnShowListener(dialog12 -> {
                        TextView textView = alert2.findViewById(android.R.id.message);
                        if (textView != null)
                            textView.setTextSize(8);
                    });
                    alert2.show();
                });
            }

            alertDialogBuilder.setView(view);
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (JSONException e){
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * Receives the tapped part key and the whole updated data map after each save or delete in the
     * edit dialog.
     */
    public interface CallbackClass {
        void listener(String point, JSONObject data);
    }

    public void setCallback(CallbackClass callback) {
        this.callback = callback;
    }
}
