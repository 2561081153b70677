/*
 * Callback contract for MyAsyncHttp requests; every method receives the request's sign as its id.
 */
package com.alrovan.icmp.demo.huanxinutil;

/**
 * MyAsyncHttp 的回调，都在主线程：onBefore，然后 onResponse（2xx）或 onError，最后 onAfter。
 */
public abstract class JsonCallback {
    public abstract void onBefore(int id);

    public abstract void onAfter(int id);

    public abstract void onResponse(String response, int id);

    public abstract void onError(Exception e, int id);
}
