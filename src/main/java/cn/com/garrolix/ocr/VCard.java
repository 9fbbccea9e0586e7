package cn.com.garrolix.ocr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A business card read by the card scanner, handed back in the "result" extra of its activity
 * result. The public fields are what the login screen shows as JSON.
 */
public class VCard implements Parcelable {

    public String name;
    public String title;
    public String company;
    public String mobile;
    public String phone;
    public String email;
    public String address;
    public String website;

    public VCard() {
    }

    protected VCard(Parcel in) {
        name = in.readString();
        title = in.readString();
        company = in.readString();
        mobile = in.readString();
        phone = in.readString();
        email = in.readString();
        address = in.readString();
        website = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(company);
        dest.writeString(mobile);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(website);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VCard> CREATOR = new Creator<VCard>() {
        @Override
        public VCard createFromParcel(Parcel in) {
            return new VCard(in);
        }

        @Override
        public VCard[] newArray(int size) {
            return new VCard[size];
        }
    };
}
