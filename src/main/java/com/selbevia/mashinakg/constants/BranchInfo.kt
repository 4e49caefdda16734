package com.selbevia.mashinakg.constants

/**
 * One bank branch of BranchConstants: the branch, its department, the street address and the
 * region it is listed under (any of the last three may be unknown).
 */
data class BranchInfo(
    val id: Int,
    val branchName: String,
    val departmentName: String?,
    val address: String?,
    val regionName: String?
)
