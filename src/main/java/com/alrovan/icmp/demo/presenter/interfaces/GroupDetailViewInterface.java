/*
 * View contract driven by the group-details presenter: group UI, add-button visibility, progress,
 * group name, closing the screen and a FragmentManager.
 */
package com.alrovan.icmp.demo.presenter.interfaces;

import android.app.FragmentManager;

/**
 * 群详情页面
 */
public interface GroupDetailViewInterface extends IMvpBaseView {
    void setGroupUI();

    void hideAddBtn();

    void showAddBtn();

    void showProgress();

    void dismissProgress();

    void viewClose(boolean isOK);

    void setGroupName(String groupName);

    FragmentManager getMineFragmentManager();
}
