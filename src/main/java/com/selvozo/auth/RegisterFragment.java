/*
 * Runs the registration form: the email must be non-empty and the password must match its
 * confirmation, after which the inputs are locked, a spinner replaces the submit button and email,
 * name and password are posted as a form to the register endpoint. Sending waits until BranchUtils
 * reports received; until then submitRegistration only sets pendingSubmit, and a local broadcast
 * receiver registered in onActivityCreated retries when the Branch response arrives. onDestroyView
 * unregisters that receiver. RegisterCallback hands a success to the hosting AuthActivity, or
 * shows the server message and unlocks the form on error.
 */
package com.selvozo.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.common.postdata.PostData;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.connection.ResponseHandler;
import com.selvozo.view.AnimUtils;
import com.selvozo.view.ErrorUtils;
import com.selvozo.view.FieldValidator;
import com.selvozo.view.KeyboardHelper;
import com.selvozo.view.RequiredFieldValidator;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

public class RegisterFragment extends Fragment {

    private static final String TAG = RegisterFragment.class.getName();
    /**
     * Show and hide length for the failure text, 500 ms narrowed from a long to an int;
     * saturatedCast would clamp a value beyond int range rather than wrap it.
     */
    private static final int animDuration = Ints.saturatedCast(Duration.millis(500L).getMillis());

    private TextView failureText;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private RequiredFieldValidator emailValidator;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private PasswordWatcher passwordValidator;
    private Button submitButton;
    private ProgressBar spinner;

    /**
     * Set when a submit was requested before Branch data arrived; the broadcast receiver checks
     * it, so a late Branch response only triggers a send if the user already submitted.
     */
    private boolean pendingSubmit = false;
    /**
     * Non-null only when onActivityCreated registered a receiver, which is what onDestroyView
     * checks before unregistering.
     */
    private BroadcastReceiver branchReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AnalyticsCategory.REGISTRATION.sendScreenView(TrackerName.APP);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.register_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.registerTitle));

        KeyboardHelper.attachKeyboardDismiss(getActivity().findViewById(R.id.registerContainer), getActivity());
        failureText = (TextView) getActivity().findViewById(R.id.registerFailureText);
        emailLayout = (TextInputLayout) getActivity().findViewById(R.id.registerEmail);
        // An email carried by BranchUtils prefills the field; a null or empty value leaves it
        // blank.
        String email = BranchUtils.getInstance().email;
        if (!Strings.isNullOrEmpty(email)) {
            emailLayout.getEditText().setText(email);
        }
        KeyboardHelper.showKeyboard(emailLayout.getEditText(), getActivity());
        // The email validator only checks that something was typed; the name field has no
        // validator and is sent as typed, even if empty.
        emailValidator = new RequiredFieldValidator(emailLayout, R.string.enterYourEmail);
        FieldValidator.attach(emailLayout, emailValidator);

        nameLayout = (TextInputLayout) getActivity().findViewById(R.id.registerName);

        passwordLayout = (TextInputLayout) getActivity().findViewById(R.id.registerPassword);
        confirmPasswordLayout = (TextInputLayout) getActivity().findViewById(R.id.registerConfPassword);
        // Enter or the keyboard's Done action on the confirmation field runs the same checks and
        // submit steps as the button. Those events return true, consuming them even when
        // validation fails; other actions return false so default handling continues.
        confirmPasswordLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    boolean valid = emailValidator.validate();

                    // Forcing confirmTouched makes an empty confirmation report its required error
                    // even if that field was never focused.
                    passwordValidator.confirmTouched = true;
                    // The &= form evaluates validate regardless of the email result, so both
                    // fields show their errors in one attempt.
                    valid &= passwordValidator.validate();

                    // Inputs are disabled and the button hidden before the request starts, so the
                    // form can't be resubmitted while it is pending; deliverError reverses each of
                    // these steps.
                    if (valid) {
                        AnimUtils.hide(failureText, animDuration);
                        emailLayout.getEditText().setEnabled(false);
                        nameLayout.getEditText().setEnabled(false);
                        passwordLayout.getEditText().setEnabled(false);
                        confirmPasswordLayout.getEditText().setEnabled(false);

                        submitButton.setVisibility(View.GONE);
                        spinner.setVisibility(View.VISIBLE);

                        submitRegistration();
                    }
                    return true;
                }
                return false;
            }
        });
        // Created after the editor listener above, which reads passwordValidator only when an
        // action fires. One instance is attached to both password fields, so typing in either
        // rechecks the pair.
        passwordValidator = new PasswordWatcher(passwordLayout, confirmPasswordLayout);
        FieldValidator.attach(passwordLayout, passwordValidator);
        FieldValidator.attach(confirmPasswordLayout, passwordValidator);

        spinner = (ProgressBar) getActivity().findViewById(R.id.registerSpinner);

        // Submit Button
        submitButton = (Button) getActivity().findViewById(R.id.registerSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = emailValidator.validate();

                passwordValidator.confirmTouched = true;
                valid &= passwordValidator.validate();

                if (valid) {
                    AnimUtils.hide(failureText, animDuration);
                    emailLayout.getEditText().setEnabled(false);
                    nameLayout.getEditText().setEnabled(false);
                    passwordLayout.getEditText().setEnabled(false);
                    confirmPasswordLayout.getEditText().setEnabled(false);

                    submitButton.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);

                    submitRegistration();
                }
            }
        });


        // Sizes the spinner to a square of the button's height on each layout pass, so swapping
        // the button for the spinner keeps the row the same height.
        submitButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = submitButton.getHeight();
                ViewGroup.LayoutParams layoutParams = spinner.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = height;
            }
        });

        // The receiver is only needed if Branch data is still missing here; when the broadcast
        // arrives it resends only if pendingSubmit shows a submit was already attempted.
        if (!BranchUtils.getInstance().received) {
            branchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (pendingSubmit) {
                        submitRegistration();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(BranchUtils.RECEIVED_BRANCH_RESPONSE);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(branchReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroyView() {
        KeyboardHelper.removeKeyboardDismiss(getActivity().findViewById(R.id.registerContainer), getActivity());
        if (branchReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(branchReceiver);
        }
        super.onDestroyView();
    }

    /**
     * Without Branch data it only records pendingSubmit. Otherwise it builds the form from the
     * current field text, sending the password under p and not the confirmation, adds rt only for
     * a non-empty recommendation token, and posts to the base URL plus /api/v2/register.
     */
    private void submitRegistration() {
        if (!BranchUtils.getInstance().received) {
            pendingSubmit = true;
        } else {
            PostData postData = new FormPostData();
            postData.addParameter("email", emailLayout.getEditText().getText().toString());
            postData.addParameter("name", nameLayout.getEditText().getText().toString());
            postData.addParameter("p", passwordLayout.getEditText().getText().toString());

            String recommendationToken = BranchUtils.getInstance().recommendationToken;
            if (!Strings.isNullOrEmpty(recommendationToken)) {
                postData.addParameter("rt", recommendationToken);
            }
            new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/api/v2/register", new RegisterCallback(), postData);
        }
    }

    /**
     * Both callbacks use the fragment's views and activity; a success that arrives after the
     * fragment has left its activity is not passed on.
     */
    private final class RegisterCallback extends ResponseHandler {
        @Override
        protected final void deliverResponse(final UrlHelper.DownloadStatus status, final NetworkRequest networkRequest)  {
            // The analytics event is sent even when the fragment has already left its activity.
            AnalyticsEvent.ACCOUNT_REGISTER.sendWithSource(TrackerName.APP, null, AnalyticsCategory.REGISTRATION);
            if (getActivity() != null) {
                ((AuthActivity) getActivity()).onAuthSuccess(networkRequest);
            }
        }

        /**
         * Restores the form for another try: shows the server text, re-enables the four inputs and
         * puts the submit button back in place of the spinner.
         */
        @Override
        protected final void deliverError(final UrlHelper.DownloadStatus status, final String serverMessage) {
            failureText.setText(serverMessage);
            AnimUtils.show(failureText, animDuration);

            emailLayout.getEditText().setEnabled(true);
            nameLayout.getEditText().setEnabled(true);
            passwordLayout.getEditText().setEnabled(true);
            confirmPasswordLayout.getEditText().setEnabled(true);

            spinner.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Validates password and confirmation together; state remembers which confirmation error is
     * shown, so setError runs only when that error changes, not on every keystroke.
     */
    private static final class PasswordWatcher extends FieldValidator {

        private enum PasswordState {
            OK,
            MISMATCH,
            CONFIRM_REQUIRED
        }

        private PasswordState state = PasswordState.OK;

        /**
         * Stays false until the confirmation loses focus or a submit is attempted; before that an
         * empty confirmation produces no error. Package-private so the fragment's submit handlers
         * can set it.
         */
        boolean confirmTouched = false;

        private final TextInputLayout passwordLayout;
        private final TextInputLayout confirmLayout;

        public PasswordWatcher(final TextInputLayout passwordLayout, final TextInputLayout confirmLayout) {
            this.passwordLayout = passwordLayout;
            this.confirmLayout = confirmLayout;
        }

        @Override
        public final void onFocusChange(final View view, final boolean hasFocus) {
            // Marking the field touched before super runs matters: super validates on focus loss,
            // and that validation should already report an empty confirmation.
            if (view == confirmLayout.getEditText() && !hasFocus) {
                confirmTouched = true;
            }
            super.onFocusChange(view, hasFocus);
        }

        @Override
        public final boolean validate() {
            boolean isValid;
            // Valid only when both texts are equal and non-empty: "abc"/"abc" passes, "abc"/"ab"
            // shows the mismatch error, and two empty fields fail.
            if (TextUtils.equals(passwordLayout.getEditText().getText(), confirmLayout.getEditText().getText()) &&
                    passwordLayout.getEditText().getText().length() > 0) {

                state = PasswordState.OK;

                ErrorUtils.clearError(passwordLayout);
                ErrorUtils.clearError(confirmLayout);
                isValid = true;
            } else {
                // A typed confirmation that differs is a mismatch, even when the password itself
                // is empty.
                if (confirmLayout.getEditText().getText().length() > 0) { // confirm has been entered
                    if (state != PasswordState.MISMATCH) {
                        state = PasswordState.MISMATCH;
                        confirmLayout.setError(confirmLayout.getContext().getString(R.string.passwordsDontMatch));
                    }
                } else if (confirmTouched && confirmLayout.getEditText().getText().length() == 0){
                    // An empty confirmation counts as missing only after it was touched.
                    if (state != PasswordState.CONFIRM_REQUIRED) {
                        state = PasswordState.CONFIRM_REQUIRED;
                        confirmLayout.setError(confirmLayout.getContext().getString(R.string.confirmYourPassword));
                    }
                } else {
                    // Nothing typed in the confirmation and not yet touched: any earlier
                    // confirmation error is cleared.
                    state = PasswordState.OK;
                    ErrorUtils.clearError(confirmLayout);
                }

                // Runs on every failing outcome, so an empty password gets its own error beside
                // any confirmation error; checkRequired leaves an error already on the field in
                // place.
                RequiredFieldValidator.checkRequired(passwordLayout, R.string.enterAPassword);

                isValid = false;
            }
            return isValid;
        }
    }
}
