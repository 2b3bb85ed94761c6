// Stand-in for ShareSDK (ShareSDK): hands out the platforms; no service behind it, so no one is signed in unless a test sets an account.
package cn.sharesdk.framework;

import java.util.HashMap;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
	private static final HashMap<String, String[]> testAccounts = new HashMap<String, String[]>();

	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform(name);
			platforms.put(name, platform);
		}
		return platform;
	}

	/** Test hook: the account that signing in to the platform gives (id, name, head image url). */
	public static synchronized void setTestAccount(String platform, String id, String name, String iconUrl) {
		testAccounts.put(platform, new String[] { id, name, iconUrl });
	}

	/** Test hook: forgets the test accounts and every sign-in. */
	public static synchronized void clearTestAccounts() {
		testAccounts.clear();
		platforms.clear();
	}

	static synchronized String[] testAccount(String platform) {
		return testAccounts.get(platform);
	}
}
