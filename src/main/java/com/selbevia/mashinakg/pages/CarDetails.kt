/*
 * Holds flat, display-ready strings for one car ad, which ApprovedCreditActivity builds for the
 * branch-selection screen.
 */
package com.selbevia.mashinakg.pages

data class CarDetails(
    val name: String,
    val image: String,
    val slug: String,
    val body: String,
    val engine: String,
    val gearBox: String,
    val mileage: String,
    val transmission: String,
    val steeringWheel: String,
    val price: String
)
