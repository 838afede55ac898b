// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves): a typed property value, made with the two factories Camera's defaults call.
package com.ixribex.cameraptp.ptp.model;

public class DataTypeValue {
    /** PTP data type codes (PTP DataTypeCode): signed/unsigned 8..64-bit integers and strings. */
    public static final int INT8 = 0x0001;
    public static final int UINT8 = 0x0002;
    public static final int INT16 = 0x0003;
    public static final int UINT16 = 0x0004;
    public static final int INT32 = 0x0005;
    public static final int UINT32 = 0x0006;
    public static final int INT64 = 0x0007;
    public static final int UINT64 = 0x0008;
    public static final int STR = 0xFFFF;

    public final int dataType;
    public final long value;
    public final String stringValue;

    private DataTypeValue(int dataType, long value, String stringValue) {
        this.dataType = dataType;
        this.value = value;
        this.stringValue = stringValue;
    }

    public static DataTypeValue string(String value) {
        return new DataTypeValue(STR, 0, value);
    }

    /** The value is narrowed to the width (and signedness) of the data type. */
    public static DataTypeValue create(int dataType, long value) {
        long narrowed;
        switch (dataType) {
            case INT8: narrowed = (byte) value; break;
            case UINT8: narrowed = value & 0xFFL; break;
            case INT16: narrowed = (short) value; break;
            case UINT16: narrowed = value & 0xFFFFL; break;
            case INT32: narrowed = (int) value; break;
            case UINT32: narrowed = value & 0xFFFFFFFFL; break;
            default: narrowed = value; break;
        }
        return new DataTypeValue(dataType, narrowed, null);
    }

    @Override
    public String toString() {
        return dataType == STR ? String.valueOf(stringValue) : String.valueOf(value);
    }
}
