/*
 * Support query form: the user picks an enquiry category from a spinner, writes a message and may
 * give an email, then the form posts it to "/mobile/v3/query_support" through PassThroughManager.
 * Categories are fetched from the app server when the view is set up. They follow a placeholder
 * entry at position 0 whose null code keeps the submit button disabled. The categories list backs
 * the adapter, so it is changed in place and followed by notifyDataSetChanged. categoriesRequest
 * holds the Disposable of whichever request is in flight, either the category load or the submit;
 * onPause disposes it and onResume reloads categories if none have arrived.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import za.co.veltavo.insure.vitality.types.GetSupportEnquiryCodesResponse;
import za.co.veltavo.insure.vitality.types.QuerySupportRequest;

public final class SubmitQueryFragment extends DwFragment {

    /**
     * Backed directly by categories. The adapter is given layout 0 because both view methods
     * inflate their own rows.
     */
    ArrayAdapter<GetSupportEnquiryCodesResponse.SupportEnquiryCode> categoryAdapter;
    /**
     * Set by the spinner listener; null before the first selection or after onNothingSelected. The
     * placeholder is a non-null code with a null clientEnquiryCd.
     */
    GetSupportEnquiryCodesResponse.SupportEnquiryCode selectedCode = null;
    /**
     * null until onActivityCreated, then empty until a load succeeds, then the placeholder
     * followed by the server codes.
     */
    ArrayList<GetSupportEnquiryCodesResponse.SupportEnquiryCode> categories = null;

    Disposable categoriesRequest = null;

    public SubmitQueryFragment() {
        mLayoutResId = R.layout.fragment_submit_question;
        mTitleResId = R.string.di_submit_query_fragment_title;
    }

    public static SubmitQueryFragment newInstance() {
        return new SubmitQueryFragment();
    }



    @Override
    public void onResume() {
        super.onResume();
        // After a successful load the list holds at least the placeholder, so this fires only when
        // no load has finished and none is running, e.g. after onError or after onPause disposed
        // one.
        if (categories != null && categories.isEmpty() && categoriesRequest == null) {
            loadCategories();
        }
    }

    @Override
    public void onPause() {

        // Disposing in onPause stops callbacks that touch mActivity after the screen leaves. A
        // later onResume reloads the categories if they have not arrived yet.
        if (categoriesRequest != null) {
            categoriesRequest.dispose();
        }
        // Nulled even when already null, so onResume's check sees no request running.
        this.categoriesRequest = null;

        super.onPause();
    }

    private GetSupportEnquiryCodesResponse.SupportEnquiryCode createPlaceholderCode() {
        GetSupportEnquiryCodesResponse.SupportEnquiryCode code = new GetSupportEnquiryCodesResponse.SupportEnquiryCode();
        code.clientEnquiryCd = null;
        // Its null code is what the submit checks test, so the placeholder can be shown but never
        // submitted.
        code.clientEnquiryDescr = mActivity.getResources().getString(R.string.di_submit_query_dropdown_label);
        return code;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Button submitButton = (Button)mFragmentView.findViewById(R.id.btn_submit_query);
        final Spinner categorySpinner = (Spinner)mFragmentView.findViewById(R.id.sp_submit_query_category);

        final EditText emailEditText = (EditText)mFragmentView.findViewById(R.id.edit_email_address);
        String userEmail = getModel().getAccountManager().getUserEmail();
        // A null or blank stored email becomes an empty field, which submitQuery sends as a null
        // email.
        if (userEmail == null || userEmail.trim().length() <= 0) {
            userEmail = "";
        }
        emailEditText.setText(userEmail);
        final EditText queryBodyEditText = (EditText)mFragmentView.findViewById(R.id.edit_query_body);

        // Reads the theme's hint and primary text colours once, with 0 as the default for a
        // missing attribute. After recycle the TypedArray must not be read again.
        TypedArray t = getActivity().getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.textColorHint,
                android.R.attr.textColorPrimary });
        final int textHintColor = t.getColor(0, 0);
        final int textPrimaryColor = t.getColor(1, 0);
        t.recycle();

        categories = new ArrayList<>();
        categoryAdapter = new ArrayAdapter<GetSupportEnquiryCodesResponse.SupportEnquiryCode>(getActivity(),
                0,
                categories) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView tv;
                if (convertView == null) {
                    tv = (TextView)getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                } else {
                    tv = (TextView)convertView;
                }

                tv.setText(categories.get(position).clientEnquiryDescr);
                // Once the list is populated, position 0 is always the placeholder, drawn in the
                // hint colour; real categories use the primary colour.
                if (position == 0) {
                    tv.setTextColor(textHintColor);
                } else {
                    tv.setTextColor(textPrimaryColor);
                }
                return tv;
            }

            @Override
            public @NonNull View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
                EditText et;
                if (view == null) {
                    // The closed spinner shows an EditText row, and its click listener forwards to
                    // performClick so a tap still opens the dropdown. The listener is attached
                    // only when the row is first inflated.
                    et = (EditText)getLayoutInflater().inflate(R.layout.di_submit_query_spinner_header_item, viewGroup, false);
                    et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            categorySpinner.performClick();
                        }
                    });
                } else {
                    et = (EditText)view;
                }

                et.setText(categories.get(i).clientEnquiryDescr);
                if (i == 0) {
                    et.setTextColor(textHintColor);
                } else {
                    et.setTextColor(textPrimaryColor);
                }
                return et;
            }
        };
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Checks the same three conditions as the text watcher below, so whichever changes
                // last, category or message, decides the button. Example: the placeholder with
                // text "Hi" stays disabled, and choosing a real category enables it.
                selectedCode = categories.get(i);

                submitButton.setEnabled(selectedCode != null && selectedCode.clientEnquiryCd != null && queryBodyEditText.getText().toString().trim().length() > 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedCode = null;
            }
        });
        queryBodyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A message of only spaces trims to length 0 and keeps the button disabled.
                submitButton.setEnabled(selectedCode != null && selectedCode.clientEnquiryCd != null && editable.toString().trim().length() > 0);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is sent untrimmed, while the email is trimmed first.
                submitQuery(queryBodyEditText.getText().toString(), emailEditText.getText().toString().trim());
            }
        });

        // Runs on every onActivityCreated after the list has just been replaced with an empty one,
        // so the spinner is empty until the reply arrives.
        loadCategories();
    }

    /**
     * Relies on the button rule that selectedCode has a non-null code. An empty email is sent as
     * null, and a non-empty invalid one stops here with a toast and nothing posted.
     */
    void submitQuery(String query, String email) {
        QuerySupportRequest request = new QuerySupportRequest();

        if (email.length() > 0) {
            if (!EmailUtils.isValidEmail(email)) {
                Toast.makeText(getActivity(), R.string.di_submit_query_invalid_email_warning, Toast.LENGTH_LONG).show();
                return;
            }
            request.email = email;
            request.enquiry_code = selectedCode.clientEnquiryCd;
            request.message = query;
        } else {
            request.email = null;
            request.enquiry_code = selectedCode.clientEnquiryCd;
            request.message = query;
        }

        // The submit's Disposable is stored in categoriesRequest, so onPause cancels a pending
        // submit as well, and onResume does not reload categories while the submit runs.
        PassThroughManager.get().postAppServerData("/mobile/v3/query_support", request.toString(), null, null,
                new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        categoriesRequest = d;
                    }

                    @Override
                    public void onNext(String value) {
                        handleResult(value);
                    }

                    @Override
                    public void onError(Throwable t) {
                        categoriesRequest = null;
                        if (t instanceof Exception) {
                            CLog.e("HaveQueryFragment", t.getMessage(), (Exception)t);
                        } else {
                            CLog.e("HaveQueryFragment", t.getMessage());
                        }

                        showToast(mActivity.getResources().getString(R.string.di_submit_query_error));
                    }

                    @Override
                    public void onComplete() {
                        categoriesRequest = null;
                        // Success is reported in onComplete and the value from onNext is ignored;
                        // onError clears the field and shows an error toast instead.
                        mActivity.toast("HaveQueryFragment", mActivity.getResources().getString(R.string.di_submit_query_success), Toast.LENGTH_SHORT);
                    }

                    private void handleResult(String response) {
                        // Do nothing.
                    }
                });
    }

    /**
     * Clears the list first so repeated loads do not stack entries. The placeholder always takes
     * position 0, which keeps the colour and code checks above aligned.
     */
    private void populateCategories(List<GetSupportEnquiryCodesResponse.SupportEnquiryCode> codes) {
        categories.clear();
        categories.add(createPlaceholderCode());
        for (GetSupportEnquiryCodesResponse.SupportEnquiryCode code : codes) {
            categories.add(code);
        }
        categoryAdapter.notifyDataSetChanged();
    }

    private void showToast(String msg) {
        mActivity.toast("HaveQueryFragment", msg, Toast.LENGTH_SHORT);
    }


    private void loadCategories() {
        PassThroughManager.get().requestAppServerData(
                GetSupportEnquiryCodesResponse.class,
                new Observer<GetSupportEnquiryCodesResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        categoriesRequest = d;
                    }

                    @Override
                    public void onNext(GetSupportEnquiryCodesResponse value) {
                        handleResponse(value);
                    }

                    private void handleResponse(GetSupportEnquiryCodesResponse response) {
                        // Clearing the field before populating lets a later onResume see that no
                        // load is running.
                        categoriesRequest = null;
                        populateCategories(response.result);
                    }

                    @Override
                    public void onError(Throwable t) {
                        categoriesRequest = null;
                        if (t instanceof Exception) {
                            CLog.e("HaveQueryFragment", t.getMessage(), (Exception)t);
                        } else {
                            CLog.e("HaveQueryFragment", t.getMessage());
                        }

                        // categories stays empty after a failure, which is what makes onResume
                        // retry.
                        showToast(mActivity.getString(R.string.di_submit_query_error_getting_categories));
                    }

                    @Override
                    public void onComplete() {

                    }
                }
        );
    }
}
