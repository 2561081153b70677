/*
 * Ties an activity to a presenter. onCreate gets the presenter from the subclass's
 * createPresenter, refuses to continue without one, and attaches this activity as the presenter's
 * view. onDestroy cancels requests tagged 100 and detaches the view.
 */
package com.alrovan.icmp.demo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.presenter.AbstractMvpPersenter;
import com.alrovan.icmp.demo.presenter.interfaces.IMvpBaseView;

public abstract class AbstractMvpActivity<V extends IMvpBaseView, P extends AbstractMvpPersenter<V>> extends BaseActivity implements IMvpBaseView{
	
	private P presenter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps a presenter that already exists instead of building a second one.
		if(presenter == null){
			presenter = createPresenter();
		}
		if(presenter == null){
			throw new NullPointerException("presenter 不能为空!");
		}
		// The cast to V assumes the subclass itself implements the view type V.
		presenter.attachMvpView((V)this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyAsyncHttp.stopHttpBySign(100);
		if (presenter != null) {
			presenter.detachMvpView();
		}
	}
	
	/**
	 * 创建presenter
	 */
	protected abstract P createPresenter();
	
	/**
	 * 返回presenter
	 */
	public P getPresenter(){
		return presenter;
	}

}
