/*
 * Runnable walkthrough of the app's start. It starts the backend and main page, logs in, delivers
 * an incoming message, prints the chat list answer, asks the plugin to open that chat, and saves
 * screenshots of the main and chat screens under target/screens. Results are printed rather than
 * asserted. Native graphics mode makes drawing into the bitmap produce real pixels.
 */
package com.alrovan.mobile.oa.shengjing.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alrovan.icmp.demo.activity.ChatActivity;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;

import org.apache.cordova.TestPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import standin.backend.BackEndServer;

/** The start example (README): mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackEndServer server = BackEndServer.start();
        MainActivity main = TestPage.start();
        shot(main, "main");
        System.out.println("imlogin -> " + TestPage.imlogin(main, server.baseUrl(), "zhangsan", "token-zhangsan", "1001"));

        // The extension attributes carry the sender's display name, an empty avatar and the chat
        // ids of both sides.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("from_username", "李四");
        attributes.put("from_headportrait", "");
        attributes.put("from_chatId", "1002");
        attributes.put("to_chatId", "1001");
        EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "明天上午九点开会", attributes);
        // Idles so the delivered message reaches its conversation before the chat list is
        // requested.
        TestPage.idle(300);
        System.out.println("getChatList -> "
                + TestPage.await(TestPage.call(main, "HuanXinPlugin", "getChatList", "[{}]"), 1).getMessage());

        JSONObject chat = new JSONObject().put("chatType", "singleChat").put("from_user_id", "zhangsan")
                .put("from_username", "张三").put("from_headportrait", "").put("to_user_id", "lisi")
                .put("to_username", "李四").put("to_headportrait", "").put("chatId", "1002");
        TestPage.call(main, "HuanXinPlugin", "chat", "[" + chat + "]");
        TestPage.idle(500);
        // The plugin's chat action starts an activity. Its intent is replayed into a ChatActivity
        // built directly.
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.out.println("chat -> " + intent);
        shot(Robolectric.buildActivity(ChatActivity.class, intent).setup().get(), "chat");
        server.stop();
    }

    private static void shot(Activity activity, String name) throws Exception {
        // Idling first gives the decor view time to lay out. Bitmap.createBitmap throws on a zero
        // width or height.
        TestPage.idle(200);
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first run, and its result is ignored when the
        // folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot -> " + file);
    }
}
