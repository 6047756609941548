/*
 * Builds a registration page from resources and keeps its continue button in step with the fields
 * on it. initHashMap must run first, creating one field object per known entry name. displayViews
 * then inflates the header, walks the page's string array in order to add section headers and
 * footers, clickable text views and fields, and finally links each field to its named neighbors.
 * Once arrFilled is set, every text change rechecks all fields to enable or disable the button,
 * and neighbors receive text for autofill. The shared Profile p is filled by the fields and sent
 * by continueButtonAction to preregister or register, unless the action only moves to the next
 * page.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.registrationFields.ActivationCodeField;
import com.talvario.drivewell.app.registrationFields.DOBField;
import com.talvario.drivewell.app.registrationFields.DialogAgeField;
import com.talvario.drivewell.app.registrationFields.DialogMilitaryField;
import com.talvario.drivewell.app.registrationFields.DriverLicenseField;
import com.talvario.drivewell.app.registrationFields.EmailField;
import com.talvario.drivewell.app.registrationFields.EnrollmentCodeField;
import com.talvario.drivewell.app.registrationFields.FirstNameField;
import com.talvario.drivewell.app.registrationFields.GroupIdField;
import com.talvario.drivewell.app.registrationFields.IDField;
import com.talvario.drivewell.app.registrationFields.LocalChapterField;
import com.talvario.drivewell.app.registrationFields.NamePrimaryField;
import com.talvario.drivewell.app.registrationFields.NameSecondaryField;
import com.talvario.drivewell.app.registrationFields.PhoneNumberField;
import com.talvario.drivewell.app.registrationFields.PolicyNumberField;
import com.talvario.drivewell.app.registrationFields.RegistrationTokenField;
import com.talvario.drivewell.app.registrationFields.UsernameField;
import com.talvario.drivewell.app.registrationFields.VehicleRegistrationField;
import com.talvario.drivewell.app.registrationFields.ZipField;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RegistrationHelper implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Fields in the order their entries appear in the page array. This list drives neighbor
     * linking, button validation and profile filling, and it includes fields hidden by the
     * Facebook check.
     */
    private ArrayList<RegistrationField> arr = new ArrayList<>();
    /**
     * Stays false until displayViews has linked the neighbors, so onTextChanged and
     * notifyFieldsOnFocusChanged do nothing while the page is still being built.
     */
    private boolean arrFilled = false;
    public Context context;
    public View mFragmentView;
    private StandardButtonHelper mButton;
    private RelativeLayout mErrorLayout;
    /**
     * Set by activateClass when it processes a field whose type is "email". A ClickableTv only
     * receives it if the email entry comes earlier in the page array.
     */
    EmailField emailField;
    public RegistrationFragment registrationFragment;
    public Profile p = new Profile();
    Typeface defaultTypeface;
    /**
     * Keyed by the page-array entry name, the same key used for map, so getRegFieldFromName finds
     * only fields actually placed on this page.
     */
    HashMap<String,RegistrationField> fieldMap = new HashMap<>();
    boolean noPreregister = false;

    /**
     * Matching ignores case. Any value other than "none" or "preregister" selects REGISTER, so an
     * unknown word still leads to a registration call.
     */
    public void setContinueAction(String continueAction) {
        if (continueAction.toLowerCase().equals("none"))
            this.continueAction = ContinueActions.NONE;
        else if (continueAction.toLowerCase().equals("preregister"))
            this.continueAction = ContinueActions.PREREGISTER;
        else
            this.continueAction = ContinueActions.REGISTER;
    }

    enum ContinueActions {
        NONE(0), PREREGISTER(1), REGISTER(2);
        int actionNumber;
        ContinueActions(int action) {
            actionNumber = action;
        }
    }

    /**
     * Stays null until a continue entry is parsed. continueButtonAction then falls through to
     * register, because null equals neither NONE nor PREREGISTER.
     */
    private ContinueActions continueAction;
    /**
     * Third underscore-separated segment of the continue entry, read by setNextFragmentTag and
     * passed on in getProfileBundle.
     */
    private String nextPageName;

    private int headerLayoutId;
    public void setHeaderLayoutId(int headerLayoutId) {
        this.headerLayoutId = headerLayoutId;
    }

    private String nextFragmentTag;

    public RegistrationHelper(Context context, View fragmentView, StandardButtonHelper button, RelativeLayout layout, RegistrationFragment fragment, Profile profile) {
        this.context = context;
        mFragmentView = fragmentView;
        mButton = button;
        mErrorLayout = layout;
        registrationFragment = fragment;
        emailField = null;
        this.p = profile;
        // The typeface is loaded once here and reused for the continue button text in
        // setContinueButtonStyleAttributes.
        this.defaultTypeface = Typeface.createFromAsset(context.getAssets(),  context.getString(R.string.default_font));
    }

    public void displayViews() {
        // add in the header / hero
        RelativeLayout heroView;
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // setHeaderLayoutId must be called before this method, because the header is inflated from
        // that id.
        int heroLayoutID = headerLayoutId;
        heroView = (RelativeLayout) layoutInflater.
                inflate(heroLayoutID, null, false);
        LinearLayout registerLayout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);
        // The header is added before parseAndProcessInputs, so it sits above every field and
        // section header in registerLayout.
        registerLayout.addView(heroView);

        // This step reads from map, so initHashMap must already have run, or activateClass has
        // nothing to look up.
        parseAndProcessInputs();

        // process arr for neighbors
        for (RegistrationField unprocessedField: arr) {
            // For each field, the neighbor names are matched against every placed field's trimmed
            // name, which activateClass set to its array entry. With n fields this makes n×n
            // checks, and a name with no placed field is silently ignored.
            String[] neighborStrings = unprocessedField.getNeighborStrings();
            ArrayList<RegistrationField> neighbors = new ArrayList<>();
            for (RegistrationField regField: arr) {
                if (neighborStrings.length > 0 && Arrays.asList(neighborStrings).contains(regField.getFieldName().toString().trim())) {
                    neighbors.add(regField);
                }
            }
            unprocessedField.setNeighbors(neighbors);
        }

        // Set only after every field has its neighbors, so validation and autofill never see a
        // half-linked list.
        arrFilled = true;
    }

    /**
     * Resolves the current page name to a string-array resource, which must exist. Each entry
     * names a style, and that style's type attribute picks the branch: a section header or footer,
     * a clickable text view, or an input field looked up in map.
     */
    public void parseAndProcessInputs() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        RegistrationFragment registrationFragment1 = registrationFragment;
        String pageName = registrationFragment1.getCurrentPageName();

        RegistrationFragment registrationFragment2 = registrationFragment;
        String msg = "Page Value: " + pageName;
        CLog.v(registrationFragment2.TAG, msg);

        // Returns 0 when the page name is null, empty or unknown.
        int pageLayoutID = getResource(pageName, "array"); // resource 'pageName' of type 'array'
        String[] values = context.getResources().getStringArray(pageLayoutID);
        for (String value : values) {

            // define button specificity
            if (value.length() > 8)
                if (value.substring(0, 8).equals("continue")) {
                    // An entry that is longer than eight characters and starts with "continue"
                    // holds three parts split on "_": the style name, the action word and the next
                    // page name. For example "continueBlue_preregister_details" styles the button
                    // from continueBlue, selects PREREGISTER and sets nextPageName to "details".
                    // The entry then also goes through the style lookup below, which finds nothing
                    // unless a style has that full name.
                    String[] buttonAttrs = value.split("_");

                    setContinueButtonStyleAttributes(buttonAttrs[0]);
                    setContinueAction(buttonAttrs[1]);
                    nextPageName = buttonAttrs[2];
                    setNextFragmentTag();
                }

            int[] textStyleAttrs = new int[]{ R.attr.type };
            TypedArray ta = null;
            String type = null;

            // Entries with no matching style leave type null and fall into the last branch, where
            // a zero id skips them.
            if (getResource(value, "style") != 0)
                ta = context.obtainStyledAttributes(getResource(value, "style"), textStyleAttrs);
            if (ta != null) {
                type = ta.getString(0);
                ta.recycle();
            }

            if (type != null && (type.equals("sectionHeader")||type.equals("sectionFooter"))) {
                int[] atts = new int[]{android.R.attr.text};
                TypedArray styledAttributes = null;
                int idName = getResource(value, "style");
                if (idName != 0) {
                    styledAttributes = context.obtainStyledAttributes(idName, atts);
                    processSectionHeader(styledAttributes.getString(0), type);
                    styledAttributes.recycle();
                }
            }
            else if (type != null && type.equals("clickableTv")) {
                // The indexes used below follow this array's order: 0 hideWithFacebook, 1
                // marginBottom, 2 marginTop, 3 positionBelowButton, 4 text, 5 tvType, 6 url. Text
                // is passed both as a resource id and as a string.
                int[] atts = new int[]{ R.attr.hideWithFacebook, R.attr.marginBottom, R.attr.marginTop, R.attr.positionBelowButton, R.attr.text, R.attr.tvType, R.attr.url };
                TypedArray styledAttributes = null;
                int idName = getResource(value, "style");
                if (idName != 0) {
                    styledAttributes = context.obtainStyledAttributes(idName, atts);
                    ClickableTv clickableTv = new ClickableTv(styledAttributes.getString(5), styledAttributes.getResourceId(4, 0), styledAttributes.getString(4),
                            styledAttributes.getString(6), styledAttributes.getBoolean(3, true), styledAttributes.getBoolean(0, false), context, registrationFragment, emailField, layoutInflater, mFragmentView);
                    // Top and bottom margins default to 30 pixels when the style leaves them out.
                    // Left and right margins are reset to 0.
                    setMargins(clickableTv.getTv(), 0, styledAttributes.getDimensionPixelSize(2, 30), 0, styledAttributes.getDimensionPixelSize(1, 30));
                    styledAttributes.recycle();
                }
            } else {
                // 0 - drawableLeft, 1 - dialogBoxTitle, 2 - dialogText, 3 - dialogValues, 4- fieldFooter, 5 - fieldHeader, 6 - focusNeighbors, 7 - hideWithFacebook, 8 - icon, 9 - isOptional, 10 - showLineAbove, 11 - type
                int[] atts = new int[]{android.R.attr.drawableLeft, R.attr.dialogBoxTitle, R.attr.dialogText, R.attr.dialogValues, R.attr.fieldFooter, R.attr.fieldHeader, R.attr.focus, R.attr.hideWithFacebook, R.attr.icon, R.attr.isOptional, R.attr.showLineAbove, R.attr.type};

                TypedArray styledAttributes;
                int idName = getResource(value, "style");
                if (idName != 0) {
                    // This covers every style whose type is neither a section kind nor
                    // clickableTv. The attribute indexes follow the comment above and are read in
                    // activateClass.
                    styledAttributes = context.obtainStyledAttributes(idName, atts);
                    activateClass(value, styledAttributes);
                    styledAttributes.recycle();
                }
            }
        }
    }

    /**
     * The style named by the first continue segment supplies the background and label. If no such
     * style exists, the button keeps its current look.
     */
    private void setContinueButtonStyleAttributes(String continueButtonTextAppearanceID) {
        int[] buttonStyleAttrsList = new int[] {android.R.attr.background, R.attr.text};

        int idName = getResource(continueButtonTextAppearanceID, "style");
        if (idName != 0) {

            TypedArray buttonStyleAttrs = context.obtainStyledAttributes(idName, buttonStyleAttrsList);
            RelativeLayout button = (RelativeLayout) mFragmentView.findViewById(R.id.register_button);
            TextView buttonTextView = (TextView) mFragmentView.findViewById(R.id.standardButtonText);
            button.setBackground(buttonStyleAttrs.getDrawable(0));
            buttonTextView.setText(buttonStyleAttrs.getString(1));
            // The text appearance is applied before the typeface, so the default font overrides
            // any font family in the style.
            buttonTextView.setTextAppearance(context, idName);
            buttonTextView.setTypeface(defaultTypeface);
            buttonStyleAttrs.recycle();
        }
    }

    /**
     * Only takes effect when the view already has margin-capable layout params. Otherwise the call
     * changes nothing.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }

    }

    /**
     * Any type other than "sectionHeader" inflates the footer layout. The text is set only when
     * both the TextView and the value exist, and the view is appended after whatever
     * registerLayout already holds.
     */
    private void processSectionHeader(String value, String type) {

        LinearLayout registerLayout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);
        RelativeLayout header;
        TextView tvHeader;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (type.equals("sectionHeader")) {
            header = (RelativeLayout) layoutInflater.
                    inflate(R.layout.section_header, null, false);
            tvHeader = (TextView) header.findViewById(R.id.tvSectionHeader);
        }
        else {
            header = (RelativeLayout) layoutInflater.
                    inflate(R.layout.section_footer, null, false);
            tvHeader = (TextView) header.findViewById(R.id.tvSectionFooter);
        }

        if (tvHeader != null && value != null)
            tvHeader.setText(value);

        if (header != null) registerLayout.addView(header);
    }

    /**
     * Copies style attributes into the field object that map holds for this entry, inflates it
     * unless the Facebook check hides it, and records it in arr and fieldMap.
     */
    public void activateClass(String value, TypedArray styledAttributes) {
        // 0 - drawableLeft, 1 - dialogBoxTitle, 2 - dialogText, 3 - dialogValues, 4- fieldFooter, 5 - fieldHeader, 6 - focusNeighbors, 7 - hideWithFacebook, 8 - icon, 9 - isOptional, 10 - showLineAbove, 11 - type
        Drawable drawableLeft = styledAttributes.getDrawable(0);
        String dBT = styledAttributes.getString(1);
        String dT = styledAttributes.getString(2);
        String[] dV = new String[0];
        // The dialog values and the focus neighbors are both string-array references. A missing
        // reference gives id 0 and leaves an empty array, never null.
        int pageLayoutID = styledAttributes.getResourceId(3, 0);
        if (pageLayoutID != 0)
            dV = context.getResources().getStringArray(pageLayoutID);
        String fieldFooter = styledAttributes.getString(4);
        String fieldHeader = styledAttributes.getString(5);

        String[] neighbors = new String[0];
        pageLayoutID = styledAttributes.getResourceId(6, 0);
        if (pageLayoutID != 0)
            neighbors = context.getResources().getStringArray(pageLayoutID);
        boolean hideWithFacebook = styledAttributes.getBoolean(7, false);
        Drawable icon = null;
        // The icon attribute is a drawable reference. Without one, icon stays null.
        int idName = styledAttributes.getResourceId(8, 0);
        if (idName != 0)
            icon = context.getResources().getDrawable(idName);
        boolean isOptional = styledAttributes.getBoolean(9, false);
        boolean showLineAbove = styledAttributes.getBoolean(10, false);
        String type = styledAttributes.getString(11);

        // The entry name must be a key put by initHashMap. Because each key maps to a single
        // instance, repeating an entry would add the same object to arr twice.
        RegistrationField regField = map.get(value);
        regField.setHideWithFacebook(hideWithFacebook);
        regField.setFieldName(value);
        regField.setNeighborStrings(neighbors);
        regField.setFieldHeader(fieldHeader);
        regField.setFieldFooter(fieldFooter);
        // The icon is used only when no drawableLeft is given, so drawableLeft wins when both are
        // set.
        if (drawableLeft == null) regField.setIcon(icon);
        regField.setOptional(isOptional);
        // The field is only ever switched on here, never explicitly switched off.
        if (showLineAbove) regField.setShowLineAbove(showLineAbove);

        // Dialog settings and the profile reference are handed over only for the "dialogField"
        // type. Other types ignore dialog attributes.
        if (type.equals("dialogField")) {
            regField.setDialogBoxTitle(dBT);
            regField.setDialogText(dT);
            regField.setDialogValues(dV);
            regField.setDrawableLeft(drawableLeft);
            regField.setProfile(p);
        }

        // ensure special fields (linked textviews, non-field entities) are inflated only once facebook check has been made and have not been hidden as a result
        if (!regField.hideFieldWithFacebook()) regField.inflateField();

        // A field is recorded even when hidden, so it still counts in onTextChanged validation and
        // in fillAllProfileObjects.
        arr.add(regField);
        fieldMap.put(value, regField);
        if (regField.getType().equals(("email"))) emailField = (EmailField) regField;
    }

    /**
     * The argument is an entry name such as "email", not a field type. The result is null for
     * entries not placed on this page.
     */
    public RegistrationField getRegFieldFromName (String type) {
        return (fieldMap.get(type));
    }
    /**
     * Runs only when the profile holds a non-empty email and an email field is visible. Neighbors
     * are notified as if focus had left the field, which only has an effect once displayViews has
     * finished.
     */
    public void facebookPopulate() {
        if (emailField != null && p != null && p.email != null && !p.email.toString().equals("") && !emailField.hideFieldWithFacebook()) {
            emailField.mEmailEditText.setText(p.email);
            notifyFieldsOnFocusChanged(emailField, p.email);
            emailField.mEmailEditText.clearFocus();
        }
    }

    /**
     * Must be filled by initHashMap before parseAndProcessInputs runs.
     */
    public HashMap<String, RegistrationField> map;
    public void initHashMap() {
        map = new HashMap<>();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LinearLayout linearLayout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);

        //instantiate input views
        map.put("username", new UsernameField("username", context, linearLayout, layoutInflater, this));
        map.put("email", new EmailField("email", context, linearLayout, layoutInflater, this));
        map.put("regToken", new RegistrationTokenField("regToken", context, linearLayout, layoutInflater, this));
        map.put("activationCode", new ActivationCodeField("activationCode", context, linearLayout, layoutInflater, this));
        map.put("enrollmentCode", new EnrollmentCodeField("enrollmentCode", context, linearLayout, layoutInflater, this));
        map.put("dob", new DOBField("dob", context, linearLayout, layoutInflater, this));
        map.put("namePrimary", new NamePrimaryField("primary", context, linearLayout, layoutInflater, this));
        map.put("firstName", new FirstNameField("primary", context, linearLayout, layoutInflater, this));
        map.put("nameSecondary", new NameSecondaryField("secondary", context, linearLayout, layoutInflater, this));
        map.put("phoneNumber", new PhoneNumberField("phone", context, linearLayout, layoutInflater, this));
        map.put("id", new IDField("id", context, linearLayout, layoutInflater, this));
        map.put("groupId", new GroupIdField("groupId", context, linearLayout, layoutInflater, this));
        map.put("policyNumber", new PolicyNumberField("policyNumber", context, linearLayout, layoutInflater, this));
        map.put("zip", new ZipField("zip", context, linearLayout, layoutInflater, this));
        map.put("driverLicense", new DriverLicenseField("driverLicense", context, linearLayout, layoutInflater, this));
        map.put("vehicleRegistration", new VehicleRegistrationField("vehicleRegistration", context, linearLayout, layoutInflater, this));
        map.put("localChapter", new LocalChapterField("localChapter", context, linearLayout, layoutInflater, this));
        map.put("militaryStatusDialog", new DialogMilitaryField("dialog", context, linearLayout, layoutInflater, this));
        map.put("ageDialog", new DialogAgeField("dialog", context, linearLayout, layoutInflater, this));
    }

    /**
     * Looks a resource up by name in the app's own package. It returns 0 for a null or empty name,
     * and getIdentifier also returns 0 when nothing matches.
     */
    public int getResource(String name, String resource) {
        if (name == null || name.equals("")) return 0;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int result = resources.getIdentifier(name, resource, packageName);
        return result;
    }

    public void continueButtonAction(Model model) {
        context.getResources().getBoolean(R.bool.explicitTermsAndConditionsAcceptance);

        // NONE moves straight to the next page, PREREGISTER sends a request built from p, and
        // every other value (including null) registers with p.
        if (continueAction == ContinueActions.NONE)
            registrationFragment.jumpToNextPage();
        else if (continueAction == ContinueActions.PREREGISTER)
            model.getAccountManager().preregister(PreregisterRequest.getRequest(p), null);
        else model.getAccountManager().register(p, null);
        // Loading is switched on in all three cases, including the page jump that makes no network
        // call.
        mButton.setLoading(true);
    }

    /**
     * Fields that report the profile is already filled are skipped, so a value is not written
     * twice.
     */
    public void fillAllProfileObjects() {
        for (RegistrationField field: arr) {
            if (!field.didFillProfile(p))
                field.fillProfile(p);
        }
    }

    public String getNextFragmentTag() { return nextFragmentTag; }

    /**
     * Must run after nextPageName is set, which happens right before it in parseAndProcessInputs.
     * A fragment the activity can build under that name wins. Otherwise "none" in any case leads
     * to the terms screen, and anything else to another registration page.
     */
    public void setNextFragmentTag() {
        // do default case, or fetch next fragment
        if ((registrationFragment.mActivity.getNewFragment(nextPageName)) != null) {
            nextFragmentTag = nextPageName;
        } else if (nextPageName.toLowerCase().equals("none"))
            nextFragmentTag = RegisterTermsFragment.TAG; // assume we'll do T & C's
        else
            nextFragmentTag = RegistrationFragment.TAG;
    }

    /**
     * Skipping runs the same action as continuing, including any preregister or register call.
     */
    public void skipAction(Model model) {
        continueButtonAction(model);
    }

    /**
     * Carries the profile and next page name under the keys "profile" and "nextPageName".
     */
    public Bundle getProfileBundle(){
        Bundle  bundle = new Bundle();
        bundle.putParcelable("profile", p);
        bundle.putString("nextPageName", nextPageName);
        return bundle;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit hides a shown error, even before the fields are ready.
        mErrorLayout.setVisibility(View.GONE);
        if (arrFilled) {
            boolean isValid = true;
            boolean validIfCustomExists;
            for (RegistrationField regField : arr) {
                // A non-null custom result takes precedence, and isValid is consulted only when it
                // is null.
                if (regField.isValidCustom() != null) {
                    validIfCustomExists = regField.isValidCustom();
                } else {
                    validIfCustomExists = regField.isValid();
                }
                // A field passes if it is optional and empty, or valid. A single failure disables
                // the button.
                if ((regField.isOptional() && regField.isEmpty()) || validIfCustomExists){

                } else {
                    mButton.setEnabled(false);
                    isValid = false;
                }
            }
            // The button is enabled only when every field passed. With no fields at all, it is
            // enabled.
            if (isValid){
                mButton.setEnabled(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void afterTextChanged(Editable s) {}
    @Override
    public void onFocusChange(View v, boolean hasFocus) {}

    /**
     * Does nothing until displayViews has linked the neighbors, because before then no field has a
     * neighbor list.
     */
    public void notifyFieldsOnFocusChanged(RegistrationField field, String text) {
        // passes the field's text to its neighboring fields, which may autofill from it

        if (arrFilled) {
            for (RegistrationField neighbor : field.getNeighbors()) {
                neighbor.processFocusAutofill(field, text);
            }
        }
    }
}
