package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * Finds out which meter is on a connection.
 */
public class MeterManager {

    /**
     * Asks the connected meter for its model. A meter that answers is driven as a general blood
     * glucose meter; a device that answers with another command does not speak the meter command
     * set.
     *
     * @param connection a connected connection (state 3 or 4)
     * @return the meter
     * @throws NotSupportMeterException when the device does not answer the model command
     */
    public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) {
        try {
            new MeterCmdService(connection).sendCommand(MeterCmdService.CMD_DEVICE_MODEL, 0, 0, 0, 0);
        } catch (MeterCmdWrongException e) {
            throw new NotSupportMeterException(e.getMessage());
        }
        return new GeneralBgmMeter(connection, PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);
    }
}
