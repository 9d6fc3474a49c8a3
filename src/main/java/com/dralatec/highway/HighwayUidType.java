package com.dralatec.highway;

/**
 * The kind of UID Highway gave: one of this device only, or one of a social user.
 */
public enum HighwayUidType {
    /**
     * These numbers are what Highway sends as uidType and what DralatecHighway stores, so they
     * must not change.
     */
    DEVICE_ONLY(0),
    SOCIAL(1);

    private final int mValue;

    HighwayUidType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @throws IllegalArgumentException when no type has that value.
     */
    public static HighwayUidType valueOf(int value) {
        for (HighwayUidType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No HighwayUidType with value " + value);
    }
}
