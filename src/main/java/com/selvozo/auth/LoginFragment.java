/*
 * Email and password login form. onActivityCreated binds the views, pre-fills a shared email,
 * attaches required-field validators, and wires the Done key and the submit button to the same
 * steps: lock the fields, swap the button for a spinner, and POST the fields as "u" and "p" to the
 * auth endpoint. LoginCallback then either hands the response to AuthActivity.onAuthSuccess or
 * shows the error and unlocks the form.
 */
package com.selvozo.auth;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.joda.time.Duration;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.BranchUtils;
import com.selvozo.app.R;
import com.selvozo.common.LinkHelper;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.common.postdata.PostData;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.connection.ResponseHandler;
import com.selvozo.view.AnimUtils;
import com.selvozo.view.FieldValidator;
import com.selvozo.view.KeyboardHelper;
import com.selvozo.view.RequiredFieldValidator;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

public class LoginFragment extends Fragment {
  private static final String TAG = LoginFragment.class.getName();
  /**
   * 500 ms as an int animation duration for showing and hiding failureText. saturatedCast clamps
   * instead of overflowing, and 500 fits.
   */
  private static final int errorDisplayDuration =
      Ints.saturatedCast(Duration.millis(500L).getMillis());

  private TextInputLayout emailLayout;
  private TextInputLayout passwordLayout;
  private Button submitButton;
  private TextView failureText;
  private ProgressBar progressSpinner;
  private Button forgotPasswordButton;
  private RequiredFieldValidator emailValidator;
  private RequiredFieldValidator passwordValidator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    AnalyticsCategory.LOGIN.sendScreenView(TrackerName.APP);

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    return inflater.inflate(R.layout.login_layout, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    actionBar.setTitle(getString(R.string.loginTitle));
    KeyboardHelper.attachKeyboardDismiss(getActivity().findViewById(R.id.loginContainer), getActivity());
    failureText = ((TextView) getActivity().findViewById(R.id.loginFailureText));
    emailLayout = ((TextInputLayout) getActivity().findViewById(R.id.loginEmail));
    // A non-empty email held by BranchUtils becomes the starting value; AuthActivity.onAuthSuccess
    // clears it after a login.
    final String reuseEmail = BranchUtils.getInstance().email;
    if (!Strings.isNullOrEmpty(reuseEmail)) {
      emailLayout.getEditText().setText(reuseEmail);
    }
    KeyboardHelper.showKeyboard(emailLayout.getEditText(), getActivity());
    emailValidator = new RequiredFieldValidator(emailLayout, R.string.enterYourEmail);
    FieldValidator.attach(emailLayout, emailValidator);
    passwordLayout = (TextInputLayout) getActivity().findViewById(R.id.loginPassword);
    passwordValidator = new RequiredFieldValidator(passwordLayout, R.string.enterYourPassword);
    FieldValidator.attach(passwordLayout, passwordValidator);
    
    // Handles both a hardware Enter key and the soft keyboard's Done action, and consumes either
    // even when validation fails. submitButton and progressSpinner are assigned further down; this
    // works because the listener runs only after onActivityCreated returns.
    passwordLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isHandled = false;
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            || (actionId == EditorInfo.IME_ACTION_DONE)) {
          // The non-short-circuit & runs both validators, so both fields show their errors at
          // once. With &&, an empty email would hide the password error.
          if (emailValidator.validate() & passwordValidator.validate()) {
            AnimUtils.hide(failureText, errorDisplayDuration);
            emailLayout.getEditText().setEnabled(false);
            passwordLayout.getEditText().setEnabled(false);
            submitButton.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.VISIBLE);
            PostData postData = new FormPostData();
            postData.addParameter("u",
                emailLayout.getEditText().getText().toString());
            postData.addParameter("p",
                passwordLayout.getEditText().getText().toString());
            // The fields are disabled and the button hidden before the request, so the user cannot
            // edit or resubmit through them while it is pending.
            new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/api/v2/auth",
                new LoginCallback(),
                postData);
          }
          isHandled = true;
        }
        return isHandled;
      }
    });
    progressSpinner = (ProgressBar) getActivity().findViewById(R.id.loginSpinner);
    submitButton = (Button) getActivity().findViewById(R.id.loginSubmit);
    // Repeats the Done-key steps exactly; a change to one path must be made in the other too.
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (emailValidator.validate() & passwordValidator.validate()) {
          AnimUtils.hide(failureText, errorDisplayDuration);
          emailLayout.getEditText().setEnabled(false);
          passwordLayout.getEditText().setEnabled(false);
          submitButton.setVisibility(View.GONE);
          progressSpinner.setVisibility(View.VISIBLE);
          PostData postData = new FormPostData();
          postData.addParameter("u",
              emailLayout.getEditText().getText().toString());
          postData.addParameter("p",
              passwordLayout.getEditText().getText().toString());
          new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/api/v2/auth",
              new LoginCallback(),
              postData);
        }
      }
    });
    
    // Runs after every layout pass, so the spinner stays a square of the button's current height.
    // The params are edited in place without requestLayout, so a new size takes effect at the next
    // layout, such as when the spinner becomes visible.
    submitButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int height = submitButton.getHeight();
        ViewGroup.LayoutParams layoutParams = progressSpinner.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = height;
      }
    });

    forgotPasswordButton = (Button) getActivity().findViewById(R.id.forgotPassword);
    forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LinkHelper.openExternal(getActivity(), Uri.parse(UrlHelper.getBaseUrl() + "/resetpassword"));
      }
    });
  }

  @Override
  public void onDestroyView() {
    // Removes the dismiss handling added by attachKeyboardDismiss in onActivityCreated, using the
    // same container and activity.
    KeyboardHelper.removeKeyboardDismiss(getActivity().findViewById(R.id.loginContainer),
        getActivity());
    super.onDestroyView();
  }

  /**
   * Handler for one login request. As an inner class it reaches this fragment's views and
   * activity.
   */
  private final class LoginCallback extends ResponseHandler {
    @Override
    protected void deliverResponse(UrlHelper.DownloadStatus status, NetworkRequest response) {
      // The login event is logged for every delivered response, before the activity check.
      AnalyticsEvent.ACCOUNT_LOGIN.sendWithSource(TrackerName.APP, null, AnalyticsCategory.LOGIN);
      // Back may have taken the form away before the answer came; then there is no screen to tell.
      if (getActivity() != null) {
        ((AuthActivity) getActivity()).onAuthSuccess(response);
      }
    }

    @Override
    protected void deliverError(UrlHelper.DownloadStatus status, String errorMessage) {
      // Shows the server or network message and reverses the submit steps: fields enabled, spinner
      // hidden, button shown again.
      failureText.setText(errorMessage);
      AnimUtils.show(failureText, errorDisplayDuration);
      emailLayout.getEditText().setEnabled(true);
      passwordLayout.getEditText().setEnabled(true);
      progressSpinner.setVisibility(View.GONE);
      submitButton.setVisibility(View.VISIBLE);
    }
  }
}
