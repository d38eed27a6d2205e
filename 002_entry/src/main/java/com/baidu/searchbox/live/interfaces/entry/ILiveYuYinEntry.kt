/*
 * Declares the contract for opening a voice live page or starting a new voice live room from a
 * Context.
 */
package com.baidu.searchbox.live.interfaces.entry

import android.content.Context

/**
 * Only the live page call accepts nullable extras.
 */
interface ILiveYuYinEntry {

    /**
     * 启动语音直播页
     */
    fun startYuYinLiveActivity(
        context: Context,
        scheme: String,
        otherParams: String?,
        params: Map<String, Any?>?
    )


    /**
     * 语音开播
     */
    fun startYuYinCreateLiveRoomActivity(
        context: Context,
        jsonParams: String
    )

}
