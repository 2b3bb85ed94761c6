// Stand-in for ShareSDK (WhatsApp): the platform's name, the only member the app uses.
package cn.sharesdk.whatsapp;

public class WhatsApp {
	public static final String NAME = "WhatsApp";
}
