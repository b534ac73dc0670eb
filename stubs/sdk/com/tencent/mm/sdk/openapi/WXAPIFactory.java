package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Stand-in for the WeChat SDK's factory and the WeChat app behind it (neither can be had here). A
 * sign-in request sent by a registered app is answered as WeChat answers: it starts the app's
 * wxapi.WXEntryActivity, whose handleIntent hands the activity's onResp the answer, by default ERR_OK
 * with an auth code of its own making; a test sets sErrCode for a cancelled or denied sign-in.
 */
public class WXAPIFactory {

	private static final String EXTRA_CODE = "stand_in_wx_code";
	private static final String EXTRA_ERR_CODE = "stand_in_wx_err_code";

	/** The error code the next sign-ins answer with (a BaseResp.ErrCode): a test's switch. */
	public static int sErrCode = BaseResp.ErrCode.ERR_OK;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean mRegistered;

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean registerApp(String appId) {
				mRegistered = true;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!mRegistered || req.getType() != SendAuth.TYPE) {
					return false;
				}
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_ERR_CODE, sErrCode);
				if (sErrCode == BaseResp.ErrCode.ERR_OK) {
					intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				resp.code = intent.getStringExtra(EXTRA_CODE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
