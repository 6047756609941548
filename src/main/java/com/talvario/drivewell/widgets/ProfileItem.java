package com.talvario.drivewell.widgets;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Profile;

/**
 * Binds one profile field to an inflated row. Subclasses map the value to and from Profile and log
 * edits. valid and changed are refreshed only by update().
 */
abstract public class ProfileItem {

    String originalValue;
    final public EditText editText;
    boolean valid=false;
    boolean changed=false;
    protected int minLength = 0;
    /**
     * Used by both the length filter and validate(). Change it through setMaxLength() so the two
     * stay in step. The constructor installs the filter with this default of 50.
     */
    protected int maxLength = 50;
    boolean isEditable=false;
    int mHeaderResId;
    final public TextView additionalInfoText;
    // =======================================
    // Constructor
    // =======================================
    public ProfileItem(final Fragment frag, int headerResId, int hintResId, boolean isEditable,
                       String additionalInfo, ViewGroup itemParent, TextWatcher textWatcher) {
        mHeaderResId = headerResId;
        this.isEditable = isEditable;
        // Layout containing the EditText
        LayoutInflater inflater = frag.getActivity().getLayoutInflater();
        // Inflated with attachToRoot false so that view is the row itself, then added by hand. The
        // divider is inflated attached, so it always lands after the row.
        View view = inflater.inflate(R.layout.fragment_profile_row, itemParent, false);
        itemParent.addView(view);
        inflater.inflate(R.layout.item_divider, itemParent, true);
        editText = (EditText) (view.findViewById(R.id.profileRowEditText));
        // Max length
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        // Header
        ViewGroup rowLayout = (ViewGroup) view.findViewById(R.id.profile_row);
        TextView mRowHeader = (TextView) (view.findViewById(R.id.profileRowHeader));
        mRowHeader.setText(headerResId);
        mRowHeader.setTypeface(mRowHeader.getTypeface(), Typeface.BOLD);
        // Add additional info
        additionalInfoText = (TextView) (view.findViewById(R.id.profileAddInfo));
        if (additionalInfo != null)
        {
            additionalInfoText.setText(additionalInfo);
        }
        else
        {
            // With no info the text is hidden; setAdditionalMessage() can show it later.
            additionalInfoText.setVisibility(View.GONE);
        }
        // Editable
        if (!isEditable){editText.setInputType(InputType.TYPE_NULL);}
        // Hint
        if (hintResId != 0)
            editText.setHint(hintResId);
        // Text change listener
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }
        // Trim surrounding whitespace when the field loses focus
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            /**
             *  Called when the focus state of a view has changed.
             *
             *  @param v        The view whose state has changed.
             *  @param hasFocus The new focus state of v.
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus can change after the fragment is detached, so nothing is touched then.
                if (!frag.isAdded()) return;
                if(!hasFocus) {
                    // code to execute when EditText loses focus
                    String editValue = editText.getText().toString();
                    // setText() fires the TextWatcher, so it is called only when trimming actually
                    // changes the text.
                    if (!editValue.equals(editValue.trim())) {
                        editText.setText(editValue.trim());
                    }
                }

            }
        });

        // Clickable row
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row moves focus into the field.
                editText.requestFocus();
            }
        });


    }
    public int getHeaderResourceId()
    {
        return mHeaderResId;
    }
    // Constructor, look up editable from resources.bool
    public ProfileItem(Fragment frag, int headerResId, int hintResId, ViewGroup itemParent, TextWatcher textWatcher) {
        // Editability comes from a boolean resource, and no additional info is shown.
        this(frag, headerResId, hintResId, frag.getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, itemParent, textWatcher);
    }


    // ========================================
    // Setters
    // ========================================
    public ProfileItem setAdditionalMessage(String additionalMessage)
    {
        // A null or whitespace-only message counts as none and hides the text.
        if (additionalMessage != null && additionalMessage.trim().length() > 0)
        {
            additionalInfoText.setText(additionalMessage);
            additionalInfoText.setVisibility(View.VISIBLE);
        }
        else
        {
            additionalInfoText.setVisibility(View.GONE);
        }
        return this;
    }
    public boolean isEditable()
    {
        return isEditable;
    }
    public ProfileItem setInputType(int inputType)
    {
        editText.setInputType(inputType);
        return this;
    }
    public ProfileItem setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return this;
    }

    public String getValue()
    {
        return editText.getText().toString();
    }
    // Get the value of this Profile stuff from the dto
    abstract public String getFromProfile(Profile profile);
    // Populate this with what belongs to this string
    abstract public void setToProfile(Profile profile);

    // ========================================
    // Business logic
    // ========================================
    // validation and changed
    public void update() {
        String userValue = getValue();
        if (userValue == null) {
            valid = false;
        } else {
            valid = validate(userValue);
            // Example: a profile with no value (null) and an empty field is not a change. An
            // original of "Bob" against "Bob " is a change.
            if (originalValue == null && userValue.length() == 0) {
                // hack, if this was initially null we shouldn't consider an empty string
                // a change
                changed = false;
            } else {
                changed = !userValue.equals(originalValue);
            }
        }
    }
    // Default validation, over-ride if desired
    public boolean validate(String text)
    {
        // minLength counts trimmed text and maxLength counts raw text. With minLength 1, "  "
        // fails.
        if (text.trim().length() < minLength) return false;
        if (text.length() > maxLength) return false;
        return true;
    }
    // A hook to log the change if necessary
    abstract public void logChange();


    // ========================================
    // Yucky UI stuff
    // ========================================
    // Don't set the msg change flag
    public void set(Profile p) {
        // Only changed is reset; valid keeps its old value until update() runs again.
        changed = false;
        originalValue = getFromProfile(p);
        if (originalValue != null) {
            editText.setText(originalValue);
            // move the cursor to the end
            editText.setSelection(Math.min(originalValue.length(),maxLength));
        }
    }
    // Easiest way to set the text for restoring from onSavedInsanceState
    public  void setDirectValueFromRestore(String rawValue)
    {
        // Leaves originalValue and changed untouched, so a restored edit still counts as a change.
        editText.setText(rawValue);
    }
    public boolean isValid() {
        return valid;
    }
    // Logs the change only if the value differs from the original
    public void logChangeIfNecessary() {
        // Only meaningful after update() has run on the current text.
        if (changed) logChange();
    }
}
