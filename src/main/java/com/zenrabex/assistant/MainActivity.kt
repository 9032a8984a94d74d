package com.zenrabex.assistant

import com.facebook.react.ReactActivity

/** 承载 JS 界面；通知点开的 laiz:// 链接也落在这里。 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "Laiz"
}
