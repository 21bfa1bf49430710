/*
 * WeChat callback entry point; all behaviour comes from the library's WXCallbackActivity.
 */
package com.qualevio.niaobushi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
