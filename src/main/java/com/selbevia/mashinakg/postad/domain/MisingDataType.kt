/*
 * Kinds of ad data that checkAutoCreditData can report as missing.
 */
package com.selbevia.mashinakg.postad.domain

enum class MisingDataType {
    VINCODE, IMAGES, LICENSE_PLATE
}
