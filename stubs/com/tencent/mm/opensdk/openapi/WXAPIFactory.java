// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and payment service that can't
// be had here. createWXAPI gives an IWXAPI that behaves as if WeChat were installed: sendReq with a
// SendAuth.Req answers the way the WeChat app does, by starting the app's
// <package>.wxapi.WXEntryActivity with the answer in the extras EXTRA_AUTH_CODE ("wechat-" and the
// request's state, or a random UUID when the state is null) and EXTRA_AUTH_STATE (the state);
// handleIntent turns those extras into a SendAuth.Resp with errCode 0. sendReq with a PayReq is
// accepted and no payment ever completes (unpaid).
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import java.util.UUID;

public final class WXAPIFactory {
    /** Intent extra of the sign-in answer: the code the app sends to its server. */
    public static final String EXTRA_AUTH_CODE = "wxapi_stand_in_auth_code";
    /** Intent extra of the sign-in answer: the state of the request it answers. */
    public static final String EXTRA_AUTH_STATE = "wxapi_stand_in_auth_state";
    /** What the stand-in WeChat answers as its supported API level. */
    public static final int SUPPORTED_API = 570425345;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context);
    }

    private static final class StandInWXAPI implements IWXAPI {
        private static final String TAG = "WXAPI";

        private final Context context;

        StandInWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return SUPPORTED_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof PayReq) {
                return true;
            }
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            String state = ((SendAuth.Req) req).state;
            Intent answer = new Intent()
                    .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_AUTH_CODE, "wechat-" + (state != null ? state : UUID.randomUUID().toString()))
                    .putExtra(EXTRA_AUTH_STATE, state);
            try {
                context.startActivity(answer);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "the app has no wxapi.WXEntryActivity", e);
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String code = intent != null ? intent.getStringExtra(EXTRA_AUTH_CODE) : null;
            if (code == null) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = 0;
            resp.code = code;
            resp.state = intent.getStringExtra(EXTRA_AUTH_STATE);
            handler.onResp(resp);
            return true;
        }
    }
}
