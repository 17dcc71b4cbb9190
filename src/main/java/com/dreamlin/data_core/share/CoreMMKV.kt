/*
 * Shared default MMKV store, opened on first use after MMKV.initialize.
 */
package com.dreamlin.data_core.share

import com.tencent.mmkv.MMKV

object CoreMMKV {
    val mmkv: MMKV by lazy { MMKV.defaultMMKV() }
}
