// Stand-in for HMS IAP's Iap: hands out the store client (see IapClient).
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {
    public static IapClient getIapClient(Context context) {
        return new IapClient(context);
    }
}
