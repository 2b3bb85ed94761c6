/*
 * Edits up to five emergency contacts, keyed by the stored user id and the connected device's
 * address. onCreate sets up the shared database helper, reads the user id and the address with its
 * colons removed, then initView fills the five name and phone rows from the stored contacts. Save
 * writes slots 1 to 5 in turn, storing rows that have a phone and deleting the rest, then shows a
 * tip and closes.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.EmergencyContact;

import java.util.ArrayList;

public class EmergencyContactActivity extends BleFragmentActivity implements
		View.OnClickListener {
	/**
	 * Both default to empty and are used as keys in every contact read, insert and delete.
	 */
	private String uid = "", macid = "";
	private TextView name1, phone1;
	private TextView name2, phone2;
	private TextView name3, phone3;
	private TextView name4, phone4;
	private TextView name5, phone5;
	private LinearLayout save_layout;
	private ArrayList<EmergencyContact> emergencyContactArrayList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_emergency_contact);

		bStopService = false;
		// Sets the shared static helper before any database call below, since every later read and
		// write goes through it.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(
				EmergencyContactActivity.this, "ibraceletplus.db", null, 5);

		findViewById(R.id.llBack).setOnClickListener(this);
		save_layout = (LinearLayout) findViewById(R.id.save_layout);
		save_layout.setOnClickListener(this);
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid",
				"");
		BleDeviceItem connItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// With no stored address, macid stays empty and contacts are filed under an empty device
		// key.
		if (connItem.getBleDeviceAddress() != null)
			macid = connItem.getBleDeviceAddress().replaceAll(":", "");
		initView();
	}

	private void initView() {
		name1 = (TextView) findViewById(R.id.name1);
		name2 = (TextView) findViewById(R.id.name2);
		name3 = (TextView) findViewById(R.id.name3);
		name4 = (TextView) findViewById(R.id.name4);
		name5 = (TextView) findViewById(R.id.name5);
		phone1 = (TextView) findViewById(R.id.phone1);
		phone2 = (TextView) findViewById(R.id.phone2);
		phone3 = (TextView) findViewById(R.id.phone3);
		phone4 = (TextView) findViewById(R.id.phone4);
		phone5 = (TextView) findViewById(R.id.phone5);
		emergencyContactArrayList = IBraceletplusSQLiteHelper
				.getEmergencyContactInfos(BleFragmentActivity.iBraceletplusHelper, uid, macid);
		// With no stored contacts all five rows keep their layout text.
		if (emergencyContactArrayList.size() == 0) {
			return;
		}
		for (int i = 0; i < emergencyContactArrayList.size(); i++) {
			EmergencyContact contanct = emergencyContactArrayList.get(i);
			// The serial number picks the row; numbers outside 1 to 5 are ignored, and a later
			// entry with the same number replaces an earlier one.
			switch (contanct.serialnumber) {
			case 1:
				name1.setText(contanct.name);
				phone1.setText(contanct.phone);
				break;
			case 2:
				name2.setText(contanct.name);
				phone2.setText(contanct.phone);
				break;
			case 3:
				name3.setText(contanct.name);
				phone3.setText(contanct.phone);
				break;
			case 4:
				name4.setText(contanct.name);
				phone4.setText(contanct.phone);
				break;
			case 5:
				name5.setText(contanct.name);
				phone5.setText(contanct.phone);
				break;
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			finish();
			break;
		case R.id.save_layout:
			// All five slots are written on every save, so clearing a phone removes that slot's
			// stored contact.
			updateContactInfo(1, name1, phone1);
			updateContactInfo(2, name2, phone2);
			updateContactInfo(3, name3, phone3);
			updateContactInfo(4, name4, phone4);
			updateContactInfo(5, name5, phone5);
			Toast.makeText(EmergencyContactActivity.this,
					getResources().getString(R.string.save_tip),
					Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			break;
		}
	}

	private void updateContactInfo(int i, TextView name, TextView phone) {
		// Only the phone decides: a row with a name but no phone is deleted, while a phone with an
		// empty name is stored.
		if (phone.getText().toString().length() > 0)
			IBraceletplusSQLiteHelper.insertEmergencyContact(
					BleFragmentActivity.iBraceletplusHelper, uid, macid, i, name.getText()
							.toString(), phone.getText().toString());
		else {
			IBraceletplusSQLiteHelper.deleteEmergencyContact(
					BleFragmentActivity.iBraceletplusHelper, uid, macid, i);
		}
	}

}
