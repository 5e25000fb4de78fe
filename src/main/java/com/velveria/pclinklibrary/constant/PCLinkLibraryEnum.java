package com.velveria.pclinklibrary.constant;

/**
 * The meter library's enums. Each getValue() is the int code the app stores in the database
 * (medical_record type1/type2/m_type/value_4/value_8) and maps back in MedicalRecordUtils.
 */
public final class PCLinkLibraryEnum {

    private PCLinkLibraryEnum() {
    }

    public enum BloodGlucoseType {
        General(0), AC(1), PC(2), QC(3), HEMATOCRIT(6), KETONE(7), HB(8), LACTATE(9), UA(11), CHOL(12), UNKNOWN(99);

        private final int mValue;

        BloodGlucoseType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum MeasurementType {
        BG(1), BP(2), SpO2(7), BodyWeight(8), Ear(60), ForHead(61), HEMATOCRIT(90), HB(91), KT(92), LACTATE(93), UA(94), CHOL(95);

        private final int mValue;

        MeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum ValueState {
        Normal(0), High(1), Low(2), Invalid(-1);

        private final int mValue;

        ValueState(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum IHB {
        Normal(0), IHB(1), Tachycardia_or_Bradycardia(2), Varied_Heart_Rate(3), Atrail_Fibrillation(4);

        private final int mValue;

        IHB(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** The meter's users: CurrentUser first, then the users of a multi-user meter. */
    public enum User {
        CurrentUser, User1, User2, User3, User4
    }

    public enum MeterUsers {
        SingleUserTypeOne
    }
}
