/*
 * Maps SDK language identifiers to language and country pairs, with lookups in both directions
 * that fall back to EN when nothing matches.
 */
package com.quatebex.lfsdk.auth.base

enum class LanguageCode(val defineLanguage: String, language: String, country: String) {
    KO ("ko", "ko", ""),

    ZH_HANT ("zh-hant", "zh", "TW"),
    ZH_HANS ("zh-hans", "zh", "CN"),

    JA ("ja", "ja", ""),
    EN ("en", "en", ""),
    TH ("th", "th", ""),

    ES ("es", "es", ""),
    PT("pt", "pt", ""),
    RU ("ru", "ru", "");

    val language: String = language
    val country: String = country

    companion object {
        /**
         * The match is exact and case-sensitive, so "ZH-HANT" gives EN.
         */
        fun fromDefineLanguage(defineLanguage: String): LanguageCode {
            for (code in values()){
                if (code.defineLanguage == defineLanguage){
                    return code
                }
            }
            return EN
        }

        /**
         * Entries are scanned in declaration order, and an empty country matches any country, so
         * ("en","US") gives EN and ("zh","TW") gives ZH_HANT, while ("zh","HK") matches neither
         * Chinese entry and falls back to EN.
         */
        fun fromLanguage(language: String, country: String = ""): LanguageCode {
            for (code in values()){
                if (code.language == language && (code.country.isEmpty() || code.country == country)){
                    return code
                }
            }
            return EN
        }
    }
}
