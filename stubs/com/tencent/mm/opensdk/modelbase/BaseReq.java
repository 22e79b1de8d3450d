// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): a request sent to WeChat with
// IWXAPI.sendReq (SendAuth.Req for sign-in, PayReq for payment).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
