// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), a payment service that can't be had
// here: payV2 answers unpaid, as when the payment is cancelled (resultStatus "6001"). Nothing here
// makes a payment succeed.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "6001");
        answer.put("memo", "支付已取消：此环境没有支付宝支付服务");
        answer.put("result", "");
        return answer;
    }
}
