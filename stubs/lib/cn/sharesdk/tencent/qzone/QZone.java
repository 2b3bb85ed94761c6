// Stand-in for ShareSDK (QZone): the platform's name, the only member the app uses.
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
