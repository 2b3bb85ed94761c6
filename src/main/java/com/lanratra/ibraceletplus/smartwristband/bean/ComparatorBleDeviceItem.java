package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.Comparator;

/**
 * Orders scanned bands by signal, the strongest first.
 */
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem>
{
    @Override
    public int compare(BleDeviceItem lhs, BleDeviceItem rhs)
    {
        // Example: rhs at -40 and lhs at -70 gives 30, so the -40 band comes first.
        return rhs.getRssi() - lhs.getRssi();
    }
}
