/*
 * Binds processed trip summaries to the rows of a trip list, filling each recycled row's cached
 * view holder with the start time, location, distance and duration, a status message or star
 * rating, the transportation mode label and colour, vehicle details and a business/personal
 * toggle. getView passes each item to bindViewWithMode, which asks the trip manager for the
 * effective mode unless a mode is handed in. The mode chooser hands in the user's pick so a row
 * can be redrawn at once, before that pick is saved. Display preferences and the today/yesterday
 * reference dates are read once, when the adapter is built. Selection mode swaps row taps for
 * checkboxes whose drive ids collect in a set, and finishSelection passes that set to a batch mode
 * chooser.
 */
package za.co.veltavo.insure.drivingapp.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.CustomerStatus;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import za.co.veltavo.insure.drivingapp.DiApp;
import za.co.veltavo.insure.drivingapp.R;

public final class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {
	
	/**
	 * Used as the log tag for every CLog call in this adapter.
	 */
	public static String TAG = TripAdapter.class.getSimpleName();
	
	/**
	 * Worked out by updateRecordingLayout from the top row: HIGH while that trip is recording,
	 * STOPPED when it is recording but its stop reason is a user label, and LOW otherwise.
	 */
	enum RecordingState { LOW, HIGH, STOPPED };
	
	final Model model;
	final DiApp app;
	final GeocodeAdapter geocodeAdapter;
	final DateFormat dateFormat;
	final DateFormat timeFormat;
	/**
	 * Replaced each time createModeDialog runs, and the grid click listeners read this field, so
	 * it always refers to the grid of the dialog built last.
	 */
	TransportModeAdapter modeAdapter;
	/**
	 * A format string from resources, picked by milesPreferred, into which formatDistance puts a
	 * double.
	 */
	String distanceUnit;
	/**
	 * today and yesterday are set only in loadSettings, which only the constructor calls, so the
	 * Today/Yesterday labels are relative to when the adapter was created.
	 */
	Calendar today;
	Calendar yesterday;
	/**
	 * Filled lazily the first time a row has to be inflated.
	 */
	LayoutInflater inflater;
	/**
	 * Row background colours. bindModeLabel uses drivingColor only for DRIVER trips that are not
	 * tag-only.
	 */
	int drivingColor;
	int notDrivingColor;
	VehicleIconLoader vehicleIconLoader;
	/**
	 * Read once. Only PolicyHolder shows the business/personal controls in each row.
	 */
	CustomerStatus customerStatus;
	
	public TripAdapter(DiApp app) {
		super(app, R.layout.trip_summary);
		
		// With auto-notify off, changes made through the ArrayAdapter mutators do not refresh the
		// list until notifyDataSetChanged is called.
		setNotifyOnChange(false);
		
		this.model = app.getModel();
		this.app = app;
		this.geocodeAdapter = new GeocodeAdapter(this.app);
		
		Locale defaultLocale = Locale.getDefault();
		this.dateFormat = new SimpleDateFormat("MMM dd", defaultLocale);
		this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, defaultLocale);
		
		this.drivingColor = this.app.getResources().getColor(R.color.tripIsDriving);
		this.notDrivingColor = this.app.getResources().getColor(R.color.tripIsNotDriving);
		
		this.vehicleIconLoader = new VehicleIconLoader(this.app, 1.0);
		
		this.customerStatus = model.getAccountManager().getCustomerStatus();
		loadSettings();
	}
	
	/**
	 * These stay false until loadSettings overwrites them from the account manager and
	 * configuration.
	 */
	boolean milesPreferred = false;
	boolean diagnosticsPreferred = false;
	boolean uploadOnWifiOnly = false;
	
	/**
	 * Takes a snapshot of the preferences and reference dates that every later bind uses.
	 */
	private void loadSettings() {
		this.today = Calendar.getInstance();
		this.yesterday = Calendar.getInstance();
		// Calendar.add rolls over month and year boundaries, so on 1 January yesterday becomes 31
		// December of the previous year.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		
		this.milesPreferred = this.model.getAccountManager().isMilesPreferred();
		this.diagnosticsPreferred = this.model.getAccountManager().isDiagnosticsPreferred();
		this.uploadOnWifiOnly = this.model.getConfiguration().isUploadOnWifiOnly();
		if (this.milesPreferred) {
			this.distanceUnit = app.getString(R.string.floatDistanceMiles);
		}
		else {
			this.distanceUnit = app.getString(R.string.floatDistanceKm);
		}
		this.geocodeAdapter.refresh();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The real list position is passed through so the row can tell whether it is first and can
		// compare its day with the item above it.
		return bindView(getItem(position), convertView, parent, position);
	}
	
	/**
	 * Passes a null mode so the effective label comes from the trip manager. A negative position
	 * skips the list-only parts: the day header and, by falling into the formatDateTime branch,
	 * the split of date and time.
	 */
	public View bindView(ProcessedTripSummary summary, View view, ViewGroup parent, int position) {
		return bindViewWithMode(summary, view, parent, position, null);
	}
	
	/**
	 * Null means selection mode is off. Otherwise it holds the drive ids whose checkboxes are
	 * ticked.
	 */
	Set<String> selectedDriveIds;
	boolean selectionMode = false;

	/**
	 * Every visible property is set in both branches of each check because rows are recycled. A
	 * property left unset would keep the value from whatever trip the view last showed.
	 */
	final View bindViewWithMode(final ProcessedTripSummary summary, View view, final ViewGroup parent, final int position, final UserTransportationMode modeIn) {
		TripViewHolder holder;
		
		if (view == null) {
			this.inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = this.inflater.inflate(R.layout.trip_summary, parent, false);
		}
		// The holder is cached as the view tag, so the findViewById lookups run only once per
		// inflated row.
		if (view.getTag() != null) {
			holder = (TripViewHolder) view.getTag();
		}
		else {
			holder = new TripViewHolder();
			holder.driveStartTime = (TextView) view.findViewById(R.id.driveStartTimeTextView);
			holder.driveDistance = (TextView) view.findViewById(R.id.driveDistanceForDurationTextView);
			holder.driveLocation = (TextView) view.findViewById(R.id.driveLocationTextView);
			holder.driveId = (TextView) view.findViewById(R.id.driveIDTextView);
			holder.classification = (TextView) view.findViewById(R.id.driveClassificationTextView);
			holder.notScoredView = (ImageView) view.findViewById(R.id.driveNotScoredView);
			holder.ratingHigh = (RatingBar) view.findViewById(R.id.driveRatingBarHigh);
			holder.ratingMedium = (RatingBar) view.findViewById(R.id.driveRatingBarMedium);
			holder.ratingLow = (RatingBar) view.findViewById(R.id.driveRatingBarLow);
			holder.infoButton = (ImageView) view.findViewById(R.id.infoButtonImageView);
			holder.distanceContainer = (LinearLayout) view.findViewById(R.id.distanceTimeAndScoreContainer);
			holder.statusText = (TextView) view.findViewById(R.id.driveStatusTextView);
			holder.labelIcon = (ImageView) view.findViewById(R.id.driveLabelImageView);
			holder.labelText = (TextView) view.findViewById(R.id.driveLabelTextView);
			holder.labelLayout = (ViewGroup) view.findViewById(R.id.driveLabelLayout);
			holder.recordingStatusLayout = (ViewGroup) view.findViewById(R.id.tripListRecordingStatusLayout);
			holder.dateHeader = (TextView) view.findViewById(R.id.tripListDateHeaderTextView);
			holder.selectedCheckBox = (CheckBox) view.findViewById(R.id.tripIsSelectedCheckBox);
			holder.leftLayout = (LinearLayout) view.findViewById(R.id.driveLeftLayout);
			holder.container = (ViewGroup) view.findViewById(R.id.driveContainer);
			holder.vehicleName = (TextView) view.findViewById(R.id.driveVehicleName);
			holder.vehicleImage = (ImageView) view.findViewById(R.id.driveVehicleImage);
			holder.vehicleLayout = (ViewGroup) view.findViewById(R.id.driveVehicleLayout);
			holder.vehicleRegistration = (TextView) view.findViewById(R.id.driveVehicleRegistration);
			holder.businessPrivateLayout = (ViewGroup) view.findViewById(R.id.driveBusinessPrivateLayout);
			holder.businessPrivateText = (TextView) view.findViewById(R.id.driveBusinessPrivateTextView);
			holder.businessPrivateNoteIcon = (ImageView) view.findViewById(R.id.driveBusinessPrivateNoteImageView);
			view.setTag(holder);
		}
		
		UserTransportationMode mode;
		if (modeIn == null) {
			mode = this.model.getTripManager().getEffectiveLabel(summary);
		}
		else {
			mode = modeIn;
		}
		
		// list rows show only the time, the date goes in the day header
		if (summary.start != null && summary.start.ts != null) {
			// With a negative position the day-header block below is skipped, so the day is put
			// into this text instead through formatDateTime.
			if (position >= 0) {
				holder.driveStartTime.setText(formatTime(summary.start.ts, summary.tagOnly)); 
			} else {
				holder.driveStartTime.setText(formatDateTime(summary.start.ts)); 
			}
		}
		else {
			holder.driveStartTime.setText("");
		}
		
		// Tag-only rows hide the distance bar, and all other rows show it.
		if (summary.tagOnly) {
			holder.driveLocation.setText(app.getString(R.string.trip_status_no_phone_present));
			holder.distanceContainer.setVisibility(View.GONE);
		} else {
			holder.distanceContainer.setVisibility(View.VISIBLE);
			// Location text is built from both the start and end points in the long form.
			holder.driveLocation.setText(this.geocodeAdapter.formatLocation(summary.start, summary.end, GeocodeAdapter.Length.LONG));
		}
		
		// show diagnostic details when enabled
		if(diagnosticsPreferred) {
			// Diagnostic rows show a shortened drive id and the raw classification label.
			holder.driveId.setText("Id: " + StringUtils.getShortenedString(summary.driveId));
			holder.driveId.setVisibility(View.VISIBLE);
			
			holder.classification.setText(app.getString(R.string.Classification)+": "+summary.classificationLabel);
			holder.classification.setVisibility(View.VISIBLE);
		}
		else {
			holder.driveId.setVisibility(View.GONE);
			holder.classification.setVisibility(View.GONE);
		}
		
		// Duration is shown for every trip. Distance is left out only for tag-only trips, which
		// use the format string without a distance slot.
		String duration = formatDuration(summary.getDurationMillis());
		if (!summary.tagOnly) {
			String distance = formatDistance(summary.distanceMapmatchedKm);
	    	holder.driveDistance.setText(String.format(app.getString(R.string.tripItemDistanceForDuration), distance, duration));
    	}
		else {
			holder.driveDistance.setText(String.format(app.getString(R.string.tripItemDistanceForDurationTagOnly), duration));
		}
    	
    	// Zero means no status message, which tells bindRating to show stars. Any other value is a
    	// string resource shown in place of the stars.
    	int statusMessageId = 0;

		if (summary.tripState == TripState.COMPLETE) {
			if(mode == UserTransportationMode.DRIVER) {
				// The checks run in order, so a manual stop wins over tag-only, and both win over
				// a negative rating. For example, a finished driver trip with starRating -1 and a
				// sensor stop reason gets the insufficient-data message.
				if(summary.stopReason == DriveStartStopMethod.USER_LABEL) {
	    			statusMessageId = R.string.trip_status_no_score_stopped_manually;
	    		}
	    		else if(summary.tagOnly) {
	    			statusMessageId = R.string.trip_status_no_score_tag_only;
	    		}
	    		else if(summary.starRating < 0) {
	    			statusMessageId = R.string.trip_status_no_score_insufficient_data;
	    		}
			}
		}
		else {
    		// States not listed here leave the id at zero. A finished trip whose mode is not
    		// DRIVER also stays at zero and gets its "no score" text from bindRating.
    		switch(summary.tripState) {
			case RECORDING: 
				statusMessageId = R.string.trip_status_recording;
				break;
			case WAITING_FOR_RESULTS: 
				statusMessageId = R.string.trip_status_waiting_for_results;
				break;
			case WAITING_FOR_UPLOAD: 
				// While a trip waits for upload, the message depends on the Wi-Fi-only upload
				// setting.
				statusMessageId = uploadOnWifiOnly ? R.string.trip_status_waiting_for_wifi_network : R.string.trip_status_waiting_for_network;
				break;
			case ERROR: 
				statusMessageId = R.string.trip_status_error;
				break;
			}
    	}
		
		bindRating(statusMessageId, holder, mode, summary);
		
		// Only the top row carries the recording status banner, and it is built from that first
		// trip's state.
		if (position == 0) {
			updateRecordingLayout(summary, holder.recordingStatusLayout);
			holder.recordingStatusLayout.setVisibility(View.VISIBLE);
		}
		else {
			holder.recordingStatusLayout.setVisibility(View.GONE);
		}
		
		//hide/show date headers for the first trip of the day.
	
		if (position >= 0) {
			if (position == 0) {
				//very first drive in the list, so show a date header, no matter what.
				holder.dateHeader.setText(formatDay(summary.start != null ? summary.start.ts : null));
				holder.dateHeader.setVisibility(View.VISIBLE);
			} else {
				//only show when the previous was from another day.
				ProcessedTripSummary previous = getItem(position-1);
				// Each item is compared only with the one directly above it by daysAgo, so the
				// headers are right only when trips of the same day are next to each other in the
				// list.
				if (previous.daysAgo != summary.daysAgo) {
					holder.dateHeader.setText(formatDay(summary.start != null ? summary.start.ts : null));
					holder.dateHeader.setVisibility(View.VISIBLE);
				} else {
					holder.dateHeader.setVisibility(View.GONE);
				}
			}
		}
		
		// INVISIBLE keeps the checkbox column's width for rows that cannot be selected, so they
		// stay lined up with selectable rows. GONE removes the column when selection is off.
		if (selectedDriveIds != null) {
			if (summary.tripState != TripState.RECORDING && !summary.tagOnly) {
				holder.leftLayout.setVisibility(View.VISIBLE); 
				if (selectedDriveIds.contains(summary.driveId)) {
					holder.selectedCheckBox.setChecked(true);
				}
				else {
					holder.selectedCheckBox.setChecked(false);
				}
				// The listener is replaced on every bind so it closes over the trip now shown in
				// this recycled row.
				holder.selectedCheckBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap flips whether this drive id is in the selection set.
						if (summary.tripState != TripState.RECORDING) {
							if (selectedDriveIds.contains(summary.driveId)) {
								selectedDriveIds.remove(summary.driveId);
							}
							else {
								selectedDriveIds.add(summary.driveId);
							}
						}
					}
				});
			}
			else {
				holder.leftLayout.setVisibility(View.INVISIBLE);
				// Clearing the listener stops a recycled checkbox from toggling the trip the row
				// showed before.
				holder.selectedCheckBox.setOnClickListener(null);
			}
		}
		else {

			holder.selectedCheckBox.setOnClickListener(null);
			holder.leftLayout.setVisibility(View.GONE);
		}

		bindModeLabel(holder, mode, summary.tagOnly);

		//only set listener for completed drives
		if(summary.tripState == TripState.COMPLETE && !summary.tagOnly) {
			// The mode label can be tapped only for completed trips that are not tag-only. The
			// same condition decides whether the info button keeps the visibility bindRating gave
			// it.
			holder.labelLayout.setVisibility(View.VISIBLE);
			final View itemView = view;
			final UserTransportationMode modeFinal = mode;
			holder.labelLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Mode changes from a single row are ignored while selection mode is on.
					if (selectedDriveIds == null) {
						// The context keeps the row view, parent and position so the chosen mode
						// can be drawn back into this same row.
						final TripClickContext clickContext = new TripClickContext(summary, itemView, parent, position);
						
						// A trip that is still recording needs a confirmation dialog before the
						// chooser opens. Cancel only closes the dialog.
						if (summary.tripState == TripState.RECORDING) {
							//allow changing, but issue a warning first
							
							DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							};
							
							DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									showModeChooser(clickContext);
								}
							};
							
							AlertDialog.Builder alert = new AlertDialog.Builder(app);
							alert.setTitle(R.string.selectTransporationModeRecordingDriveTitle)
								.setMessage(R.string.selectTransporationModeRecordingDriveMessage)
								.setPositiveButton(R.string.OK, okClickListener)
								.setNegativeButton(R.string.Cancel, cancelClickListener);
							alert.show();
						} else if (modeFinal != null) {
							showModeChooser(clickContext);
						}						
					}
				}

				
			});
			
			// The info dialog uses the layout in layoutId, filled by TripInfoBinder for this trip,
			// with a close button and a button that opens a link.
			holder.infoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog d = new Dialog(app);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(layoutId);
					TripInfoBinder tripInfo = new TripInfoBinder(app, summary);
					View root = d.findViewById(R.id.tripInfo);
					tripInfo.bind(root);
					Button closeButton = (Button) d.findViewById(R.id.tripInfoCloseButton);
					closeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					Button moreInfoButton = (Button) d.findViewById(R.id.tripInfoMoreInfoButton);
					moreInfoButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							// The link is looked up under this marketing key each time the button
							// is tapped. A null or empty value only logs a warning and opens
							// nothing.
							String url = model.getMarketing().resolve("SCORING_MORE_INFO_LINK").text;
							if (url == null || url.isEmpty()) {
								CLog.w(TAG, "No URL for scoring more info link");
							}
							else {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								app.startActivity(intent);
							}
 						}
					});

					d.show();
				}
			});
		}
		else {
			// This runs after bindRating, so it hides an info button that bindRating may have made
			// visible for trips that are not complete or are tag-only.
			holder.labelLayout.setVisibility(View.GONE);
			holder.infoButton.setVisibility(View.GONE);
		}
		
		if (summary.vehicle != null) {
			// The name is "make model". In diagnostics mode it also gets the shortened tag MAC
			// address.
			String name = summary.vehicle.make + " " + summary.vehicle.model;
			if(this.diagnosticsPreferred) {
				name = name+" - "+StringUtils.getShortenedString(summary.tagMacAddress);
			}
			holder.vehicleName.setText(name);
			holder.vehicleRegistration.setText(summary.vehicle.registration);
			holder.vehicleImage.setImageBitmap(vehicleIconLoader.loadIcon(summary.vehicle.iconId));
			holder.vehicleLayout.setVisibility(View.VISIBLE);
		}
		else {
			holder.vehicleLayout.setVisibility(View.GONE);
		}
		
		
		
		//Business vs private, only for policy holders
		if (customerStatus == CustomerStatus.PolicyHolder) {
			TripLabel tripLabel = model.getTripManager().getDriveLabel(summary.driveId);
			// A missing label, or a null business flag, counts as personal.
			final boolean isBusiness = tripLabel != null && tripLabel.business != null && tripLabel.business;
			int businessString = isBusiness ? R.string.tripBusiness : R.string.tripPersonal; 
			holder.businessPrivateText.setText(businessString);
			// INVISIBLE keeps the note icon's space, so the text does not shift when business and
			// personal are switched.
			int businessIconState = isBusiness ? View.VISIBLE : View.INVISIBLE; 
			holder.businessPrivateNoteIcon.setVisibility(businessIconState);
			
			// Tapping the note icon opens an editor filled with the note stored at tap time, not
			// at bind time.
			holder.businessPrivateNoteIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Dialog d = new Dialog(app);
					d.setContentView(R.layout.trip_business_note);
					d.setTitle(R.string.businessNoteTitle);
					
					TripLabel tripLabel = model.getTripManager().getDriveLabel(summary.driveId);
					TextView noteTextView = (TextView) d.findViewById(R.id.tripBusinessNoteTextView);
					final EditText noteEditText = (EditText) d.findViewById(R.id.tripBusinessNoteEditText);
					
					if (tripLabel != null && tripLabel.businessNote != null) {
						noteEditText.setText(tripLabel.businessNote);
					}
					
					Button cancelButton = (Button) d.findViewById(R.id.tripBusinessCancelButton);
					Button saveButton = (Button) d.findViewById(R.id.tripBusinessSaveButton);
					
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					
					saveButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String note = noteEditText.getText().toString();
							// Saving a note also marks the trip as business, together with the
							// note text.
							model.getTripManager().setBusinessPrivateMode(summary.driveId, true, note);
							d.dismiss();
						}
					});
					
					d.show();
				}
			});

			// A final copy, so the anonymous listener can update this row's views.
			final TripViewHolder holderForClick = holder;
			holder.businessPrivateText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current state is read again from the trip manager on each tap, not taken
					// from the isBusiness value captured at bind time, so repeated taps keep
					// toggling correctly without a rebind.
					TripLabel tripLabel = model.getTripManager().getDriveLabel(summary.driveId);
					boolean currentIsBusiness = tripLabel != null && tripLabel.business != null && tripLabel.business;
					
					//User wants the opposite of what's currently displayed.
					if (currentIsBusiness) {
						// The row is updated in place to the opposite state before the change is
						// saved.
						holderForClick.businessPrivateText.setText(R.string.tripPersonal);
						holderForClick.businessPrivateNoteIcon.setVisibility(View.INVISIBLE);
					}
					else {
						holderForClick.businessPrivateText.setText(R.string.tripBusiness);
						holderForClick.businessPrivateNoteIcon.setVisibility(View.VISIBLE);
					}
					
					model.getTripManager().setBusinessPrivateMode(summary.driveId, !currentIsBusiness, null);
				}
			});
			
			holder.businessPrivateLayout.setVisibility(View.VISIBLE);
		}
		else {
			holder.businessPrivateLayout.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * The info dialog looks up tripInfo, tripInfoCloseButton and tripInfoMoreInfoButton in this
	 * layout and sets listeners on both buttons, so the layout must contain those ids.
	 */
	int layoutId = R.layout.trip_info_layout;
	
	/**
	 * Returned by createModeDialog so the caller can attach its own item click listener to the
	 * grid before showing the dialog.
	 */
	final class ModeDialogHolder {
		final GridView gridView;
		final AlertDialog dialog;
		
		public ModeDialogHolder(AlertDialog dialog, GridView gridView) {
			this.dialog = dialog;
			this.gridView = gridView;
		}
	}
	
	/**
	 * Holds what a mode pick needs to redraw the tapped row after the chooser dialog closes.
	 */
	final class TripClickContext {
		final View itemView;
		final ViewGroup parent;
		final int position;
		final ProcessedTripSummary summary;
		
		public TripClickContext(ProcessedTripSummary summary, View itemView, ViewGroup parent, int position) {
			this.summary = summary;
			this.itemView = itemView;
			this.parent = parent;
			this.position = position;
		}
	}

	/**
	 * With the TAG drive detector only driver and passenger are offered, using the tag-only title
	 * and icon arrays, a tag layout and no mode icons. Otherwise the full mode list and arrays are
	 * used and icons are shown.
	 */
	private ModeDialogHolder createModeDialog() {
		TypedArray typedArray;
		String[] stringArray;
		List<String> titleList;
		List<UserTransportationMode> modeList;
		int modeIconLayout;
		boolean modeIconVisible = false;
		
		if (model.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
			stringArray = app.getResources().getStringArray(R.array.user_transportation_modes_tag_only);
			typedArray = app.getResources().obtainTypedArray(R.array.user_transportation_color_icons_tag_only);
			modeList = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER);
			titleList = Arrays.asList(stringArray);
			modeIconLayout = R.layout.transportation_mode_layout_tag;
		}
		else {
			stringArray = app.getResources().getStringArray(R.array.user_transportation_modes);
			typedArray = app.getResources().obtainTypedArray(R.array.user_transportation_color_icons);
			modeList = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER, UserTransportationMode.TRAIN, UserTransportationMode.MOTORCYCLE, UserTransportationMode.BIKE, UserTransportationMode.BUS, UserTransportationMode.BOAT, UserTransportationMode.PLANE, UserTransportationMode.FOOT, UserTransportationMode.OTHER, UserTransportationMode.OTHER);
			titleList = Arrays.asList(stringArray);
			modeIconLayout = R.layout.transportation_mode_layout;
			modeIconVisible = true;
		}
		
		
		LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(modeIconLayout, null);

		// selectionMode is set together with a new selection set, so the set is not null here.
		// With more than one trip selected, the plural prompt text is shown.
		if (selectionMode && selectedDriveIds.size() > 1) {
	    	TextView textView = (TextView) layout.findViewById(R.id.travelModeText);
	    	textView.setText(model.getContext().getString(R.string.selectTransportationModeBodyMultiple));

		}
		
		GridView gridView = (GridView) layout.findViewById(R.id.trans_mode_grid);
		
		// Stored in the field because the item click listeners map a grid position to a mode
		// through modeAdapter.getMode.
		modeAdapter = new TransportModeAdapter(app, titleList, typedArray, modeList, modeIconVisible);
		gridView.setAdapter(modeAdapter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(app);
		AlertDialog alert = builder.create();
		alert.setView(layout);
		// Tapping outside closes the chooser without changing anything.
		alert.setCanceledOnTouchOutside(true);
		
		return new ModeDialogHolder(alert, gridView);
	}
	
	/**
	 * Used for a single row. It posts the chosen mode on the bus, closes the dialog, redraws the
	 * row with the chosen mode passed in, and then saves it.
	 */
	private void showModeChooser(final TripClickContext clickContext) {
		final ModeDialogHolder holder = createModeDialog();

		OnItemClickListener listener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserTransportationMode mode = modeAdapter.getMode(position);
				CLog.v(TAG, "recording user selected mode " + mode);

				BusProvider.getInstance().post(mode);
				holder.dialog.dismiss();
				
				//bind to the right item, but use the updated value
				bindViewWithMode(clickContext.summary, clickContext.itemView, clickContext.parent, clickContext.position, mode);
				model.getTripManager().setUserTransportationMode(clickContext.summary.driveId, mode);
			}
		};
		holder.gridView.setOnItemClickListener(listener);	
		holder.dialog.show();
	}
	
	/**
	 * Batch version for selection mode. It sets the chosen mode on every selected drive id in one
	 * call, then calls actionMode.c() and closes the dialog.
	 */
	private void showActionModeChooser(final android.support.v7.view.ActionMode actionMode) {
		final ModeDialogHolder holder = createModeDialog();
		
		OnItemClickListener listener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				UserTransportationMode mode = modeAdapter.getMode(position);
				CLog.v(TAG, "recording user selected mode " + mode);
				model.getTripManager().setUserTransportationMode(selectedDriveIds, mode);
				actionMode.c();
				holder.dialog.dismiss();
			}
		};
		holder.gridView.setOnItemClickListener(listener);
		holder.dialog.show();
	}
	
	/**
	 * Sets the label text, the icon and the row background for the mode. For example, a DRIVER
	 * trip gets drivingColor, but a tag-only DRIVER trip gets notDrivingColor.
	 */
	private void bindModeLabel(TripViewHolder holder, UserTransportationMode mode, boolean isTagOnly) {
		holder.labelText.setText(getModeLabel(mode));
		holder.labelIcon.setImageResource(getModeIcon(mode));
	
		int bg = mode == UserTransportationMode.DRIVER && !isTagOnly? drivingColor : notDrivingColor;
		holder.container.setBackgroundColor(bg);
	}
	
	/**
	 * Each enable starts with an empty set, so earlier selections are dropped. Invalidating the
	 * data makes the list rebind every row, which shows or hides the checkboxes.
	 */
	public void setSelectionMode(boolean enabled) {
		this.selectionMode = enabled;
		if (enabled) {
			selectedDriveIds = new HashSet<String>();
		}
		else {
			selectedDriveIds = null;
		}
		notifyDataSetInvalidated();
	}
	
	/**
	 * Must be called while selection mode is on, because the set is null otherwise. With nothing
	 * selected, actionMode.c() is called without showing a chooser.
	 */
	public void finishSelection(final android.support.v7.view.ActionMode actionMode) {
		if (selectedDriveIds.size() > 0) {
			showActionModeChooser(actionMode);
		}
		else {
			actionMode.c();
		}
	}
	
	/**
	 * Maps each mode to its display string resource.
	 */
	private String getModeLabel(UserTransportationMode mode) {
		int i;
		switch (mode) {
		case DRIVER:     i = R.string.label_driver; break;
		case BUS:        i = R.string.label_bus; break;
		case TRAIN:      i = R.string.label_train; break;
		case BIKE:       i = R.string.label_bike; break;
		case BOAT:       i = R.string.label_boat; break;
		case PLANE:      i = R.string.label_plane; break;
		case MOTORCYCLE: i = R.string.label_motorcycle; break;
		case PASSENGER:  i = R.string.label_passenger; break;
		case FOOT:       i = R.string.label_foot; break;
		case NOTCAR:	 i = R.string.label_not_a_car; break;
		case OTHER:      i = R.string.label_vehicle_other; break;
		default:         i = 0; break;
		}
		return app.getString(i);
	}
	
	/**
	 * A date is Today or Yesterday only when both the year and the day of the year match, so 31
	 * December of last year matches yesterday on 1 January. Any other day uses the "MMM dd"
	 * format.
	 */
	private CharSequence formatDateTime(Date date) {
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);

		String relativeDay;
		if (dateCal.get(Calendar.YEAR) == this.today.get(Calendar.YEAR) &&
			dateCal.get(Calendar.DAY_OF_YEAR) == this.today.get(Calendar.DAY_OF_YEAR)) {
			relativeDay = app.getString(R.string.today);
		} else if (dateCal.get(Calendar.YEAR) == this.yesterday.get(Calendar.YEAR) &&
				   dateCal.get(Calendar.DAY_OF_YEAR) == this.yesterday.get(Calendar.DAY_OF_YEAR)) {
        	relativeDay = app.getString(R.string.yesterday);
		} else {
			relativeDay = this.dateFormat.format(date);
		}

		// Gives text such as "Yesterday at 9:15 AM". The span covers the two characters after the
		// day and its following space.
		String full = relativeDay + " " + app.getString(R.string.at) + " " + this.timeFormat.format(date);

		// color only the "at" between day and time
		Spannable span = new SpannableString(full);
		int lenDay = relativeDay.length();
		span.setSpan(new ForegroundColorSpan(app.getResources().getColor(R.color.app_text)), lenDay + 1, lenDay + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return span;
	}
	
	/**
	 * Returns the short localized time, with the whole text coloured app_text.
	 */
	private CharSequence formatTime(Date date, boolean tagOnly) {
		String relativeTime = this.timeFormat.format(date);
		Spannable span = new SpannableString(relativeTime);

		int lenTime = relativeTime.length();

		span.setSpan(new ForegroundColorSpan(app.getResources().getColor(R.color.app_text)), 0, lenTime, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return span;
	}
	
	/**
	 * Uses the same today/yesterday/date rules as formatDateTime, without the time. A null date
	 * gives an empty string, so a trip without a start time gets a blank header.
	 */
	private CharSequence formatDay (Date date) {
		if (date == null) {
			return "";
		}
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);

		String relativeDay;
		if (dateCal.get(Calendar.YEAR) == this.today.get(Calendar.YEAR) &&
			dateCal.get(Calendar.DAY_OF_YEAR) == this.today.get(Calendar.DAY_OF_YEAR)) {
			relativeDay = app.getString(R.string.today);
		} else if (dateCal.get(Calendar.YEAR) == this.yesterday.get(Calendar.YEAR) &&
				   dateCal.get(Calendar.DAY_OF_YEAR) == this.yesterday.get(Calendar.DAY_OF_YEAR)) {
        	relativeDay = app.getString(R.string.yesterday);
		} else {
			relativeDay = this.dateFormat.format(date);
		}
		
		Spannable span = new SpannableString(relativeDay);
		int lenTime = relativeDay.length();

		span.setSpan(new ForegroundColorSpan(app.getResources().getColor(R.color.app_text)), 0, lenTime, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return relativeDay;
	}
	
	/**
	 * Integer division truncates. 59 s gives "<1 min", 119 s gives "1 min", 3599 s gives "59 min",
	 * and 5400 s gives "1:30 hr".
	 */
	private String formatDuration(long durationMs) {
		long durationSecs = durationMs / 1000;
		if (durationSecs < 60) {
			return "<1 min";
		} else if (durationSecs < 60 * 60) {
			return durationSecs / 60 + " min";
		} else {
			return String.format("%d:%02d hr", durationSecs/3600, (durationSecs%3600)/60);
		}
	}
	
	private String formatDistance(double km) {
		// A negative distance is shown as the no-GPS message in place of a number.
		if (km < 0) {
			return app.getString(R.string.noGPSfound);
		}
		else if (this.milesPreferred) {
			// Kilometres are converted before the below-one check. 1.5 km is about 0.93 mi, so it
			// shows "< 1 mi", while 10 km becomes about 6.21 mi and goes through the miles format
			// string.
			double miles = km * 0.62137;
			if (miles < 1) {
				return "< 1 mi";
			}
	
			return String.format(this.distanceUnit, miles);
		} else {
			if (km < 1) {
				return "< 1 km";
			}
			
			return String.format(this.distanceUnit, km);
		}
	}
	
	/**
	 * Fills the top row's banner. The default is LOW, which also covers a null summary, and
	 * RECORDING raises it to HIGH, or to STOPPED when the stop reason is a user label.
	 */
	private void updateRecordingLayout(ProcessedTripSummary summary, View layout) {
		CLog.v(TAG, "updateRecordingLayout");
		RecordingState state = RecordingState.LOW;
		if (summary != null && summary.tripState == TripState.RECORDING) {
			state = RecordingState.HIGH;
			if (summary.stopReason == DriveStartStopMethod.USER_LABEL) {
				state = RecordingState.STOPPED;
			}
		}
		CLog.v(TAG, "updateRecordingLayout state="+state);

		RelativeLayout recordingStatusLayout = (RelativeLayout) layout.findViewById(R.id.drivingStatusLayout);
		ImageView recordingIcon = (ImageView) layout.findViewById(R.id.recordingIcon);
		TextView titleText = (TextView) layout.findViewById(R.id.titleStatusTextview);
		TextView statusText = (TextView) layout.findViewById(R.id.currentStatusTextView);
		RelativeLayout.LayoutParams titleTextParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
		Resources res = this.app.getResources();
		
		switch(state) {
			case HIGH:
				recordingStatusLayout.setBackgroundResource(R.color.black);
				recordingIcon.setBackgroundResource(R.drawable.currently_recording_icon);
				titleText.setTextColor(res.getColor(R.color.white));
				
				titleText.setText(R.string.currently_recording);
				statusText.setText("");
				//center title
				titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				titleText.setLayoutParams(titleTextParams);
				break;
			case LOW:
				recordingStatusLayout.setBackgroundResource(R.color.white);
				recordingIcon.setBackgroundResource(R.drawable.not_recording_icon);
				titleText.setTextColor(res.getColor(R.color.dark_gray_3));
				titleText.setText(R.string.recording_title);
				//stop centering the title
				titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				titleText.setLayoutParams(titleTextParams);
				statusText.setText(R.string.recording_status);
				break;
			case STOPPED:
				recordingStatusLayout.setBackgroundResource(R.color.white);
				recordingIcon.setBackgroundResource(R.drawable.not_recording_icon);
				titleText.setTextColor(res.getColor(R.color.dark_gray_3));
				titleText.setText(R.string.recording_stopped_title);
				//stop centering the title
				titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				titleText.setLayoutParams(titleTextParams);
				statusText.setText(R.string.recording_stopped_status);
				break;
		}		
	}
	
	/**
	 * DRIVER, and any mode not listed, gets the driver icon. NOTCAR and OTHER share one icon.
	 */
	private int getModeIcon(UserTransportationMode mode) {
		int id;
		switch (mode) {
		case PASSENGER:  id = R.drawable.passenger_color; break;
		case FOOT:       id = R.drawable.walking_color; break;
		case BIKE:       id = R.drawable.bike_color; break;
		case TRAIN:      id = R.drawable.train_color; break;
		case BOAT:       id = R.drawable.boat_color; break;
		case BUS:        id = R.drawable.bus_color; break;
		case MOTORCYCLE: id = R.drawable.motorcycle_color; break;
		case PLANE:      id = R.drawable.plane_color; break;
		case NOTCAR:
		case OTHER:      id = R.drawable.other_color; break;
		default:         id = R.drawable.driver_color; break;
		}
		return id;
	}
	
	//a 0 here means show rating info, otherwise its a string id to show instead of the stars 
	private void bindRating(int track, TripViewHolder holder, UserTransportationMode mode, ProcessedTripSummary summary) {
		// A status id hides all three rating bars and the info button and shows the message.
		if (track != 0) { 
			holder.ratingHigh.setVisibility(View.GONE);
			holder.ratingMedium.setVisibility(View.GONE);
			holder.ratingLow.setVisibility(View.GONE);
			holder.statusText.setText(app.getString(track));
			holder.statusText.setVisibility(View.VISIBLE);
			holder.infoButton.setVisibility(View.GONE);
		}
		else {
			holder.statusText.setVisibility(View.GONE);
			// notScoredView is changed only here, so it stays as it was on rows that show a status
			// message.
			holder.notScoredView.setVisibility(View.INVISIBLE);
			holder.infoButton.setVisibility(View.VISIBLE);
			// figure out stars
			if(mode == UserTransportationMode.DRIVER) {
				// Uses inclusive thresholds from DiApp: a rating equal to lowRatingThreshold uses
				// the low bar, a rating above it up to mediumRatingThreshold uses the medium bar,
				// and anything higher uses the high bar. Only the chosen bar gets the rating.
				if (summary.starRating <= DiApp.lowRatingThreshold) {
					holder.distanceContainer.setVisibility(View.VISIBLE);
					holder.ratingLow.setVisibility(View.VISIBLE);
					holder.ratingMedium.setVisibility(View.GONE);
					holder.ratingHigh.setVisibility(View.GONE);
					holder.ratingLow.setRating(summary.starRating);
				} else if (summary.starRating <= DiApp.mediumRatingThreshold) {
					holder.distanceContainer.setVisibility(View.VISIBLE); // show star distance bar
					holder.ratingLow.setVisibility(View.GONE);
					holder.ratingMedium.setVisibility(View.VISIBLE);
					holder.ratingHigh.setVisibility(View.GONE);
					holder.ratingMedium.setRating(summary.starRating);
				} else {
					holder.distanceContainer.setVisibility(View.VISIBLE); // show star distance bar
					holder.ratingLow.setVisibility(View.GONE);
					holder.ratingMedium.setVisibility(View.GONE);
					holder.ratingHigh.setVisibility(View.VISIBLE);
					holder.ratingHigh.setRating(summary.starRating);
				}
				holder.statusText.setVisibility(View.INVISIBLE);
			} else {
				// Trips whose mode is not DRIVER get no stars or info button, only the "no score"
				// text.
				holder.distanceContainer.setVisibility(View.VISIBLE);
				holder.ratingHigh.setVisibility(View.GONE);
				holder.ratingMedium.setVisibility(View.GONE);
				holder.ratingLow.setVisibility(View.GONE);
				holder.statusText.setText(app.getString(R.string.trip_status_no_score));
				holder.statusText.setVisibility(View.VISIBLE);
				holder.infoButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Caches the child views of one trip_summary row. It is stored as the row's tag and reused
	 * whenever the row is recycled.
	 */
	final static class TripViewHolder {
		TextView driveStartTime;
		TextView driveDistance;
		TextView driveLocation;
		TextView driveId;
		TextView classification;
		ImageView notScoredView;
		RatingBar ratingHigh;
		RatingBar ratingMedium;
		RatingBar ratingLow;
		ImageView infoButton;
		LinearLayout distanceContainer;
		TextView statusText;
		ImageView labelIcon;
		TextView labelText;
		ViewGroup labelLayout;
		ViewGroup recordingStatusLayout;
		TextView dateHeader;
		CheckBox selectedCheckBox;
		LinearLayout leftLayout;
		ViewGroup container;
		TextView vehicleName;
		TextView vehicleRegistration;
		ImageView vehicleImage;
		ViewGroup vehicleLayout;
		TextView businessPrivateText;
		ImageView businessPrivateNoteIcon;
		ViewGroup businessPrivateLayout;
	};
	
}
