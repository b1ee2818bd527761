/*
 * Holds identity details of a card's owner as five string fields, each defaulting to an empty
 * string and set without checks. toString() prints all five, including the owner's name and
 * licence number, for logging.
 */
package etc.obu.service;

public class CardOwner {

    private String ownerId = "";
    private String staffId = "";
    private String ownerName = "";
    private String ownerLicenseNumber = "";
    private String ownerLicenseType = "";

    public String getOwnerId() {
        return ownerId;
    }

    public String getStaffId() {
        return staffId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerLicenseNumber() {
        return ownerLicenseNumber;
    }

    public String getOwnerLicenseType() {
        return ownerLicenseType;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerLicenseNumber(String ownerLicenseNumber) {
        this.ownerLicenseNumber = ownerLicenseNumber;
    }

    public void setOwnerLicenseType(String ownerLicenseType) {
        this.ownerLicenseType = ownerLicenseType;
    }

    @Override
    public String toString() {
        return "CardOwner [ownerId=" + ownerId + ", staffId=" + staffId + ", ownerName=" + ownerName
                + ", ownerLicenseNumber=" + ownerLicenseNumber + ", ownerLicenseType=" + ownerLicenseType + "]";
    }


}
