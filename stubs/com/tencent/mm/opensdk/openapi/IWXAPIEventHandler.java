// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): what receives WeChat's requests and
// answers from IWXAPI.handleIntent (the app's wxapi.WXEntryActivity).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
