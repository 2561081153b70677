package com.alrovan.icmp.demo.presenter.interfaces;

/**
 * MVP 视图基接口
 */
public interface IMvpBaseView {
}
