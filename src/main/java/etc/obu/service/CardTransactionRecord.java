/*
 * Holds one card transaction as seven strings: serial number, overdraw limit, amount, type,
 * terminal, date and time. Values are stored exactly as given; the class does no conversion of
 * amounts or dates, so callers must agree on the format. Fields start as empty strings. toString()
 * prints all seven in declaration order.
 */
package etc.obu.service;

public class CardTransactionRecord {

     private String onlineSn= "";         //ONLINE_SERIAL_NUM

     private String overdrawLimit= "";    //OVERDRAW_LIMIT

     private String transAmount= "";      //TRANS_AMOUNT

     private String transType= "";        //TRANTYPE

     private String terminalNo= "";       //TERMINALNUMBER

     private String transDate= "";        //TRANDATE

     private String transTime= "";        //TRANTIME

    public String getOnlineSn() {
        return onlineSn;
    }

    public String getOverdrawLimit() {
        return overdrawLimit;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public String getTransType() {
        return transType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setOnlineSn(String onlineSn) {
        this.onlineSn = onlineSn;
    }

    public void setOverdrawLimit(String overdrawLimit) {
        this.overdrawLimit = overdrawLimit;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    @Override
    public String toString() {
        return "CardTransactionRecord [onlineSn=" + onlineSn + ", overdrawLimit=" + overdrawLimit + ", transAmount="
                + transAmount + ", transType=" + transType + ", terminalNo=" + terminalNo + ", transDate=" + transDate
                + ", transTime=" + transTime + "]";
    }
}
