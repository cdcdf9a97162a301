/*
 * Empty subclass of the Umeng Weibo share callback activity; it adds no behavior.
 */
package com.rallevel.zuanke8;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
