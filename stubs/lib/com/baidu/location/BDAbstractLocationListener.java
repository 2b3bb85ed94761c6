// Stand-in for the Baidu location SDK's BDAbstractLocationListener: the class form of a location listener.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
