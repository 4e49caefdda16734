package com.selbevia.mashinakg.common

/**
 * класс для filial
 */
data class Branch(
    val id: Int,
    val branchName: String,
    val regionName: String
)
