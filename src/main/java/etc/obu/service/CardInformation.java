/*
 * Card data model that can travel between Android components as a Parcelable. Ten string fields
 * and an integer balance start as empty strings and zero. writeToParcel() writes them in a fixed
 * order, and the Parcel constructor reads them back in exactly that order, which CREATOR calls
 * when the platform rebuilds the object. The no-argument constructor leaves the defaults for code
 * that fills the object through setters.
 */
package etc.obu.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CardInformation  implements Parcelable{

    private String cardid = "";
    private String cardType = "";
    private String cardVersion = "";
    private String  provider= "";
    private String signedDate = "";
    private String expireddate= "";
    private String VehicleNumber= "";
    private String UserType= "";
    private String PlateColor= "";
    private String VehicleMode= "";
    /**
     * Balance is the only numeric field, so it is written with writeInt and must be read with
     * readInt at the end of the sequence.
     */
    private int Balance= 0;

    public String getCardid() {
        return cardid;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignedDate() {
        return signedDate;
    }

    public String getExpireddate() {
        return expireddate;
    }

    public String getVehicleNumber() {
        return VehicleNumber;
    }

    public String getUserType() {
        return UserType;
    }

    public String getPlateColor() {
        return PlateColor;
    }

    public String getVehicleMode() {
        return VehicleMode;
    }

    public int getBalance() {
        return Balance;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSignedDate(String signedDate) {
        this.signedDate = signedDate;
    }

    public void setExpireddate(String expireddate) {
        this.expireddate = expireddate;
    }

    public void setVehicleNumber(String vehicleNumber) {
        VehicleNumber = vehicleNumber;
    }

    public void setUserType(String userType) {
        UserType = userType;
    }

    public void setPlateColor(String plateColor) {
        PlateColor = plateColor;
    }

    public void setVehicleMode(String vehicleMode) {
        VehicleMode = vehicleMode;
    }

    public void setBalance(int balance) {
        Balance = balance;
    }

    @Override
    public String toString() {
        return "CardInformation [cardid=" + cardid + ", cardType=" + cardType + ", cardVersion=" + cardVersion
                + ", provider=" + provider + ", signedDate=" + signedDate + ", expireddate=" + expireddate
                + ", VehicleNumber=" + VehicleNumber + ", UserType=" + UserType + ", PlateColor=" + PlateColor
                + ", VehicleMode=" + VehicleMode + ", Balance=" + Balance + "]";
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardid);
        dest.writeString(cardType);
        dest.writeString(cardVersion);
        dest.writeString(provider);
        dest.writeString(signedDate);
        dest.writeString(expireddate);
        dest.writeString(VehicleNumber);
        dest.writeString(UserType);
        dest.writeString(PlateColor);
        dest.writeString(VehicleMode);
        dest.writeInt(Balance);
    }

    /**
     * The platform uses this creator to rebuild instances and arrays when the object is read from
     * a parcel.
     */
    public static final Creator<CardInformation> CREATOR = new Creator<CardInformation>() {

        @Override
        public CardInformation[] newArray(int size) {
            return new CardInformation[size];
        }

        @Override
        public CardInformation createFromParcel(Parcel source) {
            return new CardInformation(source);
        }

    };

    /**
     * Reads in the same order writeToParcel writes; a string that was null when written comes back
     * null, not as the empty-string default.
     */
    public CardInformation(Parcel in) {
        this.cardid = in.readString();
        this.cardType= in.readString();
        this.cardVersion = in.readString();
        this.provider = in.readString();
        this.signedDate = in.readString();
        this.expireddate = in.readString();
        this.VehicleNumber = in.readString();
        this.UserType = in.readString();
        this.PlateColor = in.readString();
        this.VehicleMode = in.readString();
        this.Balance = in.readInt();
    }

    public CardInformation(){

    }


}
