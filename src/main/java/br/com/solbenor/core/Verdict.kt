/*
 * Carries an offer's decision with its distance, cost and net earnings.
 */
package br.com.solbenor.core

data class Verdict(
    val decision: Decision,
    val totalKm: Double,
    val cost: Double,
    val net: Double,
    val netPerKm: Double,
    val netPerHour: Double?,
)
