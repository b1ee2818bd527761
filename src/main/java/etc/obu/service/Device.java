/*
 * Represents a scanned Bluetooth device by name, address and signal strength. Identity is the
 * address alone: equals() and hashCode() use it, so one device seen twice matches itself, and RSSI
 * can be refreshed in place. Natural order puts the strongest signal first.
 */
package etc.obu.service;

import android.bluetooth.BluetoothDevice;

public class Device implements Comparable<Device> {
    // The BluetoothDevice represented by this obj
    private BluetoothDevice mDevice = null;
    private String mName = null;
    private String mAddress = null;

    private int RSSI = 0;

    public Device(String name, String address, int rssi) {
        mName = name;
        mAddress = address;
        RSSI = rssi;
    }

    public Device(BluetoothDevice device, String name, String address,
                  int rssi) {
        mDevice = device;
        mName = name;
        mAddress = address;
        RSSI = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public String getDeviceName() {
        // A null name is shown as "Unknown Device"; the stored field stays null.
        return mName == null ? "Unknown Device" : mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return RSSI;
    }

    public void updateRssi(int rssi) {
        RSSI = rssi;
    }

    @Override
    public int compareTo(Device another) {
        // Arguments are reversed for descending order: with RSSI -40 here and -70 in another,
        // Integer.compare(-70, -40) is negative, so -40 sorts first.
        return Integer.compare(another.getRssi(), RSSI);
    }

    @Override
    public String toString() {
        return getDeviceName() + " [" + getAddress() + "] Rssi = " + getRssi();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Device) {
            // Both branches call getAddress(), so a Device built with a null address throws
            // NullPointerException here and in hashCode().
            return getAddress().equals(((Device) o).getAddress());
        } else if (o instanceof BluetoothDevice) {
            return getAddress().equals(((BluetoothDevice) o).getAddress());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }


}
