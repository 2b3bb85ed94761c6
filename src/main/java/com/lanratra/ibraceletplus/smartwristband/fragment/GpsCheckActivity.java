/*
 * Runs the screen shown before a GPS sport session. It totals the stored distance of history
 * records for the chosen sport type and shows it in kilometres or miles. Mode tabs switch the
 * type, and under the second tab two walk sub-tabs switch it further; type1 holds the type on
 * show, and type2 remembers the last walk sub-type. The start button checks that the GPS provider
 * is on, may ask for confirmation, then opens GpsSportActivity with type1 and the last stored
 * position and closes this screen.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.GPSUtil;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class GpsCheckActivity extends BaseActivity implements View.OnClickListener
{
    private LinearLayout llMode, llWalk;
    private ImageView ivStart;
    private TextView tvDistance;
    private TextView tvUnit;
    private String uid = "";
    private String macid = "";

    /**
     * Loaded once in initData; setDistance reads it on every tab change without reloading.
     */
    private HashMap<String, RunningHistoryKeyInfoItem> hmRhkii;
    private int iMode = 0;
    private int iWalk = 0;
    /**
     * type1 is the type shown and sent on start; type2 keeps the walk sub-type, 12 or 13, that the
     * second mode tab switches back to.
     */
    private int type1 = 6;
    private int type2 = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_check);
        // initView must run first: initData calls setDistance, which writes to tvDistance and
        // tvUnit, and initLayout walks llMode and llWalk.
        initView();
        initData();
        initLayout();

    }

    private void initData() 
    {
        uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");


        BleDeviceItem thisBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
        // macid keeps its empty starting value when the stored device item has no address.
        if (thisBleDeviceItem.getBleDeviceAddress() != null)
        {
            macid = thisBleDeviceItem.getBleDeviceAddress();
        }

        hmRhkii = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null, -1, macid, uid).getAllItem();



        setDistance(type1);

    }

/**
 * Adds up totaldistance over every record whose type equals iType, then shows the sum divided by
 * 1000 with grouping and two decimals. No matching records shows 0.00. Example: records of 1234000
 * and 567 give 1234567, shown as "1,234.57" km. The sum is an int and can overflow on very large
 * totals.
 */
private void setDistance(int iType)
    {
        int iDistance = 0;
        for (String key : hmRhkii.keySet()) 
        {
            RunningHistoryKeyInfoItem item = hmRhkii.get(key);
            Log.i(TAG, "key "+key+" type "+item.type);
            if(item.type == iType)
            {
                iDistance += item.totaldistance;
            }
            else
            {
                continue;
            }
            
        }
        
        // A stored value of 1 selects miles, which is the kilometre figure times
        // CommonAttributes.KM2MILE; any other number selects kilometres. A non-numeric stored
        // value makes Integer.valueOf throw.
        int iDistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0"));
        DecimalFormat df = new DecimalFormat(",##0.00");
        if(iDistanceUnit == 1)
        {
            tvDistance.setText(df.format(iDistance*CommonAttributes.KM2MILE*1.0/1000));
            tvUnit.setText(R.string.distance_unit_mile);
        }
        else
        {
            tvDistance.setText(df.format(iDistance*1.0/1000));
            tvUnit.setText(R.string.distance_unit_km);
        }
    }

    private void initView()
    {
        llMode = (LinearLayout) findViewById(R.id.llMode);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        llWalk = (LinearLayout) findViewById(R.id.llWalk);
        ivStart = (ImageView) findViewById(R.id.ivStart);
        ivStart.setOnClickListener(this);
        tvUnit = (TextView) findViewById(R.id.tvUnit);
    }


    private void initLayout()
    {
        // The handler assumes each llMode child is a RelativeLayout whose child 0 is the label
        // TextView and child 1 the selection marker, and it casts on that basis.
        for(int i=0;i<llMode.getChildCount();i++)
        {
            final int index = i;
            llMode.getChildAt(i).setOnClickListener(new View.OnClickListener()
            {


                @Override
                public void onClick(View view)
                {
                    // Tapping the selected tab does nothing. Otherwise the new tab is lit and the
                    // old one, still at iMode, is dimmed; iMode is updated only after that,
                    // because the dimming step needs the old index.
                    if(index == iMode) return;
                    RelativeLayout rl0 = (RelativeLayout) llMode.getChildAt(index);
                    TextView tv0 = (TextView) rl0.getChildAt(0);
                    tv0.setTextColor(getResources().getColor(R.color.white));
                    rl0.getChildAt(1).setVisibility(View.VISIBLE);

                    RelativeLayout rl1 = (RelativeLayout) llMode.getChildAt(iMode);
                    TextView tv1 = (TextView) rl1.getChildAt(0);
                    tv1.setTextColor(getResources().getColor(R.color.white_60));
                    rl1.getChildAt(1).setVisibility(View.INVISIBLE);
                    iMode = index;
                    (llWalk.getChildAt(0)).setVisibility(index==1?View.VISIBLE:View.INVISIBLE);
                    (llWalk.getChildAt(1)).setVisibility(index==1?View.VISIBLE:View.INVISIBLE);
                    // Tab 0 gives type 6, tab 2 gives type 7, and tab 1 reuses type2 so the last
                    // walk sub-type comes back. Example: pick walk sub-tab 1 (type2 becomes 13),
                    // switch to tab 0 (type1 becomes 6), then return to tab 1, and type1 is 13
                    // again.
                    if(index == 0)
                    {
                        type1 = 6;
                    }
                    if(index == 1)
                    {
                        type1 = type2;
                    }
                    if(index == 2)
                    {
                        type1 = 7;
                    }

                    setDistance(type1);
                        
                }
                
            });
        }
        for(int i=0;i<llWalk.getChildCount();i++)
        {
            final int index = i;
            llWalk.getChildAt(i).setOnClickListener(new View.OnClickListener()
            {


                @Override
                public void onClick(View view)
                {
                    // The walk sub-tabs toggle only child 1 of each RelativeLayout. Both type1 and
                    // type2 are set, 12 for sub-tab 0 and 13 for sub-tab 1, so the choice survives
                    // mode-tab switches.
                    if(index == iWalk) return;
                    ((RelativeLayout)llWalk.getChildAt(index)).getChildAt(1).setVisibility(View.VISIBLE);
                    ((RelativeLayout)llWalk.getChildAt(iWalk)).getChildAt(1).setVisibility(View.INVISIBLE);
                    iWalk = index;
                    if(index == 0)
                    {
                        type1 = type2 = 12;
                    }
                    if(index == 1)
                    {
                        type1 = type2 = 13;
                    }

                    setDistance(type1);
                        
                }
                
            });
        }

    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.ivStart:
            // When GPSUtil.isOPen reports the GPS provider off, a dialog offers the system
            // location settings; cancelling only closes the dialog and nothing starts.
            if(!GPSUtil.isOPen(GpsCheckActivity.this, LocationManager.GPS_PROVIDER))
            {
                new AlertDialog.Builder(GpsCheckActivity.this)
                    .setTitle(R.string.gz_slide_menu_notice2)
                    .setMessage(R.string.gps_closed_hint)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt)
                        {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton(R.string.action_cancel, null).create().show();
            }
            else
            {
                final String addressString = IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress();
                // Only a decoded version string of 12 characters (2*2+2*4) yields a customer code,
                // taken from characters 4 to 7; any other length leaves the code "".
                String sVersion = SysUtils.hexStr2Str(MainActivity.getdeviceVersion());
                String sCustomerCode ="";
                if(sVersion.length() == 2*2+2*4)
                {
                    sCustomerCode = sVersion.substring(4, 8);
                }

                int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "cur_ble_state", String.valueOf(0)));
                // The confirmation dialog appears only when a device address is stored,
                // cur_ble_state is not 2, and MatchUtil.supportGps accepts the customer code.
                // Otherwise the session starts at once, and either way type1 is passed.
                if( addressString!=null && !addressString.equals("") && ble_state != 2 && MatchUtil.supportGps(sCustomerCode))
                {
                    new AlertDialog.Builder(GpsCheckActivity.this)
                    .setTitle(R.string.gz_slide_menu_notice2)
                    .setMessage(R.string.gps_disconnect_hint)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt)
                        {
                            doRunning(type1);
                            
                        }
                    }).setNegativeButton(R.string.action_cancel, null).create().show();
                }
                else
                {
                    doRunning(type1);
                }
            }
            
        }
        
    }

    /**
     * The parameter type2 hides the field of the same name; callers here pass type1. Missing
     * coordinates fall back to the given defaults, and a non-numeric stored value makes
     * Double.valueOf throw.
     */
    protected void doRunning(int type2)
    {

        Double latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "latitude", "22.5548740000"));
        Double longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "longitude", "113.9556200000"));
        Intent intent = new Intent(this, GpsSportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type2);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);

        intent.putExtras(bundle);
        startActivityForResult(intent, 9);
        // Closes this screen right after launching, so it is not left beneath the sport screen.
        finish();


        
    }

    
}
