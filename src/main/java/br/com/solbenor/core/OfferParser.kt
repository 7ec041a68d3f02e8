package br.com.solbenor.core

/**
 * Best-effort extraction of the ride request from the text shown for an offer. This is
 * heuristic by design. It fails safe: if we can't find a money figure plus at least one distance,
 * it returns null and we say nothing rather than guess.
 *
 * Brazilian-Portuguese conventions: comma as decimal separator, dots as thousands separators
 * ("R$ 22,50"), distances like "2.4 km" or "400 m".
 */
object OfferParser {

    /**
     * Accepts "R$ 1.234,50" grouped form or a bare number with one or two decimals; the captured
     * group excludes the "R$" prefix.
     */
    private val moneyRx = Regex("""R\$\s*(\d{1,3}(?:\.\d{3})*(?:,\d{1,2})?|\d+(?:[.,]\d{1,2})?)(?![.,]?\d)""")
    /**
     * The trailing word boundary stops "min" from matching as metres; "m" values are converted to
     * kilometres below.
     */
    private val distRx = Regex("""(\d+(?:[.,]\d+)?)\s*(km|m)\b""", RegexOption.IGNORE_CASE)
    private val minRx = Regex("""(\d+)\s*min""", RegexOption.IGNORE_CASE)
    private val hourRx = Regex("""(\d+)\s*h\b""", RegexOption.IGNORE_CASE)

    fun parse(app: String, texts: List<String>): Offer? {
        val joined = texts.joinToString(" \n ")

        // Fare: the largest R$ figure found in the text.
        val fare = moneyRx.findAll(joined)
            .mapNotNull { parseMoney(it.groupValues[1]) }
            .maxOrNull() ?: return null

        // Distances keep text order, which the pickup/trip split relies on.
        val dists = distRx.findAll(joined).mapNotNull {
            val v = it.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            if (it.groupValues[2].equals("m", true)) v / 1000.0 else v
        }.toList()
        if (dists.isEmpty()) return null

        // With a single distance it is taken as the trip and pickup counts as zero.
        val pickup = if (dists.size >= 2) dists.first() else 0.0
        val trip = dists.last()

        // All minute and hour figures are summed, so "1 h 20 min" gives 80.
        val minutes = (minRx.findAll(joined).mapNotNull { it.groupValues[1].toIntOrNull() }.sum()) +
            (hourRx.findAll(joined).mapNotNull { it.groupValues[1].toIntOrNull() }.sum() * 60)

        // Zero minutes becomes null so callers can tell "no time shown" from a real duration.
        return Offer(app, fare, pickup, trip, minutes.takeIf { it > 0 })
    }

    /**
     * A comma marks Brazilian format, so dots are thousands separators: "1.234,50" gives 1234.5.
     * Without a comma, "22.50" parses as 22.5.
     */
    internal fun parseMoney(raw: String): Double? = when {
        raw.contains(',') -> raw.replace(".", "").replace(',', '.').toDoubleOrNull()
        else -> raw.toDoubleOrNull()
    }
}
