package com.dallelor.smartwear.common;

import cn.jpush.android.service.JCommonService;

/**
 * 实现定义的通用推送回调。继承JCommonService，记得要在AndroidManifest中注册该service
 */
public class UserService extends JCommonService {
}
