package com.alrovan.icmp.demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.alrovan.icmp.demo.huanxinutil.Constant;

import org.apache.cordova.TestPage;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTmpTest extends ChatScreensTest {
    static void shot(Activity a, String name) throws Exception {
        TestPage.idle(300);
        View v = a.getWindow().getDecorView();
        int h = name.equals("menu") ? View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY);
        v.measure(View.MeasureSpec.makeMeasureSpec(720, name.equals("menu") ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY), h);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/e/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void shots() throws Exception {
        File img = new File(page.getFilesDir(), "photo.png");
        Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3388ff);
        try (FileOutputStream o = new FileOutputStream(img)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
        File doc = new File(page.getFilesDir(), "report.pdf");
        Files.write(doc.toPath(), new byte[]{1});
        ChatActivity c = chat("singleChat", "lisi", "李四", "1002");
        send(c, "项目进度怎么样了");
        EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "明天给你", from("李四"));
        TestPage.idle(300);
        EMMessage f = EMMessage.createFileSendMessage(doc.getPath(), "lisi");
        f.setAttribute("from_username", "张三");
        EMClient.getInstance().chatManager().sendMessage(f);
        EMMessage i = EMMessage.createImageSendMessage(img.getPath(), false, "lisi");
        i.setAttribute("from_username", "张三");
        EMClient.getInstance().chatManager().sendMessage(i);
        EMMessage t = EMMessage.createTxtSendMessage("[图片]", "lisi");
        t.setAttribute("from_username", "张三");
        t.setAttribute(Constant.FLAG_IMAGE_MESSAGE, "abc");
        EMClient.getInstance().chatManager().sendMessage(t);
        refresh();
        ((EditText) view(c, "et_input")).setText("草稿");
        shadowOf(c).receiveResult(new Intent(), 0, null);
        ((ListView) view(c, "list")).setItemChecked(1, true);
        shot(c, "chat");
        shot(open(ContextMenuActivity.class, longPress(c, 0)), "menu");
        view(c, "right_layout").performClick();
        ChatDetailsActivity d = open(ChatDetailsActivity.class);
        until(d, "tv_name");
        shot(d, "details");
        d.search(null);
        GroupSearchMessageActivity s = open(GroupSearchMessageActivity.class);
        ((EditText) view(s, "et_search")).setText("进度");
        shot(s, "search");
        ((EditText) view(s, "et_search")).setText("无");
        shot(s, "search2");
        view(d, "rl_head").performClick();
        shot(open(UserInfoActivity.class), "userinfo");
        shot(open(ChatFileActivity.class, new Intent(page, ChatFileActivity.class).putExtra("to_user_id", "lisi")), "files");
    }
}
