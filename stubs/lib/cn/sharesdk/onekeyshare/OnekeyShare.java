// Stand-in for ShareSDK (OnekeyShare): shares the image to the chosen platform, which sends nothing anywhere.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

	private String imagePath;
	private String platform;

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void show(Context context) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setShareType(Platform.SHARE_IMAGE);
		sp.setImagePath(imagePath);
		ShareSDK.getPlatform(platform).share(sp);
	}
}
