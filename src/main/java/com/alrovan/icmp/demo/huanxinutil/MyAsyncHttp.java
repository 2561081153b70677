/*
 * Sends HTTP requests with JSON bodies on a cached thread pool and posts their callbacks to the
 * main looper. send builds a Call that carries the stored bearer token, registers it under its
 * sign in CALLS, posts onBefore and submits the Call. Call.run performs the exchange, posts
 * onResponse or onError, then posts onAfter together with its own removal from CALLS.
 * stopHttpBySign marks each Call under a sign as stopped and cancels its future, so callbacks
 * still waiting in the main queue are skipped. Every access to CALLS synchronizes on the map
 * itself.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 网络请求：在工作线程执行，回调切回主线程；sign 标记请求，stopHttpBySign 取消并丢弃其回调
 */
public class MyAsyncHttp {
    /**
     * A cached pool hands each request an idle or new thread, so requests do not wait behind one
     * another.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Callbacks run on the main thread through this handler, in the order they are posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Pending calls grouped by sign; several calls can share one sign, and one stopHttpBySign call
     * cancels every call under it.
     */
    private static final Map<Integer, List<Call>> CALLS = new HashMap<>();

    public static void get(Context context, String url, int sign, JsonCallback callback) {
        send(context, "GET", url, null, sign, callback);
    }

    public static void post(Context context, String url, Map<String, Object> params, int sign, JsonCallback callback) {
        // Params become one JSON object body, e.g. {"memberIds":["a","b"]} for a list value.
        send(context, "POST", url, new JSONObject(params).toString(), sign, callback);
    }

    public static void put(Context context, String url, JSONObject body, int sign, JsonCallback callback) {
        // An empty JSONObject sends the body {}.
        send(context, "PUT", url, body.toString(), sign, callback);
    }

    public static void delete(Context context, String url, int sign, JsonCallback callback) {
        send(context, "DELETE", url, null, sign, callback);
    }

    /**
     * The list is removed before flagging, so later completions find nothing to remove; stopped
     * drops queued callbacks and cancel(true) interrupts a running worker.
     */
    public static void stopHttpBySign(int sign) {
        synchronized (CALLS) {
            List<Call> calls = CALLS.remove(sign);
            if (calls != null) for (Call call : calls) {
                call.stopped = true;
                call.future.cancel(true);
            }
        }
    }

    private static void send(Context context, String verb, String url, String body, int sign, JsonCallback callback) {
        // Stripping a stored "Bearer " before adding one keeps it from doubling: a stored "Bearer
        // abc" or "abc" both give "Bearer abc"; a missing token gives "Bearer ".
        Call call = new Call(verb, url, body, "Bearer " + SharePreferenceUtil.getStringData(context, "token").replace("Bearer ", ""), sign, callback);
        synchronized (CALLS) {
            List<Call> calls = CALLS.get(sign);
            // The first call for a sign creates its list.
            if (calls == null) CALLS.put(sign, calls = new ArrayList<>());
            calls.add(call);
            // onBefore is posted before the task is submitted, so it runs ahead of the worker's
            // onResponse or onError.
            call.main(() -> callback.onBefore(sign));
            // future is set while CALLS is locked, so stopHttpBySign, which takes the same lock,
            // never sees a Call without its future.
            call.future = POOL.submit(call);
        }
    }

    private static class Call implements Runnable {
        final String verb, url, body, token;
        final int sign;
        final JsonCallback callback;
        /**
         * volatile because it is written on the thread that calls stopHttpBySign and read inside
         * main-thread posts.
         */
        volatile boolean stopped;
        Future<?> future;

        Call(String verb, String url, String body, String token, int sign, JsonCallback callback) {
            this.verb = verb;
            this.url = url;
            this.body = body;
            this.token = token;
            this.sign = sign;
            this.callback = callback;
        }

        void main(Runnable r) {
            MAIN.post(() -> {
                // Checked when the post runs, not when it is queued, so a stop after queuing still
                // drops the callback.
                if (!stopped) r.run();
            });
        }

        @Override
        public void run() {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod(verb);
                con.setRequestProperty("Authorization", token);
                if (body != null) {
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    try (OutputStream out = con.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                }
                int code = con.getResponseCode();
                // Any status outside 200–299, e.g. 404 (404 / 100 = 4), goes to onError as an
                // IOException naming code, verb and URL.
                if (code / 100 != 2) throw new IOException("HTTP " + code + " " + verb + " " + url);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] b = new byte[4096];
                    // Copies 4 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                String response = buf.toString("UTF-8");
                main(() -> callback.onResponse(response, sign));
            } catch (Exception e) {
                // Connection, write, read and status failures all land here; after a stop the
                // queued onError is skipped.
                main(() -> callback.onError(e, sign));
            }
            // 在主线程上移除：回调未执行前 stopHttpBySign 仍能丢弃它们
            MAIN.post(() -> {
                // Posted after onResponse or onError, so onAfter runs last; the Call is removed
                // from CALLS even when stopped.
                if (!stopped) callback.onAfter(sign);
                synchronized (CALLS) {
                    List<Call> calls = CALLS.get(sign);
                    // An emptied list stays in the map under its sign and is reused by the next
                    // send.
                    if (calls != null) calls.remove(this);
                }
            });
        }
    }
}
