// Stand-in for ShareSDK (Facebook): the platform's name, the only member the app uses.
package cn.sharesdk.facebook;

public class Facebook {
	public static final String NAME = "Facebook";
}
