/*
 * Checks MyAsyncHttp.get's callback order and cancel-by-sign against the local backend. Every
 * callback appends a "name event value" line to one shared log, which the tests compare as a
 * whole. A token is saved in shared preferences before each test.
 */
package com.alrovan.icmp.demo.huanxinutil;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.apache.cordova.TestPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class MyAsyncHttpTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private BackEndServer server;

    @Before
    public void setUp() throws Exception {
        server = BackEndServer.start();
        SharePreferenceUtil.setStringData(ctx, "token", "token-zhangsan");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Prefixing each entry with the callback's name makes entries from two concurrent requests
     * tell apart in the one log.
     */
    private JsonCallback rec(final String name) {
        return new JsonCallback() {
            public void onBefore(int id) { log.add(name + " before " + id); }
            public void onAfter(int id) { log.add(name + " after " + id); }
            public void onResponse(String response, int id) { log.add(name + " response " + response); }
            public void onError(Exception e, int id) { log.add(name + " error " + id); }
        };
    }

    @Test
    public void unknownPathAnswersOnErrorBetweenBeforeAndAfter() {
        MyAsyncHttp.get(ctx, server.baseUrl() + "/im/nothing", 7, rec("a"));
        // Waits for three entries: before, the outcome, then after.
        TestPage.until(() -> log.size() >= 3);
        assertEquals(Arrays.asList("a before 7", "a error 7", "a after 7"), log);
    }

    @Test
    public void stopHttpBySignDropsOnlyThatSignsCallbacks() {
        MyAsyncHttp.get(ctx, server.baseUrl() + "/workflow/task/todo/count", 100, rec("a"));
        MyAsyncHttp.get(ctx, server.baseUrl() + "/workflow/task/todo/count", 5, rec("b"));
        // Cancels the first request right after issuing it, while the second, with sign 5,
        // proceeds.
        MyAsyncHttp.stopHttpBySign(100);
        TestPage.until(() -> log.size() >= 3);
        // The extra idle gives any late callbacks from the cancelled request time to appear before
        // the log is compared.
        TestPage.idle(100); // a 的回调不该再来
        assertEquals(Arrays.asList("b before 5", "b response 3", "b after 5"), log);
    }
}
