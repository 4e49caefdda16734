/*
 * Shows the signed-in user's balance and lets them pick a top-up amount, then hands that amount to
 * UserBalancePaymentMethods. If the user is logged out, or the user object is missing,
 * LoginActivity opens and this screen closes. initUserBalance fills one list: four fixed rows, one
 * row per configured payment amount, an "another amount" row, then two blank rows. Tapping a row
 * updates the shared amount field, and the refill button or the entry dialog starts payment. The
 * balance comes from the intent or from /self/balance, and results from child screens add to it or
 * replace it in row 0.
 */
package com.selbevia.mashinakg.userprofile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.ActivatePromoCodeActivity;
import com.selbevia.mashinakg.pages.PaymentHistoryView;
import com.selbevia.mashinakg.userprofile.presentation.user_balance.UserBalanceViewModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private SharedData app;
    /**
     * Payment amount entries from the payment_amounts map, in map order; getPercentFromAmount
     * reads them again to find the bonus percent.
     */
    private JSONArray bonusesArray;
    /**
     * Rows shown by the list; row 0 is the balance row, so later updates change index 0 and notify
     * only that position.
     */
    private final List<ItemObj> adapterArray = new ArrayList<>();
    private RecycleViewAdapter adapter;

    /**
     * Whole units shown in row 0; it starts at 0 and stays there until the intent extra or the
     * server reply sets it.
     */
    private int balance = 0;
    /**
     * Currently selected top-up amount; 0 means the "another amount" row was picked, which makes
     * the refill button open the entry dialog instead.
     */
    private int amount = 0;
    private final UserBalanceViewModel viewModel = new UserBalanceViewModel();

    // Initialization section ---------------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The Iconics inflater factory is installed before super.onCreate so views inflated
        // afterwards go through it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_user_balance);

        setTitle(getResources().getString(R.string.profile_balance));

        app = (SharedData) getApplication();
        // Only logged-in users get the list; otherwise LoginActivity opens with an entry_point
        // extra and this screen finishes, so Back does not return here.
        if (SharedData.isLoggedIn) {
            this.initUserBalance();
        } else {
            Intent logInIntent = new Intent(UserBalanceActivity.this, LoginActivity.class);
            logInIntent.putExtra("entry_point", "entry_listing_paid_services");
            startActivity(logInIntent);
            finish();
        }

    }

    /**
     * Init data
     */
    private void initUserBalance() {
        try {
            JSONObject userObj = app.getUserObject();

            // Same redirect as in onCreate, for a logged-in flag with no stored user object.
            if (userObj == null) {
                Intent logInIntent = new Intent(UserBalanceActivity.this, LoginActivity.class);
                logInIntent.putExtra("entry_point", "entry_listing_paid_services");
                startActivity(logInIntent);
                finish();
                return;
            }

            ItemObj itemObj;
            final Intent intent = getIntent();
            String userId = userObj.getString("id");
            // The entry point extra is null if the caller did not set it; the view model receives
            // it as is before the start event is sent.
            viewModel.setEntryPoint(intent.getStringExtra("entry_point"));

            viewModel.sendBalanceStartEvent();

            // A balance passed by the caller skips the network call; without it getBalance runs
            // asynchronously, and row 0 shows 0 until the reply updates it.
            if (!intent.hasExtra("balance")) {
                getBalance();
            } else {
                balance = intent.getIntExtra("balance", 0);
            }

            // Row 0: the balance text with the units label, and the user id as its second value.
            itemObj = new ItemObj(balance + " " + getResources().getString(R.string.edinits), userId, 18, "", false, false, 0);
            adapterArray.add(itemObj);

            // The keys history and activatePromo are what onItemClick matches on.
            itemObj = new ItemObj("", getResources().getString(R.string.payment_history), 17, "history", false, false, 0);
            adapterArray.add(itemObj);

            itemObj = new ItemObj("", getResources().getString(R.string.activate_promocode), 17, "activatePromo", false, false, 0);
            adapterArray.add(itemObj);


            itemObj = new ItemObj("", getResources().getString(R.string.choose_amount_to_fill), 0, "", false, false, 0);
            adapterArray.add(itemObj);

            // bonusesArray keeps the map's value order, so index i follows the map's insertion
            // order.
            LinkedHashMap<String, JSONObject> map_amounts = app.getMapData("payment_amounts");

            bonusesArray = new JSONArray(map_amounts.values());
            for (int i = 0; i < bonusesArray.length(); i++) {
                JSONObject item = bonusesArray.getJSONObject(i);
                int setActive = -1;
                if (item.getInt("is_default") == 1) {
                    // Four fixed rows come before the amount rows, so i + 4 is this row's adapter
                    // position; a default at i = 1 marks position 5. Non-default rows get -1.
                    setActive = i + 4;
                }
                itemObj = new ItemObj("", "", 38, "", false, false, setActive);
                itemObj.dataStr = item.toString();
                adapterArray.add(itemObj);
            }
            // The starting selection is the amount of the object the helper returns for is_default
            // 1, so the button works before any row is tapped.
            amount = Utilities.findObjByIdAndKeyFromJSON(bonusesArray, 1, "is_default").getInt("amount");

            int anotherAmount = 0;
            // An extra type 38 row with amount 0; selecting it sets amount to 0, which leads to
            // the entry dialog.
            JSONObject anotherAmountObj = (new JSONObject())
                    .put("amount", anotherAmount)
                    .put("title", getResources().getString(R.string.another_amount));

            itemObj = new ItemObj("", "", 38, "", false, false, 0);
            itemObj.dataStr = anotherAmountObj.toString();
            adapterArray.add(itemObj);


            // Two empty type 0 rows end the list.
            itemObj = new ItemObj("", "", 0, "", false, false, 0);
            adapterArray.add(itemObj);


            itemObj = new ItemObj("", "", 0, "", false, false, 0);
            adapterArray.add(itemObj);


            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            RecyclerView recyclerView = findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

            // The adapter holds the same list object, so an edit to adapterArray followed by
            // notifyItemChanged shows up without rebuilding.
            adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            Button enter_btn = findViewById(R.id.refill_btn);
            // Amount 0 asks for a custom value; any other amount goes straight to
            // UserBalancePaymentMethods with request code 1, and its result returns to
            // onActivityResult.
            enter_btn.setOnClickListener(v -> {
                if (amount == 0) {
                    showBalanceEnterDialog();
                } else {
                    viewModel.setAmount(amount);
                    viewModel.sendAddBalanceClickSuccessEvent();
                    Intent nextScreen = new Intent(UserBalanceActivity.this, UserBalancePaymentMethods.class);
                    nextScreen.putExtra("amount", amount);
                    startActivityForResult(nextScreen, 1);
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * On item view element clicked - FireBase event
     *
     * @param position int
     * @param obj      ItemObj
     */
    @Override
    public void onItemClick(final int position, final ItemObj obj) {
        // Keyed rows open their screens; the promo and auto-replenishment screens use request code
        // 1 so their results reach onActivityResult. Any other type 38 row is an amount choice.
        if (obj.key.equals("history")) {
            viewModel.sendClickHistoryEvent();
            Intent nextScreen = new Intent(this, PaymentHistoryView.class);
            startActivity(nextScreen);
        } else if (obj.key.equals("activatePromo")) {
            viewModel.sendClickPromoCodeEvent();
            startActivityForResult(new Intent(this, ActivatePromoCodeActivity.class), 1);
        } else if (obj.key.equals("autoReplenishment")) {
            startActivityForResult(new Intent(this, UserBalanceAutoFillUpActivity.class), 1);
        } else if (obj.type == 38) {
            try {
                JSONObject amountObj = new JSONObject(obj.dataStr);
                // Tapping an amount only stores it and the refill button acts on it later, except
                // amount 0, which opens the dialog at once.
                amount = amountObj.getInt("amount");

                if (amount == 0) {
                    showBalanceEnterDialog();
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Method will show dialog with input and let user to enter some value
     */
    public void showBalanceEnterDialog() {
        try {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(UserBalanceActivity.this);
            View mView = getLayoutInflater().inflate(R.layout.dialog_enter_balance_dialog, null);
            mBuilder.setView(mView);

            AlertDialog dialog = mBuilder.create();

            // The minimum comes from the min_amount preference as a decimal string and falls back
            // to 50 when the preference is absent.
            int min_balance_for_payment;
            if (app.getStringFromPref("min_amount") != null) {
                min_balance_for_payment = Integer.valueOf(app.getStringFromPref("min_amount"));
            } else {
                min_balance_for_payment = 50;
            }
            TextView bonus_tip_txt = mView.findViewById(R.id.bonus_tip_txt);
            bonus_tip_txt.setText(getResources().getString(R.string.min_balance_payment, min_balance_for_payment) + ". " + getResources().getString(R.string.bonus_tip));

            final EditText amount_txt = mView.findViewById(R.id.input_txt);
            Button refill_btn = mView.findViewById(R.id.refill_btn);

            // Copied to an effectively final local so the lambda can capture it.
            int finalMin_balance_for_payment = min_balance_for_payment;
            refill_btn.setOnClickListener(v -> {
                // Empty or non-positive input is ignored with no message, and a value below the
                // minimum shows a toast with the limit. Otherwise the typed value, not the amount
                // field, is sent on and the dialog closes; with minimum 50, typing 30 shows the
                // toast and typing 120 opens payment methods.
                if (!amount_txt.getText().toString().isEmpty() && Integer.valueOf(amount_txt.getText().toString()) > 0) {
                    int amount_pre = Integer.valueOf(amount_txt.getText().toString());
                    if (amount_pre >= finalMin_balance_for_payment) {
                        viewModel.setAmount(amount_pre);
                        viewModel.sendAddBalanceClickSuccessEvent();
                        Intent nextScreen = new Intent(UserBalanceActivity.this, UserBalancePaymentMethods.class);
                        nextScreen.putExtra("amount", amount_pre);
                        startActivityForResult(nextScreen, 1);
                        amount_txt.setText("");
                        dialog.dismiss();
                    } else {
                        Utilities.showToastMsg(UserBalanceActivity.this, getResources().getString(R.string.min_balance_payment, finalMin_balance_for_payment));
                    }
                }
            });

            JSONArray payment_amounts = new JSONArray(app.getMapData("payment_amounts").values());
            // The amount of the first payment_amounts entry is the threshold for showing the bonus
            // line.
            JSONObject min_amount = payment_amounts.getJSONObject(0);
            int min_bonus_amount = min_amount.getInt("amount");

            LinearLayout discount_balance_lt = mView.findViewById(R.id.discount_balance_lt);
            TextView discount_balance_txt = mView.findViewById(R.id.discount_balance_txt);

            amount_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty()) {
                        long amount = Long.valueOf(amount_txt.getText().toString());
                        // The arithmetic is integer: with 5 percent and 150 typed, 5 * 150 / 100
                        // gives 7 before Math.round, and Utilities.roundToThousand then formats
                        // it.
                        int discount = Math.round(getPercentFromAmount((int) amount) * amount / 100);
                        discount_balance_txt.setText("+" + Utilities.roundToThousand(String.valueOf(discount)) + " " + getResources().getString(R.string.edinits));
                        // The bonus line is made invisible, not gone, for empty input or amounts
                        // below the first entry, so the layout keeps its space.
                        if (amount >= min_bonus_amount) {
                            discount_balance_lt.setVisibility(View.VISIBLE);
                        } else {
                            discount_balance_lt.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        discount_balance_lt.setVisibility(View.INVISIBLE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            // Tapping outside dismisses the dialog without starting payment.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Method will return bonus percent for the given amount
     */
    private int getPercentFromAmount(int amount) {
        // Scans every entry and keeps the percent of the last one whose amount is at or below the
        // given amount; with entries 100 at 5 and 500 at 10, 600 gives 10, 300 gives 5 and 50
        // gives 0. A JSON error returns what was found so far.
        int percent = 0;

        try {
            for (int i = 0; i < bonusesArray.length(); i++) {
                JSONObject item = bonusesArray.getJSONObject(i);
                if (amount >= item.getInt("amount")) {
                    percent = item.getInt("percent");
                }
            }
        } catch (JSONException e) {
        }

        return percent;
    }

    /**
     * Method will log current screen
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under a fixed name on each resume.
        mFirebaseAnalytics.setCurrentScreen(this, "Баланс", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; other result codes change nothing.
        if (resultCode == -1) {
            if (data.hasExtra("balance") || data.hasExtra("userBalance")) {
                // A balance extra is added to the current value, while userBalance replaces it;
                // from 100, balance 50 gives 150, and userBalance 50 gives 50.
                if (data.hasExtra("balance")) {
                    int addedBalance = data.getExtras().getInt("balance");
                    balance = balance + addedBalance;
                } else {
                    balance = data.getExtras().getInt("userBalance");
                }
                ItemObj item = adapterArray.get(0);
                item.hint = balance + " " + getResources().getString(R.string.edinits);
                adapter.notifyItemChanged(0);
                // Raises the static SharedData.refreshUserCabinet flag after any balance change.
                SharedData.refreshUserCabinet = true;
            } else if (data.hasExtra("return")) {
                SharedData.refreshUserCabinet = true;
                finish();
            }
        }
    }

    // API calls section --------------------------------------------------------------------------

    /**
     * Method will load current user balance from server
     */
    private void getBalance() {
        // Authenticated GET; only a reply whose outcome is success changes the balance, and the
        // failure hooks leave the shown value as it is.
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // The balance arrives as a string that may have a fraction and is rounded
                        // to the nearest whole unit, so 99.6 becomes 100.
                        balance = Math.round(Float.parseFloat(data.getString("balance")));
                        ItemObj item = adapterArray.get(0);
                        item.hint = balance + " " + getResources().getString(R.string.edinits);
                        adapter.notifyItemChanged(0);
                    }
                } catch (JSONException e) {
                }
            }

            // Hook
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            // Hook
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
            }

            // Hook
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
            }

        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the abandoned event before the activity closes.
        viewModel.sendAddBalanceClickAbandonedEvent();
        super.onBackPressed();
    }
}
