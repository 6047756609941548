/*
 * Abstract base for one input of the registration form. It holds display settings (header, footer,
 * icon, dialog choices, neighbouring fields, optional flag, hide-with-Facebook flag) with non-null
 * defaults set in the constructor. It declares the operations each concrete field supplies:
 * inflating itself, validating, autofilling on focus, and writing its value into a Profile.
 * displayHeader and displayFooter append a subtitle row to the shared LinearLayout only when their
 * text is non-empty.
 */
package com.talvario.drivewell.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Profile;

import java.util.ArrayList;

public abstract class RegistrationField {
    protected View lineAbove;
    /**
     * Shared container that displayHeader, displayFooter and the subclasses add their views to.
     */
    protected LinearLayout linear;
    protected LayoutInflater inflater;
    protected boolean showLineAbove;
    protected String type;
    protected String fieldName;
    protected String fieldHeader;
    protected String fieldFooter;
    /**
     * Names of related fields; starts as an empty array.
     */
    protected String[] neighborStrings;
    /**
     * Field objects for related fields; starts as an empty list, separate from neighborStrings.
     */
    protected ArrayList<RegistrationField> neighbors;
    /**
     * Defaults to false; a concrete field decides how this flag affects validation.
     */
    protected boolean isOptional = false;
    protected Drawable icon;
    protected TextView tvHeader;
    protected TextView tvFooter;
    /**
     * Choices for a picker dialog, titled by dialogBoxTitle and described by dialogText; all start
     * empty.
     */
    protected String[] dialogValues;
    protected String dialogBoxTitle;
    protected String dialogText;
    protected Profile profile;
    protected Drawable drawableLeft;
    protected boolean hideWithFacebook;
    /**
     * Taken from the helper at construction, so the helper passed in must be non-null.
     */
    protected RegistrationFragment registrationFragment;

    /**
     * Strings and arrays default to empty values rather than null, so getters return non-null
     * until a setter passes null; showLineAbove keeps Java's default of false.
     */
    public RegistrationField(String type, LinearLayout linear, LayoutInflater inflater, RegistrationHelper helper) {
        this.type = type;
        this.neighborStrings = new String[0];
        this.neighbors = new ArrayList<RegistrationField>();
        this.linear = linear;
        this.inflater = inflater;
        this.fieldName = "";
        this.fieldHeader = "";
        this.fieldFooter = "";
        this.icon = null;
        this.dialogValues = new String[0];
        this.dialogBoxTitle = "";
        this.dialogText = "";
        this.profile = null;
        this.drawableLeft = null;
        this.hideWithFacebook = false;
        this.registrationFragment = helper.registrationFragment;
    }

    public abstract void inflateField();

    public abstract boolean isValid();

    public abstract boolean isEmpty();

    public abstract EditText getEditText();

    /**
     * Each concrete field implements how focus-driven autofill uses the current field and
     * delimiter.
     */
    public abstract void processFocusAutofill(RegistrationField currentField, String delimiter);

    /**
     * Returns a boxed Boolean, unlike isValid, so implementations may return null.
     */
    public abstract Boolean isValidCustom();

    public abstract void fillProfile(Profile p);

    /**
     * didFillProfile reports on a given Profile, alongside fillProfile, which writes into one.
     */
    public abstract boolean didFillProfile(Profile p);
    public abstract boolean hideFieldWithFacebook();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldHeader() {
        return fieldHeader;
    }

    public void setFieldHeader(String fieldHeader) {
        this.fieldHeader = fieldHeader;
    }

    public String getFieldFooter() {
        return fieldFooter;
    }

    public void setFieldFooter(String fieldFooter) {
        this.fieldFooter = fieldFooter;
    }

    public String[] getNeighborStrings() {
        return neighborStrings;
    }

    public void setNeighborStrings(String[] neighborStrings) {
        this.neighborStrings = neighborStrings;
    }

    public ArrayList<RegistrationField> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(ArrayList<RegistrationField> neighbors) {
        this.neighbors = neighbors;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setShowLineAbove(boolean showLineAbove) {
        this.showLineAbove = showLineAbove;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public void setOptional(boolean isOptional) {
        this.isOptional = isOptional;
    }

    public String[] getDialogValues() {
        return dialogValues;
    }

    public void setDialogValues(String[] dialogValues) {
        this.dialogValues = dialogValues;
    }

    public String getDialogBoxTitle() {
        return dialogBoxTitle;
    }

    public void setDialogBoxTitle(String dialogBoxTitle) {
        this.dialogBoxTitle = dialogBoxTitle;
    }

    public String getDialogText() {
        return dialogText;
    }

    public void setDialogText(String dialogText) {
        this.dialogText = dialogText;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile p) {
        this.profile = p;
    }

    public void setDrawableLeft(Drawable drawableLeft) {
        this.drawableLeft = drawableLeft;
    }

    public void setHideWithFacebook(boolean hideWithFacebook) {
        this.hideWithFacebook = hideWithFacebook;
    }

    protected void displayHeader() {
        // The subtitle row is inflated with no parent, so it gets the container's layout params
        // only when added; it is inflated even when it is then discarded.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(
                R.layout.reg_subtitle, null, false);
        // A null or empty header adds nothing and leaves tvHeader unchanged.
        if (fieldHeader != null && !fieldHeader.equals("")) {
            linear.addView(rl);
            tvHeader = (TextView) rl.findViewById(R.id.tvRegSubtitle);
            tvHeader.setText(fieldHeader);
        }
    }

    protected void displayFooter() {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(
                R.layout.reg_subtitle, null, false);
        // Same rule as the header: a null or empty footer adds no row and leaves tvFooter
        // unchanged; the row's position depends on when the subclass calls this method.
        if (fieldFooter != null && !fieldFooter.equals("")) {
            linear.addView(rl);
            tvFooter = (TextView) rl.findViewById(R.id.tvRegSubtitle);
            tvFooter.setText(fieldFooter);
        }
    }

}
