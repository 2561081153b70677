/*
 * Singleton that requests the contact list from the backend through MyAsyncHttp and leaves parsing
 * to the caller's callback.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;

public class ContactModel {
    private static final ContactModel instance = new ContactModel();

    public static ContactModel get() {
        return instance;
    }

    //联系人列表（ContactsBean 数组）
    public void getContacts(Context context, JsonCallback callback) {
        // Sign 100 is shared with the other requests here, so stopHttpBySign(100) cancels this
        // request as well.
        MyAsyncHttp.get(context, Constant.BASEURL + Constant.CONTACTS, 100, callback);
    }
}
