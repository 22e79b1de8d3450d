// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): the sign-in request and its answer. The
// stand-in WeChat (see WXAPIFactory) answers every Req with errCode 0, the request's state and the
// code "wechat-<state>" ("wechat-<random UUID>" when state is null).
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
