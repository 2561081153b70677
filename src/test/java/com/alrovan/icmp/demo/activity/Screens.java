/*
 * Looks up views by resource name instead of generated ids, and drives the latest dialog and the
 * contact picker list for the screen tests.
 */
package com.alrovan.icmp.demo.activity;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.hyphenate.easeui.domain.EaseUser;

import org.apache.cordova.TestPage;
import org.robolectric.shadows.ShadowAlertDialog;

// 两个界面测试共用
class Screens {
    static <T extends View> T view(Activity a, String id) {
        // The generic return type lets callers assign to any View subtype without a cast. A wrong
        // type fails with a ClassCastException at the assignment.
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    static <T extends View> T view(View v, String id) {
        return v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName()));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void ok() {
        // idle(0) runs work posted by the click before the caller asserts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestPage.idle(0);
    }

    // 选人页面的列表，等它载入
    static ListView list(Activity a) {
        ListView l = view(a, "list");
        TestPage.until(() -> l.getAdapter() != null);
        return l;
    }

    // 点击昵称为 name 的行（选择模式下行自身处理点击，其他模式交给 ListView）
    static void tap(Activity a, String name) {
        ListView l = list(a);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (((EaseUser) l.getAdapter().getItem(i)).getNickname().equals(name)) {
                View row = l.getAdapter().getView(i, null, l);
                // performClick returns false when the row has no click listener. The click then
                // goes to the ListView as an item click, with the position also passed as the id.
                if (!row.performClick()) l.performItemClick(row, i, i);
                return;
            }
        }
        // Fails with the missing name when no row's nickname matches.
        fail(name);
    }
}
