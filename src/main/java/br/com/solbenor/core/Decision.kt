/*
 * Verdicts CostModel.evaluate picks from per-km and per-hour net thresholds.
 */
package br.com.solbenor.core

enum class Decision {
    VALE,
    /**
     * Net per km reaches 80% of the minimum, but the offer fails a full pass.
     */
    TALVEZ,
    RECUSA
}
