package com.selbevia.mashinakg.userprofile;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.userprofile.presentation.user_balance.UserBalanceViewModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the payment accounts of the dictionary map "payment_account" (one group per type_id, each
 * with its "accounts") as a header and a logo grid per group. A mobile wallet goes to the OTP
 * top-up screen, a card asks the server for a payment page, anything else shows its instructions.
 * A RESULT_OK from a child is passed back to UserBalanceActivity. Extra: "amount".
 */
public class UserBalancePaymentMethods extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private static final int TYPE_CARD = 1;
    private static final int TYPE_MOBILE_WALLET = 2;

    private final UserBalanceViewModel viewModel = new UserBalanceViewModel();
    private CustomProgressDialog progressDialog;
    private int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_balance_methods);
        setTitle(getResources().getString(R.string.choose_payment_method));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        amount = getIntent().getIntExtra("amount", 0);
        viewModel.setAmount(amount);
        viewModel.sendPaymentStartEvent();

        List<ItemObj> adapterArray = new ArrayList<>();
        adapterArray.add(new ItemObj("", getResources().getString(R.string.one_balance_one_som), 0, "", false, false, 0));
        try {
            for (JSONObject group : app.getMapData("payment_account").values()) {
                int typeId = group.getInt("type_id");
                String title = typeId == TYPE_CARD ? getResources().getString(R.string.payment_card)
                        : typeId == TYPE_MOBILE_WALLET ? getResources().getString(R.string.mobile_wallet)
                        : getResources().getString(R.string.payment_terminal);
                adapterArray.add(new ItemObj("", title, 0, "", false, false, 0));

                // The adapter lays out the accounts of selectedData as logos and puts the tapped
                // account's JSON into dataStr.
                ItemObj logos = new ItemObj("", title, 16, String.valueOf(typeId), false, false, 0);
                logos.selectedData = group.getJSONArray("accounts").toString();
                adapterArray.add(logos);
            }
        } catch (JSONException e) {
        }

        RecyclerView recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecycleViewAdapter adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        if (item.type != 16) {
            return;
        }
        try {
            JSONObject account = new JSONObject(item.dataStr);
            String key = account.getString("key");
            viewModel.setPaymentAccountId(account.getInt("id"));
            viewModel.setPaymentAccountName(key);
            viewModel.sendPaymentTypeClickEvent();

            if (key.equals("mbank") || key.equals("megapay") || key.equals("bakai")) {
                Intent intent = new Intent(this, UserBalanceInternetEnquiry.class);
                intent.putExtra("id", account.getInt("id"));
                intent.putExtra("key", key);
                intent.putExtra("amount", amount);
                startActivityForResult(intent, 1);
            } else if (Integer.parseInt(item.key) == TYPE_CARD) {
                payByCard(key);
            } else {
                Intent intent = new Intent(this, UserBalanceInstructionActivity.class);
                intent.putExtra("data", account.toString());
                startActivity(intent);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Asks the server for the card payment page of this amount and opens it; the payment itself
     * happens on that page. An error answer shows the server's message.
     */
    private void payByCard(String key) {
        progressDialog.show();
        ApiRestClient.get("/secured/payment/" + key + "/create?amount=" + amount + "&source=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Utilities.openURL(UserBalancePaymentMethods.this, response.getJSONObject("data").getString("url"));
                    } else {
                        Utilities.showDialog(UserBalancePaymentMethods.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(UserBalancePaymentMethods.this, getResources().getString(R.string.error_message_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                progressDialog.hide();
                String errorText = getResources().getString(R.string.no_connection);
                try {
                    if (response != null && response.getString("outcome").equals("error") && response.getJSONObject("data").has("user_message")) {
                        errorText = response.getJSONObject("data").getString("user_message");
                    }
                } catch (JSONException e) {
                    errorText = getResources().getString(R.string.error_message_try_again);
                }
                Utilities.showDialog(UserBalancePaymentMethods.this, errorText);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.hide();
                Utilities.showDialog(UserBalancePaymentMethods.this, getResources().getString(R.string.error_message_try_again));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UserBalanceActivity reads the extras of the result, so an Intent is always returned.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data != null ? data : new Intent());
            finish();
        }
    }
}
