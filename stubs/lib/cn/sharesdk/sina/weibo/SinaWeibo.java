// Stand-in for ShareSDK (SinaWeibo): the platform's name, the only member the app uses.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
