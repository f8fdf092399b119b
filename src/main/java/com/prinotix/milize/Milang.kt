/*
 * Reports the device's preferred locales as BCP 47 language tags, in system preference order,
 * joined by colons.
 */
package com.prinotix.milize

import android.os.LocaleList

object Milang {
    @JvmStatic
    fun getLocale(): String {
        val localeList = LocaleList.getDefault()
        return (0 until localeList.size()).map { localeList[it].toLanguageTag() }.joinToString(":")
    }
}
