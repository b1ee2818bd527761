/*
 * Carries a result status as a service code, an OBU code, their texts and a note. Codes start at
 * -1 and texts as empty strings, so an unset status is recognisable. The package-private
 * constructor means only code in this package can create one.
 */
package etc.obu.service;

public class ServiceStatus {


    ServiceStatus(){}

    /**
     * 服务状态代码
     */
    private int ServiceCode =-1;

    /**
     * 服务状态信息
     */
    private String ServiceInfo="";

    /**
     * OBU返回状态代码
     */
    private int ObuCode= -1;

    /**
     * OBU返回状态信息
     */
    private String ObuInfo = "";

    /**
     * 备注信息
     */
    private String Message = "";


    public int getServiceCode() {
        return ServiceCode;
    }

    public void setServiceCode(int serviceCode) {
        ServiceCode = serviceCode;
    }

    public String getServiceInfo() {
        return ServiceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        ServiceInfo = serviceInfo;
    }

    public int getObuCode() {
        return ObuCode;
    }

    public void setObuCode(int obuCode) {
        ObuCode = obuCode;
    }

    public String getObuInfo() {
        return ObuInfo;
    }

    public void setObuInfo(String obuInfo) {
        ObuInfo = obuInfo;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    @Override
    public String toString() {
        return "ServiceStatus [ServiceCode=" + ServiceCode + ", ServiceInfo="
                + ServiceInfo + ", ObuCode=" + ObuCode + ", ObuInfo="
                + ObuInfo + ", Message=" + Message + "]";
    }
}
