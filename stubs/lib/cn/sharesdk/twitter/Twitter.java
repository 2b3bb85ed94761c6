// Stand-in for ShareSDK (Twitter): the platform's name, the only member the app uses.
package cn.sharesdk.twitter;

public class Twitter {
	public static final String NAME = "Twitter";
}
