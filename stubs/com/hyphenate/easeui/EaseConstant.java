// Stand-in for the UI kit's EaseConstant (the kit is not served here): the base of the app's Constant.
package com.hyphenate.easeui;

public class EaseConstant {
}
