package com.selbevia.mashinakg.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.search.SearchFormFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** What the browse tests share beyond Session: the main screen as the splash leaves it, the search form, bottom sheets, the request body calls of a signed-in user, and a few list actions. */
public final class Browse {

    private Browse() {
    }

    public static SharedData app() {
        return Session.app();
    }

    /** A guest with the dictionary and the stored region as the splash leaves them (region 0 = all regions), on fresh seed data. */
    public static void dictionary() throws Exception {
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.guest();
        app().saveStringToPref("region_id", new JSONObject().put("id", 0).put("name", "All regions").toString());
    }

    /** The main screen as the splash starts it, once its first page is on screen. */
    public static AdsListView mainList() {
        AdsListView activity = Robolectric.buildActivity(AdsListView.class,
                new Intent(app(), AdsListView.class).putExtra("doSwitchLanguage", true)).setup().get();
        Await.until("the first page", () -> list(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    /** The search form as the list's search icon opens it. */
    public static SearchFormFragment openSearch(FragmentActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_search);
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchFormFragment) activity.getSupportFragmentManager().findFragmentByTag("searchFragmentForm");
    }

    /** The row of a form field (its key in the form's items). */
    public static View formRow(SearchFormFragment form, String key) {
        return row(form.getView().findViewById(R.id.recycle_view), new ArrayList<>(form.items.keySet()).indexOf(key));
    }

    /** Picks one option of a form field from its bottom sheet. */
    public static void pick(FragmentActivity activity, SearchFormFragment form, String key, String option) {
        formRow(form, key).findViewById(R.id.input_txt).performClick();
        rowWithText(sheet(activity), option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form's search button once the count request has answered. */
    public static Button searchButton(SearchFormFragment form) {
        Button button = form.getView().findViewById(R.id.search_btn);
        Await.until("the count", () -> !button.getText().toString().endsWith("..."));
        return button;
    }

    /** The list of the visible list fragment (the last recycle_view laid out on screen). */
    public static RecyclerView list(Activity activity) {
        RecyclerView found = null;
        for (View v : views(activity)) {
            if (v instanceof RecyclerView && v.getId() == R.id.recycle_view && v.isShown()) found = (RecyclerView) v;
        }
        return found;
    }

    private static List<View> views(Activity activity) {
        return views(activity.getWindow().getDecorView());
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            all.add(v);
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return all;
    }

    /** A downward drag of the list, far enough to show its last rows. */
    public static void scrollDown(RecyclerView list) {
        layout(list);
        list.scrollBy(0, 1000000);
    }

    /** Lays a view out as on a 480x800 screen (the host draws no frames by itself here). */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The view of one row of a list, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        return Session.row(list, position);
    }

    /** The first row of a list that shows this text, or null. */
    public static View rowWithText(RecyclerView list, String text) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = row(list, p);
            for (View v : views(row)) {
                if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return row;
            }
        }
        return null;
    }

    /** The list of the bottom sheet the screen has open, laid out. */
    public static RecyclerView sheet(FragmentActivity activity) {
        Await.until("the bottom sheet", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BottomSheetCustomFragment && f.getView() != null));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetCustomFragment && f.getView() != null) return f.getView().findViewById(R.id.recycleView);
        }
        return null;
    }

    /** The pull-to-refresh gesture's outcome: the layout's refresh listener is called. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

}
