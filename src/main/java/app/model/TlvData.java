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

    private byte[] configTlv;
    private byte[] emvTlv;

    public TlvData() {
    }

    /**
     * Must read in the same order writeToParcel writes: configTlv first, then emvTlv.
     */
    protected TlvData(Parcel in) {
        this.configTlv = in.createByteArray();
        this.emvTlv = in.createByteArray();
    }

    public TlvData(byte[] configTlv, byte[] emvTlv) {
        this.configTlv = configTlv;
        this.emvTlv = emvTlv;
    }

    /**
     * A null emvTlv counts as length 0.
     */
    public int getEmvTlvLength() {
        return emvTlv == null ? 0 : emvTlv.length;
    }

    public byte[] getConfigTlv() {
        return configTlv;
    }

    public byte[] getEmvTlv() {
        return emvTlv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either array may be null. Parcel writes a null array and restores it as null.
        dest.writeByteArray(this.configTlv);
        dest.writeByteArray(this.emvTlv);
    }
}
