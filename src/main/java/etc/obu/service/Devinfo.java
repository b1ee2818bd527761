/*
 * Holds the OBU device fields that OBUManager.getDevInfo fills in and the tests read back. Every
 * field starts as an empty string, so a getter returns "" rather than null until its setter is
 * called.
 */
package etc.obu.service;

/**
 * Device info read from the OBU: MAC, meter no., contract no. and Bluetooth name.
 */
public class Devinfo {

    private String mac = "";
    private String devid = "";
    private String contractid = "";
    private String blteethname = "";
    private String message = "";

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDevid() {
        return devid;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public String getContractid() {
        return contractid;
    }

    public void setContractid(String contractid) {
        this.contractid = contractid;
    }

    public String getBlteethname() {
        return blteethname;
    }

    public void setBlteethname(String blteethname) {
        this.blteethname = blteethname;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
