/*
 * Checks NetworkInfoProvider under Robolectric. The public IP is checked against a local IpServer
 * over HTTPS, the local IP against this machine's real network interfaces, and the network type
 * against the shadowed ConnectivityManager's active network. Every case builds a fresh provider
 * from the application context.
 */
package app.netinfo

import android.net.ConnectivityManager
import android.net.NetworkInfo
import ipify.IpServer
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkInfoProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun publicIp(url: String) = NetworkInfoProvider(context, url).fetchPublicIp()

    @Test
    fun fetchPublicIpGivesTheCallersAddressAndNullOnFailure() {
        val server = IpServer.start()
        val address = "https://localhost:${server.address.port}"
        // IpServer reports the caller's address, which for a request to localhost is localhost's
        // own address; any path other than / gets a 404, for which null is expected.
        assertEquals(InetAddress.getByName("localhost").hostAddress, publicIp("$address/?format=json"))
        assertNull(publicIp("$address/missing"))
        server.stop(0)
        // ServerSocket(0) takes a free port and closes it at once, so this request finds nothing
        // listening and must also give null.
        assertNull(publicIp("https://localhost:${ServerSocket(0).use { it.localPort }}/?format=json"))
    }

    @Test
    fun getLocalIpGivesANonLoopbackIpv4AddressOfThisMachine() {
        // The returned text must parse as an IPv4 address that is bound to a real interface of
        // this machine.
        val ip = InetAddress.getByName(NetworkInfoProvider(context).getLocalIp())
        assertTrue(ip is Inet4Address && !ip.isLoopbackAddress && NetworkInterface.getByInetAddress(ip) != null)
    }

    @Test
    fun getNetworkTypeFollowsTheActiveNetwork() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // With no active network the type is expected to be none; Ethernet is expected to come out
        // as other.
        connectivity.setActiveNetworkInfo(null)
        val types = mutableListOf(NetworkInfoProvider(context).getNetworkType())
        for (type in listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET)) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, NetworkInfo.State.CONNECTED))
            types.add(NetworkInfoProvider(context).getNetworkType())
        }
        assertEquals(listOf("none", "wifi", "cellular", "other"), types)
    }
}
