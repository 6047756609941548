/*
 * Shows a date-of-birth entry that is filled by tapping it, which opens a date picker. The picked
 * date is kept both as formatted text in et and as a Date in mBirthday. The text drives emptiness,
 * validity and didFillProfile, while fillProfile copies the Date, so the two agree only through
 * the picker's callback. inflateField must run first, because it creates et and wires the text,
 * focus and click listeners.
 */
package com.talvario.drivewell.app.registrationFields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DOBField extends RegistrationField {

    Context context;
    EditText et;
    ImageView iv;
    RegistrationHelper registrationHelper;
    /**
     * Null until a date is picked in the dialog; fillProfile copies it as is, so before any pick
     * it writes null.
     */
    Date mBirthday;

    public DOBField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldTitle, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean isValid() {
        if (!et.getText().toString().trim().equals("")) {
           return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        if (et.getText().toString().trim().matches("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only when hideWithFacebook is set and the helper's p already has a
        // birth date.
        return (hideWithFacebook && registrationHelper.p.birthDate != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        //Display DOB Layout
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_dob, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerDOBEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    registrationHelper.notifyFieldsOnFocusChanged(DOBField.this, et.getText().toString().trim());
            }
        });
        // Tapping the field is what opens the picker; both the field's text and mBirthday are set
        // only in its callback.
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerDOBImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = (View) rl.findViewById(R.id.registerDOBLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        // No custom check is made for this field, so null is returned instead of true or false.
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String value) {
        //NA for this field
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.birthDate = mBirthday;
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileDOB(profile, et.getText().toString().trim());
    }

    /**
     * Opens a DatePickerDialog on the fragment's activity, starting at today and barring future
     * dates.
     */
    public void showDatePicker() {

        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                //Store the birthday so that it can be put to the user's profile later
                Calendar calendar = Calendar.getInstance();
                // Calendar and DatePicker both count months from zero, so the month passes
                // straight through. The hour and minute stay those of the moment of picking, since
                // getInstance sets them and set(year, month, day) leaves them alone.
                calendar.set(selectedYear, selectedMonth, selectedDay);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                mBirthday = calendar.getTime();

                // The pattern writes months from one, so picking 1990 with selectedMonth 0 and day
                // 5 shows 1990-01-05.
                et.setText(sdf.format(mBirthday));
            }

        };

        DatePickerDialog dpd = new DatePickerDialog(registrationFragment.getActivity(), onDateSetListener, year, month, day);
        // Caps the picker at the current instant, so no date after today can be chosen.
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
        dpd.show();
    }
}
