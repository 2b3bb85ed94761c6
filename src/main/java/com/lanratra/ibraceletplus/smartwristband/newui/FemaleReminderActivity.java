/*
 * Lets the user switch a female reminder on or off and pick one of four modes, numbered 1 to 4,
 * each tied to a row and an image. Both settings live in running data, under
 * "Enable_female_remider" and "female_reminder_State". Toggling the switch writes the flag and
 * starts BluetoothLeService with the command "sendfemalereminder". The state field mirrors the
 * stored mode and decides what a row tap does: tapping the current mode opens its settings screen
 * at once, while tapping another asks for confirmation in ChangeReminderState, which on OK saves
 * the mode, updates the highlight, opens that screen and closes this one.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import me.imid.view.SwitchButton;

public class FemaleReminderActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout menstruation_layout,pregnant_layout,pregnancy_layout,mummy_layout;
	private SwitchButton female_reminder_switch;
	private ImageView menstruation_image,pregnant_image,pregnancy_image,mummy_image;
	/**
	 * Holds 1 until onCreate loads the stored mode; checkState compares against this field.
	 */
	private int state = 1;
	/**
	 * Set by onClick just before ChangeReminderState and appended to the confirmation text.
	 */
	private String messageState = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_female_reminder);
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.female_reminder_forecast_menstrual_day));
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FemaleReminderActivity.this.finish();
			}
		});
		menstruation_layout = (LinearLayout) findViewById(R.id.menstruation_layout);
		pregnant_layout = (LinearLayout) findViewById(R.id.pregnant_layout);
		pregnancy_layout = (LinearLayout) findViewById(R.id.pregnancy_layout);
		mummy_layout = (LinearLayout) findViewById(R.id.mummy_layout);
		female_reminder_switch = (SwitchButton) findViewById(R.id.female_reminder_switch);
		menstruation_image = (ImageView) findViewById(R.id.menstruation_image);
		pregnant_image = (ImageView) findViewById(R.id.pregnant_image);
		pregnancy_image = (ImageView) findViewById(R.id.pregnancy_image);
		mummy_image = (ImageView) findViewById(R.id.mummy_image);
		menstruation_layout.setOnClickListener(this);
		pregnant_layout.setOnClickListener(this);
		pregnancy_layout.setOnClickListener(this);
		mummy_layout.setOnClickListener(this);
		
		// Boolean.valueOf treats only "true", in any letter case, as on; the default "false"
		// leaves the switch off.
		female_reminder_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"Enable_female_remider", "false")));
		// The listener is attached after setChecked, so restoring the saved value neither writes
		// it back nor starts the service.
		female_reminder_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_female_remider",String.valueOf(isChecked));
        		Intent intent = new Intent(FemaleReminderActivity.this, BluetoothLeService.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("cmd", "sendfemalereminder");
    			intent.putExtras(bundle);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startService(intent);
            }
        });
		// The stored mode is parsed as an integer, defaulting to 1 when none is saved.
		state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_State",String.valueOf(1)));
		initState(state);
	}
	
	/**
	 * All four images are reset to their normal drawables first, so at most one is highlighted; a
	 * value outside 1 to 4 leaves none highlighted.
	 */
	private void initState(int mstate){
		menstruation_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_menstruation));
		pregnant_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_pregnant));
		pregnancy_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_pregnancy));
		mummy_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_mummy));
		switch (mstate) {
		case 1:
			menstruation_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_menstruation_press));
			break;
		case 2:
			pregnant_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_pregnant_press));
			break;
		case 3:
			pregnancy_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_pregnancy_press));
			break;
		case 4:
			mummy_image.setBackground(getResources().getDrawable(R.drawable.reminder_state_mummy_press));
			break;
		}
	}
	
	private boolean checkState(int mstate){
		if(mstate == state){
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Modes 1, 2 and 4 open MenstruationSetActivity with a "type" extra equal to the mode;
		// mode 3 opens PregnancySetActivity with no extra.
		case R.id.menstruation_layout:
			if(checkState(1)){
				intent = new Intent();
				intent.putExtra("type", 1);
				intent.setClass(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity.class);
				startActivity(intent);
				// This screen is closed after the settings screen starts, so going back does not
				// return here.
				finish();
			}else{
				messageState = getResources().getString(R.string.female_reminder_menstruation);
				ChangeReminderState(1);
			}
			break;
		case R.id.pregnant_layout:
			if(checkState(2)){
				intent = new Intent();
				intent.putExtra("type", 2);
				intent.setClass(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity.class);
				startActivity(intent);
				finish();
			}else{
				messageState = getResources().getString(R.string.female_reminder_pregnant);
				ChangeReminderState(2);
			}
			break;
		case R.id.pregnancy_layout:
			if(checkState(3)){
				intent = new Intent(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.PregnancySetActivity.class);
				startActivity(intent);
				finish();
			}else{
				messageState = getResources().getString(R.string.female_reminder_pregnancy);
				ChangeReminderState(3);
			}
			break;
		case R.id.mummy_layout:
			if(checkState(4)){
				intent = new Intent();
				intent.putExtra("type", 4);
				intent.setClass(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity.class);
				startActivity(intent);
				finish();
			}else{
				messageState = getResources().getString(R.string.female_reminder_mummy);
				ChangeReminderState(4);
			}
			break;
		}
	}
	
	/**
	 * mstate is final because the OK listener captures it.
	 */
	private void ChangeReminderState(final int mstate){
		String content = getResources().getString(R.string.female_reminder_tip);
		new AlertDialog.Builder(FemaleReminderActivity.this)
		.setMessage(content+messageState)
		.setNegativeButton(R.string.action_cancel,null)
		.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent();
				// The new mode is saved before the field and images change, so a later onCreate
				// restores it.
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_State",String.valueOf(mstate));
				state = mstate;
				initState(mstate);
				switch (mstate) {
				case 1:
					intent.putExtra("type", 1);
					intent.setClass(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.putExtra("type", 2);
					intent.setClass(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity.class);
					startActivity(intent);
					break;
				case 3:
					// Mode 3 builds a new intent aimed at the pregnancy screen instead of reusing
					// the empty one.
					intent = new Intent(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.PregnancySetActivity.class);
					startActivity(intent);
					break;
				case 4:
					intent.putExtra("type", 4);
					intent.setClass(FemaleReminderActivity.this, com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity.class);
					startActivity(intent);
					break;
				}
				// Runs after any mode, including a value outside 1 to 4 that starts no screen.
				finish();
			}
		}).show();
	}
	
}
