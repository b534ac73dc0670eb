package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base class (the SDK can't be had here).
 */
public abstract class BaseReq {

	public abstract int getType();
}
