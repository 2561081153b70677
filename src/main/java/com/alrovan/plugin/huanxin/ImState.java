/*
 * Callback the login and logout helpers call when they finish.
 */
package com.alrovan.plugin.huanxin;

public interface ImState {
    void end();
}
