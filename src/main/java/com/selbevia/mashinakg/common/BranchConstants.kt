/*
 * Holds a list of Branch entries, which starts out empty.
 */
package com.selbevia.mashinakg.common

import kotlin.collections.emptyList

class BranchConstants {
     val list:List<Branch> = emptyList()

}
