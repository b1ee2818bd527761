/*
 * Plain holder for one toll consumption record read from a card, with every field kept as a
 * string. Each field starts as an empty string, so a getter returns null only if a setter was
 * given null. Setters store values as given, with no checks on length or format, and no parsing
 * from raw card data happens in this class. toString() joins all fourteen fields in declaration
 * order for logging.
 */
package etc.obu.service;

/**
 * Fields mirror a record layout, including two reserved slots, so their order matches the record
 * rather than any grouping by meaning.
 */
public class CardConsumeRecord {

    private String applicationId = "";//交易发向的应用目录名
    private String recordLength = "";//交易记录有效长度
    private String applicationLockFlag = "";//应用锁定标识
    private String tollRoadNetworkId = "";// 路网编码或联网收费编码
    private String tollStationId = "";//站编码
    private String tollLaneId = "";//收费车道编码
    private String timeUnix = "";//时间
    private String vehicleModel = "";//车型
    private String passStatus = "";//通行状态
    private String reserve1 = "";//保留
    private String staffNo = "";//员工号
    private String mtcSequenceNo = "";// 交易流水号
    private String vehicleNumber = "";//车牌号码
    private String reserve2 = "";//保留

    public String getApplicationId() {
        return applicationId;
    }

    public String getRecordLength() {
        return recordLength;
    }

    public String getApplicationLockFlag() {
        return applicationLockFlag;
    }

    public String getTollRoadNetworkId() {
        return tollRoadNetworkId;
    }

    public String getTollStationId() {
        return tollStationId;
    }

    public String getTollLaneId() {
        return tollLaneId;
    }

    public String getTimeUnix() {
        return timeUnix;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getPassStatus() {
        return passStatus;
    }

    public String getReserve1() {
        return reserve1;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public String getMtcSequenceNo() {
        return mtcSequenceNo;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getReserve2() {
        return reserve2;
    }

    /**
     * Setters accept any string, including null or empty; checking that a value fits the record's
     * layout is left to the code that fills the object.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setRecordLength(String recordLength) {
        this.recordLength = recordLength;
    }

    public void setApplicationLockFlag(String applicationLockFlag) {
        this.applicationLockFlag = applicationLockFlag;
    }

    public void setTollRoadNetworkId(String tollRoadNetworkId) {
        this.tollRoadNetworkId = tollRoadNetworkId;
    }

    public void setTollStationId(String tollStationId) {
        this.tollStationId = tollStationId;
    }

    public void setTollLaneId(String tollLaneId) {
        this.tollLaneId = tollLaneId;
    }

    public void setTimeUnix(String timeUnix) {
        this.timeUnix = timeUnix;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public void setPassStatus(String passStatus) {
        this.passStatus = passStatus;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    public void setMtcSequenceNo(String mtcSequenceNo) {
        this.mtcSequenceNo = mtcSequenceNo;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    /**
     * Every field appears in the output, including the vehicle number and staff number, so the
     * result carries card data wherever it is logged.
     */
    @Override
    public String toString() {
        return "CardConsumeRecord [applicationId=" + applicationId + ", recordLength=" + recordLength
                + ", applicationLockFlag=" + applicationLockFlag + ", tollRoadNetworkId=" + tollRoadNetworkId
                + ", tollStationId=" + tollStationId + ", tollLaneId=" + tollLaneId + ", timeUnix=" + timeUnix
                + ", vehicleModel=" + vehicleModel + ", passStatus=" + passStatus + ", reserve1=" + reserve1
                + ", staffNo=" + staffNo + ", mtcSequenceNo=" + mtcSequenceNo + ", vehicleNumber=" + vehicleNumber
                + ", reserve2=" + reserve2 + "]";
    }
}
