// Stand-in for ShareSDK (PlatformDb): the signed-in account of one platform; with no service behind it there is none.
package cn.sharesdk.framework;

public class PlatformDb {

	public String getUserId() {
		return null;
	}

	public void removeAccount() {
	}
}
