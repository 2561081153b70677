/*
 * Process-wide singleton of helpers shared by the chat screens. It looks up resource ids by name,
 * drives one progress dialog from any thread through the main looper, builds image-text URLs, and
 * derives sort initials. It also draws cached letter avatars, labels dates relative to today and
 * plays new-message prompts. The group member cache, do-not-disturb list and sender fields are
 * plain fields on the single instance, so every caller sees whatever was set last.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HuanxinUtil {
    /**
     * Created eagerly when the class loads; get() always returns this one object.
     */
    private static final HuanxinUtil instance = new HuanxinUtil();
    /**
     * Avatar background palette, indexed by the nickname's hash.
     */
    private static final int[] COLORS = {0xFF4A90E2, 0xFF50B86C, 0xFFF5A623, 0xFFE25A4A, 0xFF9B59B6};
    /**
     * Bound to the main looper so dialog calls made from background threads run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    public Context dialogContext;
    private ProgressDialog progressDialog;
    //群成员缓存，key 为群 id
    private final Map<String, List<GroupMemberBean>> groupMemberMap = new HashMap<>();
    //免打扰的群（GroupBean 的 JSON 数组）
    private String notDisturbIds;
    private String from_user_id, from_username, from_headportrait;

    public static HuanxinUtil get() {
        return instance;
    }

    /**
     * Resolves a resource by name and type within this app's package. getIdentifier returns 0 for
     * an unknown name, so every getXxxId wrapper returns 0 when the resource is missing.
     */
    private int res(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getLayoutId(Context context, String name) {
        return res(context, name, "layout");
    }

    public int getId(Context context, String name) {
        return res(context, name, "id");
    }

    public int getDrawableId(Context context, String name) {
        return res(context, name, "drawable");
    }

    public int getStringId(Context context, String name) {
        return res(context, name, "string");
    }

    public int getColorId(Context context, String name) {
        return res(context, name, "color");
    }

    public int getAnimId(Context context, String name) {
        return res(context, name, "anim");
    }

    public int getRawId(Context context, String name) {
        return res(context, name, "raw");
    }

    /**
     * If a dialog is already showing, the call is ignored. Nested show calls therefore share one
     * dialog, and one dismiss closes it.
     */
    public void showProgress(final Context context) {
        main.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) return;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("加载中...");
            progressDialog.show();
        });
    }

    /**
     * Exceptions from dismiss are only printed, for example when the dialog's window has already
     * gone. The reference is cleared either way, so the next show builds a new dialog.
     */
    public void dismissProgress() {
        main.post(() -> {
            try {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        });
    }

    /**
     * Returns the live cache rather than a copy, so changes made by callers are shared.
     */
    public Map<String, List<GroupMemberBean>> getGroupMemberMap() {
        return groupMemberMap;
    }

    //图文消息：带有 %/IMAGEFLAG/% 扩展
    public boolean checkImageTextMessage(EMMessage message) {
        // A missing or empty image tag both mean the message is not image-text.
        return !TextUtils.isEmpty(message.getStringAttribute(Constant.FLAG_IMAGE_MESSAGE, ""));
    }

    // 图文消息的图片地址，聊天页和聊天文件页共用
    public String imageTextUrl(EMMessage message) {
        // The format's four arguments are the image tag, "250", "350" and the token with every
        // "Bearer " removed. A missing tag gives an empty first argument.
        return Constant.BASEURL + String.format(Constant.COMPRESSIMAGE, message.getStringAttribute(Constant.FLAG_IMAGE_MESSAGE, ""),
                "250", "350", getToken().replace("Bearer ", ""));
    }

    public String getToken() {
        // Returns "" until SharePreferenceUtil.app is set; after that it reads "token" through a
        // null context.
        return SharePreferenceUtil.app == null ? "" : SharePreferenceUtil.getStringData(null, "token");
    }

    public void dialPhone(Context context, String phone) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the dialer. It only opens the
        // dialer with the number filled in.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    //首字母（大写），汉字取拼音首字母，其他为 #
    public String getSpells(String name) {
        // Only the first character counts; an empty name throws. Characters in the 0x4E00–0x9FA5
        // range are replaced by the first letter of their first pinyin reading, e.g. "张三" becomes
        // "zhang…", then "Z". "alice" gives "A", and "1abc" or a character without a reading gives
        // "#".
        char c = name.charAt(0);
        if (c >= 0x4E00 && c <= 0x9FA5) {
            String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
            if (py != null && py.length > 0) c = py[0].charAt(0);
        }
        c = Character.toUpperCase(c);
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    //文字头像：圆形底色 + 名字最后两个字
    public File generateAvatar(Context context, String nickName) {
        // Files are cached by the hex of the name's hash, so an existing file is returned without
        // redrawing, and names with equal hashes share one file. For example, "王小明" draws "小明".
        File dir = new File(context.getFilesDir(), "avatar");
        dir.mkdirs();
        File file = new File(dir, Integer.toHexString(nickName.hashCode()) + ".png");
        if (file.exists()) return file;
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Taking % before Math.abs keeps the index in 0–4 even for negative hashes, including
        // Integer.MIN_VALUE.
        paint.setColor(COLORS[Math.abs(nickName.hashCode() % COLORS.length)]);
        canvas.drawCircle(60, 60, 60, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = nickName.length() > 2 ? nickName.substring(nickName.length() - 2) : nickName;
        // Ascent is negative, so subtracting half of (descent + ascent) lowers the baseline until
        // the glyphs sit centred on y = 60.
        canvas.drawText(text, 60, 60 - (paint.descent() + paint.ascent()) / 2, paint);
        // A write error is only printed, and the file path is returned regardless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    //"yyyy-MM-dd HH:mm" -> 今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd"，否则 "yyyy-MM-dd"
    public String formatDateTime(String time) {
        // Expects at least "yyyy-MM-dd HH:mm"; a string shorter than 10 characters throws.
        // Yesterday is found by stepping the calendar back one day, which also handles month and
        // year boundaries. Same-year dates are found by comparing the first four characters with
        // this year.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        String today = day.format(calendar.getTime());
        calendar.add(Calendar.DATE, -1);
        String date = time.substring(0, 10);
        if (date.equals(today)) return time.substring(11);
        if (date.equals(day.format(calendar.getTime()))) return "昨天 " + time.substring(11);
        return date.startsWith(today.substring(0, 4)) ? date.substring(5) : date;
    }

    //没有表情资源，原样返回
    public String checkSmile(String text) {
        return text;
    }

    public String getNotDisturbIds() {
        return notDisturbIds;
    }

    public void setNotDisturbIds(String notDisturbIds) {
        this.notDisturbIds = notDisturbIds;
    }

    //新消息提示：按页面设置（NativeStorage 中的 sound / vibrate，默认开）响铃、振动
    public void messagePromptingSound(Context context, String prefsName) {
        // getAll reads the value whatever its stored type. String.valueOf turns a missing key into
        // "null" and a Boolean false into "false", so only an explicit false (string or boolean)
        // turns a prompt off. Vibration lasts 200 ms.
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (!"false".equals(String.valueOf(sp.getAll().get("sound")))) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) ringtone.play();
        }
        if (!"false".equals(String.valueOf(sp.getAll().get("vibrate")))) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    public boolean checkLogin() {
        // Requires both a non-empty current user and a live connection.
        return !TextUtils.isEmpty(EMClient.getInstance().getCurrentUser()) && EMClient.getInstance().isConnected();
    }

    public String getJSON(JSONObject jsonObject, String key) {
        // Missing keys give "" instead of throwing.
        return jsonObject.optString(key, "");
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getFrom_username() {
        return from_username;
    }

    public void setFrom_username(String from_username) {
        this.from_username = from_username;
    }

    public String getFrom_headportrait() {
        return from_headportrait;
    }

    public void setFrom_headportrait(String from_headportrait) {
        this.from_headportrait = from_headportrait;
    }
}
