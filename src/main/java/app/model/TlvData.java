/*
 * One TLV entry kept as raw tag and value byte arrays that can pass through an Android Parcel;
 * CREATOR rebuilds entries through the Parcel constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TlvData implements Parcelable {

    public static final Parcelable.Creator<TlvData> CREATOR = new Parcelable.Creator<TlvData>() {
        @Override
        public TlvData createFromParcel(Parcel source) {
            return new TlvData(source);
        }

        @Override
        public TlvData[] newArray(int size) {
            return new TlvData[size];
        }
    };

    private byte[] tag;
    private byte[] value;

    public TlvData() {
    }

    /**
     * Must read in the same order writeToParcel writes: tag first, then value.
     */
    protected TlvData(Parcel in) {
        this.tag = in.createByteArray();
        this.value = in.createByteArray();
    }

    /**
     * Keeps the caller's arrays without copying, so later changes to them show in this entry.
     */
    public TlvData(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * A null value counts as length 0.
     */
    public int getValueLength() {
        return value == null ? 0 : value.length;
    }

    public byte[] getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the entry holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel writes a null array as a marker that createByteArray reads back as null, so null
        // fields survive the round trip.
        dest.writeByteArray(this.tag);
        dest.writeByteArray(this.value);
    }
}
