/*
 * Labels TLV lists: emvTlv uses TRANSACTION_DATA (1), and configTlv uses CONFIGURATION_DATA (2).
 */
package app.model;

public enum DataType {
    TRANSACTION_DATA(1),
    CONFIGURATION_DATA(2);

    private int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
