/*
 * Gathers three independent facts about the device's connectivity: the public IPv4 address
 * reported by a JSON web service, the first non-loopback IPv4 address of a local interface, and a
 * coarse label for the active network. Extending ContextWrapper lets getNetworkType call
 * getSystemService on the wrapped context. Both address lookups catch every exception, print it
 * and return null instead of throwing.
 */
package app.netinfo

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

class NetworkInfoProvider(
    context: Context,
    private val ipApiUrl: String = "https://api.ipify.org?format=json"
) : ContextWrapper(context) {

    fun fetchPublicIp(): String? {
        try {
            val url = URL(ipApiUrl)
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.readTimeout = 60000 // 60秒超时，毫秒为单位
            conn.connectTimeout = 60000
            conn.sslSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            conn.doInput = true

            // Reading responseCode sends the request; any status other than 200 skips the when,
            // and the method returns null.
            when (conn.responseCode) {

                HttpsURLConnection.HTTP_OK -> {
                    conn.connect()
                    val inputStream = conn.inputStream // 得到网络返回的输入流
                    val reader = BufferedReader(InputStreamReader(inputStream, "utf-8"))

                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Lines are rejoined with CRLF, which the JSON parser treats as
                        // whitespace.
                        sb.append(line).append("\r\n")
                    }
                    reader.close()
                    inputStream.close()

                    // Parse JSON
                    val jsonObject = JSONObject(sb.toString())
                    // A missing ip field throws JSONException, which also ends in null.
                    return jsonObject.getString("ip")
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    fun getLocalIp(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (network in interfaces) {
                val addrs = Collections.list(network.inetAddresses)
                for (addr in addrs) {
                    val sAddr = addr.hostAddress
                    val isIPv4 = addr is Inet4Address

                    if (!addr.isLoopbackAddress && isIPv4 && sAddr != null) {
                        var delim = sAddr.indexOf(":")
                        if (delim >= 0) {
                            // Strip the scope id after '%' before upper-casing
                            delim = sAddr.indexOf("%")
                            return if (delim < 0) sAddr.uppercase(Locale.getDefault()) else sAddr.substring(
                                0,
                                delim
                            ).uppercase(Locale.getDefault())
                        }
                        return sAddr
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Reads the legacy type of the active network: no active network gives none, mobile gives
     * cellular, Wi-Fi gives wifi, and any other type gives other.
     */
    fun getNetworkType(): String {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null) {
            return "none"
        } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
            return "cellular";
        } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else return "other";
    }
}
