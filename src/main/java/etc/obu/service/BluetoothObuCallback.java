/*
 * Receives events from an OBU Bluetooth link: replies, connection changes, timeouts and errors.
 */
package etc.obu.service;

public interface BluetoothObuCallback {

    void onReceiveObuCmd(String cmd,String msg);

    void onConnectSuccess();

    void onConnectTimeout();

    void onDisconnect();

    void onTransferTimeout();

    void onError(String errorCode,String errorInfo);
}
