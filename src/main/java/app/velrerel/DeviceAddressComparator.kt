package app.velrerel

import android.bluetooth.BluetoothDevice
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Puts the device with the given address first in the list.
 */
internal class DeviceAddressComparator<T>(private val address: String) : Comparator<T> {
    /**
     * Arguments are swapped because false sorts before true, so the matching device comes first.
     * Casting throws for non-BluetoothDevice elements.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as BluetoothDevice).address == this.address,
        (a as BluetoothDevice).address == this.address
    )
}
