// Stand-in for the old WeChat SDK (BaseReq): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
