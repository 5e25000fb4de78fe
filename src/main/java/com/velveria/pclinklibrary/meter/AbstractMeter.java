package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;

import java.util.Date;

/**
 * <p>A meter the phone talks to: its identity, its clock and its stored records.
 */
public abstract class AbstractMeter {

    /**
     * Set the meter's clock.
     *
     * @param date the time to set
     */
    public abstract void setSystemClock(Date date);

    /**
     * Read the meter's model.
     *
     * @return the model, with its project code
     */
    public abstract DeviceModelRecord getDeviceModel();

    /**
     * Read the meter's serial number.
     *
     * @return the serial number
     */
    public abstract SerialNumberRecord getSerialNumberRecord();

    /**
     * Read how many records the meter holds for a user.
     *
     * @param user the user
     * @return number of records and index of the newest
     */
    public abstract StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user);

    /**
     * Read one stored record of a user. Index 0 is the newest record.
     *
     * @param index index of the record, 0 the newest
     * @param user  the user
     * @return the record
     */
    public abstract AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user);

    /**
     * End the session with the meter.
     *
     * @param mode 0 turns the meter off; any other mode only drops the Bluetooth link
     */
    public abstract void turnOffMeterOrBluetooth(int mode);
}
