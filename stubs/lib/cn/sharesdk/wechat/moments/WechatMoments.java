// Stand-in for ShareSDK (WechatMoments): the platform's name, the only member the app uses.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
