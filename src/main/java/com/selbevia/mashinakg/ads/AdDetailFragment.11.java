package com.selbevia.mashinakg.ads;

import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.ads.data.CreditData;
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel;
import com.selbevia.mashinakg.ads.presentation.model.CreateCreditApplicationKt;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.postad.data.PostAdsApiKt;
import com.selbevia.mashinakg.postad.uii.PostAdDialogFragment;
import com.selbevia.mashinakg.utils.DialogType;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
  public String ad_slug;
  private JSONObject adObject;
  private CreditAutoViewModel creditAutoViewModel;
  /**
   * Sent as the key of each credit application, and replaced once a request finishes either way,
   * so each new attempt gets a fresh key.
   */
  private UUID uuid = UUID.randomUUID();
  private CustomProgressDialog progressDialog;
  /**
   * Number of repeat prompts left for the fast sell request. Failures one to three show the repeat
   * dialog and the fourth and later show the final error.
   */
  private int countFailure = 3;

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private void showAgeAfterCreditErrorDialog(CreditType creditType) {
    // The spinner is hidden before the activity check, so it closes even when no dialog can be
    // shown.
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // Results can arrive after the screen has closed. A dialog is only shown while the host
    // activity is still alive.
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      // Only CREDIT and MURABAH have an age error dialog. Any other type shows nothing.
      switch (creditType) {
        case CREDIT: {
          PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_AFTER_CREDIT_ERROR,
                  true, null, null, null);
          break;
        }
        case MURABAH: {
          PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_AFTER_MURABAHA_ERROR,
                  true, null, null, null);
          break;
        }
      }
    }
  }

  private void showMbankIdDialog(String adId, CreditType creditType) {
    progressDialog.hide();
    MBankIdDialogFragment.Companion.newInstance(adId, creditType, creditAutoViewModel.getListingId(), creditAutoViewModel.getUserId())
        .show(getChildFragmentManager(), MBankIdDialogFragment.class.getCanonicalName());
  }

  /**
   * The view model is told of the success before the dialog opens.
   */
  private void createCreditApplicationSuccess() {
    creditAutoViewModel.sendApplicationSuccess();
    creditAutoViewModel.finalFlowSuccess();
    showCreditApplicationSuccessDialog();
  }

  private void showCreditApplicationSuccessDialog() {
    progressDialog.hide();
    MBankIdSuccessDialogFragment.Companion.newInstance()
            .show(getChildFragmentManager(), MBankIdSuccessDialogFragment.class.getCanonicalName());
  }

  private void showCreditErrorDialog() {
    progressDialog.hide();
    // When the fragment is detached, getActivity() is null, so the method returns early.
    if (!isAdded()) return;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.CREDIT_ERROR, true, null, null, null);
    }
  }

  private void showAnotherApplicationDialog(String adId) {
    progressDialog.hide();
    if (!isAdded()) return;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      CreditData creditData = CreditData.Companion.loadCreditData();
      // With no saved credit data there is nothing to resend, so the generic credit error is
      // shown.
      if (creditData == null) {
        showCreditErrorDialog();
        return;
      }
      // Retry the application with the previously saved credit data
      PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.ANOTHER_APPLICATION, true,
              () -> {
                // Read once so the error handler gets the same type that was submitted.
                CreditType creditType = creditData.getCreditType();
                CreateCreditApplicationKt.createCreditApplication(requireActivity(), adId, creditData.getRequestAmount(),
                        creditData.getDownPayment(), creditData.getPropertyValue(), creditData.getTermMonths(),
                        creditData.getSlugProduct(), creditData.getId(), creditType, creditData.getRequestRate(), uuid, true,
                        () -> {
                          // Replace the key before handling the result, so the next application is
                          // not sent with the one just used.
                          uuid = UUID.randomUUID();
                          createCreditApplicationSuccess();
                          return null;
                        },
                        error -> {
                          uuid = UUID.randomUUID();
                          handleErrorCreateCreditApplication(error, adId, creditType);
                          return null;
                        }
                );
                return null;
              },null, null);
    }
  }

  private void showLimitApplicationDialog() {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.LIMIT_APPLICATION, true,
              null, null, null);
    }
  }

  private void scrollToCalculator() {
    ScrollView scrollView = requireView().findViewById(R.id.detail_list_scrollview);
    // getTop() is measured from the calculator's parent view. It gives the scroll target when that
    // parent is the scroll view's content.
    int calcTop = requireView().findViewById(R.id.calculator).getTop();
    scrollView.smoothScrollTo(0, calcTop);
  }

  private void showWantFastSellDialog(String name, String phone) {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      // The validation request runs only after the user confirms, with the progress dialog shown
      // until a result arrives.
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.WANT_FAST_SELL, true, () -> {
        progressDialog.show();
        PostAdsApiKt.adsValidate(
                requireActivity(),
                ad_slug,
                name,
                phone,
                () -> {
                  showSentReviewDialog();
                  return null;
                },
                () -> {
                  howShowFailureDialog();
                  return null;
                }
        );
        return null;
      },null ,null);
    }
  }

  private void showSentReviewDialog() {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.SENT_REVIEW, true, null, null, () -> {
        try {

          // Marks the local ad copy as eligible so that showCreditInfo(true) redraws from it
          // without a reload. This runs only when the dialog invokes its last callback.
          adObject.put("is_autocredit_eligible", 1);
          showCreditInfo(true);
        } catch (JSONException e){}
        return null;
      });
    }
  }

  private void howShowFailureDialog() {
    // countFailure is decremented only in showFailurePublishRepeatDialog, so the error dialog
    // stays once the count reaches zero.
    if (countFailure > 0) {
      showFailurePublishRepeatDialog();
    } else {
      showErrorPublishDialog();
    }
  }

  private void showFailurePublishRepeatDialog() {
    countFailure--;
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.FAILURE_PUBLISH_REPEAT, true, null, null, null);
    }
  }

  private void showErrorPublishDialog() {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.ERROR_PUBLISH, true, null, null, null);
    }
  }

}
