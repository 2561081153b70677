/*
 * Shows the members of one group in a vertical list with dividers. The group id from the intent
 * selects a member list from HuanxinUtil's shared map. A copy of that list goes to ItemDragAdapter
 * along with the isOrgGroup flag, and the activity closes itself when no members are found.
 */
package com.alrovan.icmp.demo.activity;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hyphenate.chat.EMClient;
import com.alrovan.icmp.demo.adapter.ItemDragAdapter;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AllGroupMemberActivity extends BaseActivity{
	private RecyclerView mRecyclerView;
	private ItemDragAdapter mAdapter;
	String groupId,huanxinId;
	boolean isOrgGroup=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupId = getIntent().getStringExtra("groupId");
		huanxinId = getIntent().getStringExtra("huanxinId");
		isOrgGroup = getIntent().getBooleanExtra("isOrgGroup", false);
		mRecyclerView = findViewById(getId("rv_list"));
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		//设置每一行是否有分割线
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
	
		if(HuanxinUtil.get().getGroupMemberMap().size()==0)
			finish();
		
		// The map is keyed by group id, so an unknown id yields null, which the next check treats
		// like an empty list and closes the screen.
		ArrayList<GroupMemberBean> memberlist = (ArrayList<GroupMemberBean>) HuanxinUtil.get().getGroupMemberMap().get(groupId);
		if(memberlist == null || memberlist.size()==0) {
			finish();
			return;
		}
		
		ArrayList<GroupMemberBean> copyDatas = new ArrayList<>();

		if (null != memberlist) {
			// Collections.copy needs a destination at least as long as the source, so the list is
			// first filled with one null slot per member. For example, 5 members give 5 nulls,
			// which the copy then overwrites.
			copyDatas=new ArrayList<>(Arrays.asList(new GroupMemberBean[memberlist.size()]));
			Collections.copy(copyDatas, memberlist);
		}
		
		// The adapter receives a separate list, so adding, removing or moving entries there leaves
		// the shared map's list unchanged, though the member objects themselves are shared.
		mAdapter = new ItemDragAdapter(this,copyDatas,isOrgGroup);
		memberlist.get(0).getAccount().equals(EMClient.getInstance().getCurrentUser());
			
		mRecyclerView.setAdapter(mAdapter);
		setTitle("全部群成员");
	}

	

	@Override
	protected void setContentView() {
		setContentView(getLayoutId("activity_all_group_member"));
	}


 
	public void back(View view) {
		finish();
	}
	
    
}
