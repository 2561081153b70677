/*
 * Base presenter holding one view reference; getmMvpView returns null before attachMvpView and
 * after detachMvpView.
 */
package com.alrovan.icmp.demo.presenter;

import com.alrovan.icmp.demo.presenter.interfaces.IMvpBaseView;

/**
 * presenter基类, 持有绑定的视图
 */
public abstract class AbstractMvpPersenter<V extends IMvpBaseView> {
    private V mMvpView;

    public void attachMvpView(V view) {
        mMvpView = view;
    }

    public void detachMvpView() {
        mMvpView = null;
    }

    public V getmMvpView() {
        return mMvpView;
    }
}
