/*
 * Keeps the car profile, voice toggle, invite code and daily counters in one private
 * SharedPreferences file named "solbenor". Daily counters belong to the date stored under "day".
 * Each writer calls ensureToday first, which zeroes them when the date has changed. today()
 * instead reports zeros for a stale date without touching storage. recordOffer also keeps the most
 * recent offer as a JSON string, which lastOfferJson returns.
 */
package br.com.solbenor.data

import android.content.Context
import android.content.SharedPreferences
import br.com.solbenor.core.CarProfile
import br.com.solbenor.core.Decision
import br.com.solbenor.core.Offer
import br.com.solbenor.core.Verdict
import org.json.JSONObject
import java.time.LocalDate

/** Tiny preferences + daily-count store. */
object Prefs {
    /**
     * Every accessor reopens the same private file by name; no handle is kept in this object.
     */
    private fun sp(c: Context) = c.getSharedPreferences("solbenor", Context.MODE_PRIVATE)

    // --- car profile ---
    fun car(c: Context) = sp(c).run {
        // Defaults apply until saveCar runs, e.g. fuel 6.19 per liter and 11 km per liter.
        CarProfile(
            fuelPricePerLiter = getFloat("fuel", 6.19f).toDouble(),
            kmPerLiter = getFloat("kml", 11f).toDouble(),
            wearPerKm = getFloat("wear", 0.35f).toDouble(),
            minNetPerKm = getFloat("minKm", 1.10f).toDouble(),
            minNetPerHour = getFloat("minHour", 0f).toDouble(),
        )
    }

    /**
     * Values are narrowed to Float, so car() later returns the float-rounded number rather than
     * the exact Double passed in.
     */
    fun saveCar(c: Context, p: CarProfile) = sp(c).edit()
        .putFloat("fuel", p.fuelPricePerLiter.toFloat())
        .putFloat("kml", p.kmPerLiter.toFloat())
        .putFloat("wear", p.wearPerKm.toFloat())
        .putFloat("minKm", p.minNetPerKm.toFloat())
        .putFloat("minHour", p.minNetPerHour.toFloat())
        .apply()

    // --- invite code (generated once, then stored) ---
    private const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    fun inviteCode(c: Context): String {
        // A stored code is returned as is, so the code stays the same across calls.
        sp(c).getString("invite", null)?.let { return it }
        // Six picks from a 32-symbol alphabet give 32^6, about 1.07 billion, possible codes.
        val code = (1..6).map { CHARS.random() }.joinToString("")
        sp(c).edit().putString("invite", code).apply()
        return code
    }

    // --- voice toggle (default ON) ---
    fun voiceOn(c: Context) = sp(c).getBoolean("voice", true)
    fun setVoice(c: Context, on: Boolean) = sp(c).edit().putBoolean("voice", on).apply()

    // --- today's counters (reset on day change) ---
    fun lastOfferJson(c: Context): String? = sp(c).getString("lastOffer", null)

    /**
     * Compares ISO date strings from LocalDate.toString(); a missing "day" reads as "", so the
     * first run also resets.
     */
    private fun ensureToday(c: Context) {
        val s = sp(c)
        val today = LocalDate.now().toString()
        if (s.getString("day", "") != today) {
            // commit writes synchronously here, unlike the apply calls used elsewhere.
            s.edit().putString("day", today).putInt("seen", 0).putInt("vale", 0)
                .putInt("recusa", 0).putInt("sleepAlerts", 0).putInt("events", 0).commit()
        }
    }

    /**
     * The date check runs first, so the first offer of a new day sets "seen" to 1, not yesterday's
     * count plus one.
     */
    fun recordOffer(c: Context, o: Offer, v: Verdict) {
        ensureToday(c)
        val s = sp(c)
        s.edit().apply {
            putInt("seen", s.getInt("seen", 0) + 1)
            // Any other decision raises only "seen".
            if (v.decision == Decision.VALE) putInt("vale", s.getInt("vale", 0) + 1)
            if (v.decision == Decision.RECUSA) putInt("recusa", s.getInt("recusa", 0) + 1)
            // Only the latest offer is kept, and a null minutes value is saved as 0.
            putString(
                "lastOffer", JSONObject()
                    .put("app", o.app).put("bruto", o.gross)
                    .put("kmBusca", o.pickupKm).put("kmViagem", o.tripKm)
                    .put("min", o.minutes ?: 0).put("liquido", v.net)
                    .put("porKm", v.netPerKm).put("veredito", v.decision.name)
                    .put("hora", System.currentTimeMillis())   // when the offer was recorded
                    .toString()
            )
        }.apply()
    }

    /**
     * Reads, adds one and writes back, returning the new value; a stored 2 becomes 3, and 3 is
     * returned.
     */
    private fun bump(c: Context, key: String): Int {
        ensureToday(c)
        val s = sp(c)
        val n = s.getInt(key, 0) + 1
        s.edit().putInt(key, n).apply()
        return n
    }

    /** Increments today's sleep-alert counter and returns the new count. */
    fun addSleepAlert(c: Context) = bump(c, "sleepAlerts")

    /** Increments today's protected-event counter and returns the new count. */
    fun addProtectedEvent(c: Context) = bump(c, "events")

    data class Day(val seen: Int, val vale: Int, val recusa: Int, val sleepAlerts: Int, val events: Int)

    fun today(c: Context): Day {
        val s = sp(c)
        // A stale date yields all zeros, while the stored values stay until the next write resets
        // them.
        if (s.getString("day", "") != LocalDate.now().toString()) return Day(0, 0, 0, 0, 0)
        return Day(
            s.getInt("seen", 0), s.getInt("vale", 0), s.getInt("recusa", 0),
            s.getInt("sleepAlerts", 0), s.getInt("events", 0)
        )
    }
}
