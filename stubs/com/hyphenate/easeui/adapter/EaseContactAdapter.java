// Stand-in for the UI kit's EaseContactAdapter, in this project's 7-argument form (the kit is not served here).
package com.hyphenate.easeui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * type 2/3/5（选人）：点行切换勾选，结果放进调用方的 choiceList；existNames 里的人已勾选且不可改；
 * count > 0 时最多选 count 人。其他 type 不显示勾选框，点击交给 ListView 的 OnItemClickListener。
 */
public class EaseContactAdapter extends ArrayAdapter<EaseUser> {
    private final int layoutRes, count;
    private final boolean choosing;
    private final List<String> existNames;
    private final List<EaseUser> choiceList;

    public EaseContactAdapter(Context context, int layoutRes, List<EaseUser> users, int type,
                              ArrayList<String> existNames, ArrayList<EaseUser> choiceList, int count) {
        super(context, layoutRes, users);
        this.layoutRes = layoutRes;
        this.choosing = type == 2 || type == 3 || type == 5;
        this.existNames = existNames;
        this.choiceList = choiceList;
        this.count = count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context c = getContext();
        if (convertView == null) convertView = LayoutInflater.from(c).inflate(layoutRes, parent, false);
        final EaseUser user = getItem(position);
        ImageView avatar = convertView.findViewById(id(c, "avatar"));
        ((TextView) convertView.findViewById(id(c, "name"))).setText(user.getNickname());
        // 没有头像时显示默认头像
        Glide.with(c).load(TextUtils.isEmpty(user.getAvatar())
                ? (Object) c.getResources().getIdentifier("ease_default_avatar", "drawable", c.getPackageName()) : user.getAvatar()).into(avatar);
        final CheckBox checkBox = convertView.findViewById(id(c, "checkbox"));
        checkBox.setVisibility(choosing ? View.VISIBLE : View.GONE);
        if (choosing) {
            boolean exist = existNames.contains(user.getUsername());
            checkBox.setEnabled(!exist);
            checkBox.setChecked(exist || choiceList.contains(user));
            convertView.setOnClickListener(exist ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceList.remove(user)) {
                        checkBox.setChecked(false);
                    } else if (count > 0 && choiceList.size() >= count) {
                        Toast.makeText(c, "最多只能选择" + count + "人", Toast.LENGTH_SHORT).show();
                    } else {
                        choiceList.add(user);
                        checkBox.setChecked(true);
                    }
                }
            });
        }
        return convertView;
    }

    private static int id(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }
}
