/*
 * Maps missing-field names to enum values when auto credit is possible and some are missing;
 * otherwise null.
 */
package com.selbevia.mashinakg.postad.domain

fun checkAutoCreditData(
    isAutoCreditPossible: Boolean,
    missingData: List<String>?
): Set<MisingDataType>? {
    if (isAutoCreditPossible && !missingData.isNullOrEmpty())
        return missingData.map {
            MisingDataType.valueOf(it.uppercase())
        }.toSet()
    return null
}
