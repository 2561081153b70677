/*
 * Base for the huanxin helpers; its own cordova field hides CordovaPlugin's field of the same name
 * and is set only through this constructor.
 */
package com.alrovan.plugin.huanxin;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class BasePlugin extends CordovaPlugin {

    protected CordovaInterface cordova;

    BasePlugin(CordovaInterface cordova) {
        this.cordova = cordova;
    }
}
