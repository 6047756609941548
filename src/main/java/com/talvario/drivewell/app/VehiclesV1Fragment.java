/*
 * Lists vehicles from the tags manager and lets the user edit a vehicle's nickname or registration
 * through dialogs, depending on resource flags. onResume pulls vehicles, and the Vehicles event
 * arrives at onVehiclesChanged. That method either shows an error or no-data dialog or refills the
 * inner ArrayAdapter. Tapping a row opens editNickname or editRegistration, which send an
 * UpsertVehicleV1Request through the V1 tags manager. The UpsertVehicleV1Response event then
 * triggers another pull, so the list reflects the change. The four flags read in onActivityCreated
 * are shared by the click handler and the row renderer.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.UpsertVehicleV1Request;
import com.talvario.drivewell.model.types.UpsertVehicleV1Response;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.regex.Pattern;

/**
 * Lists the vehicles returned with a tag and lets the nickname or
 * registration be edited.
 */
public class VehiclesV1Fragment extends DwFragment implements AdapterView.OnItemClickListener {
	
	public static String TAG = VehiclesV1Fragment.class.getSimpleName();
	VehiclesAdapter mAdapter;
	ListView mListView;
	ProgressBar mLoadingView;
	/**
	 * Makes the no-vehicles dialog appear at most once per fragment instance, however many empty
	 * results arrive.
	 */
	boolean mShowedNoVehiclesWarning = false;
	
	/**
	 * Read once in onActivityCreated and never changed afterwards. Both onItemClick and the
	 * adapter's getView depend on these values.
	 */
	boolean mIsNicknameEditable, mIsRegistrationEditable, mIsVinEditable, mUseRegistrationAsNickname;
    
	public static VehiclesV1Fragment newInstance() {
        VehiclesV1Fragment fragment = new VehiclesV1Fragment();
        CLog.v(TAG, "VehiclesV1Fragment newInstance");
        return fragment;        
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_vehicles_v1;
        mTitleResId = R.string.menu_vehicles;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These flags must be set before the list shows any rows, because getView reads them for
		// every row.
		mIsNicknameEditable = getResources().getBoolean(R.bool.isVehicleNicknameEditable);
		mIsRegistrationEditable = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);
		mIsVinEditable = getResources().getBoolean(R.bool.isVehicleVinEditable);
		mUseRegistrationAsNickname = getResources().getBoolean(R.bool.enableTagUseRegistrationAsNickname);
		mAdapter = new VehiclesAdapter(mActivity);
		mLoadingView = (ProgressBar)mFragmentView.findViewById(R.id.vehiclesListLoading);
		mListView = (ListView)mFragmentView.findViewById(R.id.vehiclesList);
		mListView.setAdapter(mAdapter);
		// The fragment itself handles row taps, in onItemClick.
		mListView.setOnItemClickListener(this);
		View v = mFragmentView.findViewById(R.id.vehiclesAddNewTag);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the tag-enable flow, passing false to
				// EnableTagV1StartFragment.newInstance.
				mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(false));
			}
		});
	}
	
	@Override
	public void onResume() {
        super.onResume();
        // The pull starts immediately. The spinner is hidden only when onVehiclesChanged receives
        // the result.
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }
	
	/**
	 * Otto subscriber for Vehicles events. A failed pull shows a network error dialog and keeps
	 * the rows already on screen.
	 */
	@Subscribe
	public void onVehiclesChanged(Vehicles vehicles) {
		CLog.v(TAG, "onVehiclesChanged " + vehicles);
		mLoadingView.setVisibility(View.GONE);
		if (!vehicles.isSuccess) {
			mActivity.showDialog(R.string.network_error_title, R.string.vehiclesNetworkErrorBody, false);
			return;
		}
		// A null or empty list returns without clearing the adapter, so rows from an earlier
		// result stay on screen.
		if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
			if (!mShowedNoVehiclesWarning) {
				mActivity.showDialog(R.string.vehiclesNoDataTitle, R.string.vehiclesNoDataBody, false);
			}
			mShowedNoVehiclesWarning = true;
			return;
		}
		// Replaces all rows with the new result.
		mAdapter.clear();
		mAdapter.addAll(vehicles.vehicles);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Vehicle v = mAdapter.getItem(position);
		CLog.d(TAG, "user clicked " + v);
		// The nickname dialog takes precedence: it opens when nicknames are editable or when the
		// registration is used as the nickname. The four-part registration dialog opens only when
		// neither holds and registrations are editable. With none of these flags set, a tap does
		// nothing.
		if (mIsNicknameEditable || mUseRegistrationAsNickname) {
			editNickname(v);
		} else if (mIsRegistrationEditable) {
			editRegistration(v);
		}
	}
	
	
	
	/**
	 * Shows a dialog with four registration fields, prefilled from the stored value. On OK it
	 * sends the joined value as an upsert that keeps the current nickname and passes null as the
	 * third request argument.
	 */
	void editRegistration(final Vehicle v) {
		View onboardingDialogView = LayoutInflater.from(mActivity)
                .inflate(R.layout.vehicle_registration_dialog,
                        (ViewGroup) mFragmentView, false);
		final EditText f1 = (EditText) onboardingDialogView.findViewById(R.id.enableTagRegistrationField1);
		final EditText f2 = (EditText) onboardingDialogView.findViewById(R.id.enableTagRegistrationField2);
		final EditText f3 = (EditText) onboardingDialogView.findViewById(R.id.enableTagRegistrationField3);
		final EditText f4 = (EditText) onboardingDialogView.findViewById(R.id.enableTagRegistrationField4);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle(R.string.enableTagRegistrationTitle)
				.setView(onboardingDialogView).setPositiveButton(R.string.OK, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean ok = true;
						// all four parts are required
						if (!(f1.getText().length() > 0 && f2.getText().length() > 0 && f3.getText().length() > 0 && f4.getText().length() > 0)) { 
							ok = false;
						}
						if (!ok) return;
						// The parts are trimmed and joined with "|". For example, fields "AB",
						// "12", "CD" and "3456" give "AB|12|CD|3456", the format that the prefill
						// below splits and that getView shows with the separators removed.
						String newReg = f1.getText().toString().trim() + "|" + f2.getText().toString().trim() + "|" + f3.getText().toString().trim() + "|" + f4.getText().toString().trim();
						UpsertVehicleV1Request req = new UpsertVehicleV1Request(v.tagMacAddress, v.nickname, null, newReg);					
						// The true flag and null third argument are passed straight to the V1
						// manager. The response event is handled in onUpsertVehicle.
						mModel.getVehicleTagsManagerV1().upsertVehicle(true, req, null);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
		
        // The prefill runs after show(), but on the same EditText objects the button handler
        // captured, so the user sees the stored parts. If the stored value has no "|", the fields
        // stay empty.
        if (v.registration != null && v.registration.contains("|")) {
        	// Pattern.quote is needed because "|" on its own is regex alternation and would split
        	// between every character. split also drops trailing empty parts, so "AB|12|CD|"
        	// yields only three parts and is just logged.
        	String[] regparts = v.registration.split(Pattern.quote("|"));
        	if (regparts.length == 4) {
	        	f1.setText(regparts[0]);
	        	f2.setText(regparts[1]);
	        	f3.setText(regparts[2]);
	        	f4.setText(regparts[3]);
        	}
        	else {
        		CLog.e(TAG, "vehicle registration contained unexpected parts: " + v);
        	}
        }		
	}
    /**
     * Shows a single-field dialog. When the registration doubles as the nickname, a non-empty
     * entry is sent as the registration with a null nickname; otherwise it is sent as the nickname
     * with a null registration. Empty input sends nothing.
     */
    void editNickname(final Vehicle v) {
    	final View onboardingDialogView = LayoutInflater.from(mActivity)
                .inflate(R.layout.vehicle_tag_link_dialog,
                        (ViewGroup) mFragmentView, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(R.string.tagLinkDialogTitle)
                .setView(onboardingDialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText et = (EditText) onboardingDialogView.findViewById(R.id.tagLinkDialogEditText);
                        String nickOrReg = et.getText().toString();
                        if (!nickOrReg.isEmpty()) {
                        	UpsertVehicleV1Request req;
                        	if (mUseRegistrationAsNickname) {
                        		req = new UpsertVehicleV1Request(v.tagMacAddress, null, null, nickOrReg);
                        		
                        	} else {
                        		req = new UpsertVehicleV1Request(v.tagMacAddress, nickOrReg, null, null);                        		
                        	}
                            mModel.getVehicleTagsManagerV1().upsertVehicle(true, req, null);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();    	
    }
    
    /**
     * Runs when the V1 upsert completes. It pulls through the non-V1 tags manager, so the
     * refreshed list arrives again through onVehiclesChanged.
     */
    @Subscribe
    public void onUpsertVehicle(UpsertVehicleV1Response upsertResp) {
    	// update our displayed list
    	CLog.v(TAG, "onUpsertVehicle " + upsertResp);
    	mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }
    
    /**
     * An inner, non-static class, so getView can read the fragment's edit flags. Rows reuse views
     * through ViewHolder.
     */
    class VehiclesAdapter extends ArrayAdapter<Vehicle> {
    	
    	final LayoutInflater mInflater;
    	final Context mContext;
    	
    	public VehiclesAdapter(Context context) {    		
    		super(context, R.layout.vehicle_v1_item);
    		mInflater = LayoutInflater.from(context);
    		mContext = context;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		ViewHolder holder;
    		// New rows are inflated, and their child views are cached in a ViewHolder stored as
    		// the view's tag. Recycled rows fetch the holder back instead of searching for the
    		// views again.
    		if (v == null) {
    			v = mInflater.inflate(R.layout.vehicle_v1_item, null);
    			holder = new ViewHolder();
    			holder.mac = (TextView)v.findViewById(R.id.vehicleMac);
    			holder.nickname = (TextView)v.findViewById(R.id.vehicleNickname);
    			holder.registration = (TextView)v.findViewById(R.id.vehicleRegistration);
    			holder.vin = (TextView)v.findViewById(R.id.vehicleVIN);
    			holder.loading = (ProgressBar)v.findViewById(R.id.vehicleEditLoading);
    			v.setTag(holder);
    		}
    		else {
    			holder = (ViewHolder)v.getTag();
    		}
    		Vehicle vehicle = getItem(position);

    		// MAC
    		String macString = String.format(mContext.getString(R.string.tagVehicleTagId), vehicle.tagMacAddress);
    		holder.mac.setText(macString);

    		// Nickname
    		CLog.v(TAG, "nickname " + vehicle.nickname);
    		// Each field follows the same rule: shown with its value when editable, a placeholder
    		// when editable but missing, hidden when not editable. The edit flags never change
    		// after onActivityCreated, so a field hidden in one row is hidden in every row, and a
    		// recycled view never carries a GONE into a row where that field should show.
    		if (vehicle.nickname == null) {
    		    if (mIsNicknameEditable) holder.nickname.setText(mContext.getString(R.string.vehicleNoNickname));
    			else holder.nickname.setVisibility(View.GONE);
    		}
    		else {
    		    if (mIsNicknameEditable) {
    		        holder.nickname.setText(vehicle.nickname);
                    holder.nickname.setVisibility(View.VISIBLE);
    		    } else {
                    holder.nickname.setVisibility(View.GONE);
    		    }
    		}

    		// Registration
    		CLog.v(TAG, "registration " + vehicle.registration);
    		if (vehicle.registration == null) {
    		    if (mIsRegistrationEditable)
    		        holder.registration.setText(mContext.getString(R.string.vehicleNoRegistration));            
                else holder.registration.setVisibility(View.GONE);
    		}
    		else {
    		    if (mIsRegistrationEditable) {
    		        // Stored registrations use "|" between parts. Removing it displays
    		        // "AB|12|CD|3456" as "AB12CD3456".
    		        holder.registration.setText(vehicle.registration.replace("|", ""));
                    holder.registration.setVisibility(View.VISIBLE);
    		    } else {
                    holder.registration.setVisibility(View.GONE);
    		    }
    		}

    		// VIN
    		CLog.v(TAG, "vin " + vehicle.vin);
    		// Unlike nickname and registration, an empty VIN also counts as missing and gets the
    		// placeholder.
    		if (vehicle.vin == null || vehicle.vin.isEmpty()) {
    		    if (mIsVinEditable)
    		        holder.vin.setText(mContext.getString(R.string.vehicleNoVin));
    		    else holder.vin.setVisibility(View.GONE);
    		} else {
    		    if (mIsVinEditable) {
                    // The VIN is formatted into the tagVehicleVin string.
                    holder.vin.setText(String.format(mContext.getString(R.string.tagVehicleVin), vehicle.vin));
                    holder.vin.setVisibility(View.VISIBLE);
    		    } else {
                    holder.vin.setVisibility(View.GONE);
    		    }
    		}
    		return v;    		
    	}
    	
    }
    
    /**
     * Caches the child views of one row, so getView avoids repeating findViewById on recycled
     * rows.
     */
    static class ViewHolder {
    	TextView mac, nickname, registration, vin;
    	ProgressBar loading;
    }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    CLog.v(TAG, "onCreateOptionsMenu");
    // Adds the tag diagnostics menu item, which onOptionsItemSelected handles below.
    inflater.inflate(R.menu.menu_tag_diagnostics, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.menu_tag_diagnostics) {
      mActivity.showFragment(TagDiagnosticsFragment.TAG);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
