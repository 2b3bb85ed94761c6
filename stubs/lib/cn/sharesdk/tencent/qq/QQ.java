// Stand-in for ShareSDK (QQ): the platform's name, the only member the app uses.
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
