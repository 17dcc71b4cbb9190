package com.dreamlin.data_core.share

import com.tencent.mmkv.MMKV

/** The app's key-value store. */
object CoreMMKV {
    val mmkv: MMKV by lazy { MMKV.defaultMMKV() }
}
