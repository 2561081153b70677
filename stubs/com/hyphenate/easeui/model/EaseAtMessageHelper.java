// Stand-in for the UI kit's EaseAtMessageHelper (the kit is not served here): the groups where someone @-ed me, kept in SharedPreferences.
package com.hyphenate.easeui.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EaseAtMessageHelper {
    private static final String KEY = "at_me_groups";
    private final SharedPreferences prefs;

    private EaseAtMessageHelper(Context context) {
        prefs = context.getSharedPreferences("ease_at_message", Context.MODE_PRIVATE);
    }

    public static EaseAtMessageHelper get(Context context) {
        return new EaseAtMessageHelper(context);
    }

    public void parseMessages(Context context, List<EMMessage> messages) {
        Set<String> groups = getAtMeGroups();
        String me = EMClient.getInstance().getCurrentUser();
        for (EMMessage m : messages) {
            if (m.getChatType() == EMMessage.ChatType.GroupChat && isAtMe(m, me)) groups.add(m.getTo());
        }
        prefs.edit().putStringSet(KEY, groups).apply();
    }

    // em_at_list: "ALL" 或被@的用户 id 数组
    private static boolean isAtMe(EMMessage m, String me) {
        try {
            JSONArray ids = m.getJSONArrayAttribute("em_at_list");
            for (int i = 0; i < ids.length(); i++) {
                if (ids.optString(i).equals(me)) return true;
            }
            return false;
        } catch (HyphenateException e) {
            return "ALL".equalsIgnoreCase(m.getStringAttribute("em_at_list", ""));
        }
    }

    public Set<String> getAtMeGroups() {
        return new HashSet<>(prefs.getStringSet(KEY, Collections.<String>emptySet()));
    }

    public void removeAtMeGroup(String groupId) {
        Set<String> groups = getAtMeGroups();
        groups.remove(groupId);
        prefs.edit().putStringSet(KEY, groups).apply();
    }
}
