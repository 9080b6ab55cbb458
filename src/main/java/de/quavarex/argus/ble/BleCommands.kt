package de.quavarex.argus.ble

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONObject

/**
 * Payloads für die BLE-Provisionierung.
 *
 * PIN-Befehle (Pairing, PIN-Wechsel) nutzen **rohes UTF-8**, NICHT JSON. WLAN-, SIM-, Cloud- und
 * Permit-Join-Befehle senden ein JSON-Objekt. Den WLAN-Scan senden wir ohne Payload (Trigger) — die
 * Antwort vom Gerät kommt als **JSON** und wird von [parseWifiScan] gelesen.
 */
object BleCommands {

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Pairing — ROHE ASCII/UTF-8-BYTES, KEIN JSON. Die BLE-PIN wird exakt so gesendet, wie der
     * Nutzer sie eingegeben hat — kein Trim, kein stilles Fallback.
     */
    fun authPayload(pin: String): ByteArray = pin.encodeToByteArray()

    /**
     * WLAN-Zugangsdaten — `{"ssid":..,"password":..}` als JSON.
     */
    fun wifiPayload(ssid: String, password: String): ByteArray {
        val obj = JSONObject().apply {
            put("ssid", ssid)
            put("password", password)
        }
        // JSONObject escapes quotes and backslashes in SSID and password, so any characters yield
        // valid JSON.
        return obj.toString().encodeToByteArray()
    }

    /** WLAN-Scan — kein Payload nötig. */
    fun wifiScanTrigger(): ByteArray = ByteArray(0)

    /**
     * SIM — optionales JSON `{"pin":..,"apn":..}`. Leere Felder werden weggelassen.
     */
    fun simPayload(simPin: String?, apn: String?): ByteArray {
        val obj = JSONObject()
        // Blank values are dropped, so two blank inputs send "{}" rather than an empty payload.
        if (!simPin.isNullOrBlank()) obj.put("pin", simPin)
        if (!apn.isNullOrBlank()) obj.put("apn", apn)
        return obj.toString().encodeToByteArray()
    }

    /**
     * PIN-Wechsel — ROHE ASCII/UTF-8-BYTES, KEIN JSON. Neue BLE-Pairing-PIN.
     */
    fun changeBlePin(newPin: String): ByteArray = newPin.encodeToByteArray()

    /**
     * Cloud-Verknüpfung — `{"user_email":..,"device_secret":..,"claim_token":..}` als JSON.
     * Das Claim-Token wird nur mitgesendet, wenn es gesetzt ist.
     */
    fun cloudLink(userEmail: String, deviceSecret: String, claimToken: String? = null): ByteArray {
        val obj = JSONObject().apply {
            put("user_email", userEmail)
            put("device_secret", deviceSecret)
            // A blank token leaves the key out entirely instead of sending an empty string.
            if (!claimToken.isNullOrBlank()) put("claim_token", claimToken)
        }
        return obj.toString().encodeToByteArray()
    }

    /**
     * Zigbee-Permit-Join — `{"seconds":..}` als JSON; öffnet ein Pairing-Fenster für [seconds] Sekunden.
     */
    fun permitJoin(seconds: Int = 60): ByteArray {
        val obj = JSONObject().apply {
            // The value is sent unchecked as a JSON number, e.g. 60 gives {"seconds":60}.
            put("seconds", seconds)
        }
        return obj.toString().encodeToByteArray()
    }

    /**
     * Antwort auf den WLAN-Scan: JSON-Body
     * z.B. `{"networks":[{"ssid":"...","signal":-52,"security":"WPA2"}]}`.
     * Fehlerhaftes JSON → leere Liste, KEIN Crash.
     */
    fun parseWifiScan(bytes: ByteArray): List<WifiNetwork> {
        // Invalid UTF-8 becomes replacement characters here instead of throwing.
        val text = bytes.decodeToString()
        return runCatching {
            val root = JSONObject(text)
            // This returns from parseWifiScan itself: a missing or non-array "networks" gives an
            // empty list.
            val arr = root.optJSONArray("networks") ?: return emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Any entry that is not an object throws, so the whole scan then yields an empty
                // list.
                WifiNetwork(
                    ssid = o.optString("ssid"),
                    signal = o.optInt("signal", 0),
                    security = o.optString("security", "unknown"),
                )
            }
        }.getOrElse { emptyList() }
    }
}
