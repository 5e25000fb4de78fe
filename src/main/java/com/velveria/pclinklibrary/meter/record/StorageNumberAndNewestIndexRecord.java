package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.List;

/**
 * <p>The number of records a meter holds for one user, and the index of its newest record.
 */
public class StorageNumberAndNewestIndexRecord extends AbstractRecord {
    /**
     * user the numbers belong to
     */
    private PCLinkLibraryEnum.User mUser;
    /**
     * number of stored records
     */
    private int mStorageNumber;
    /**
     * index of the newest record
     */
    private int mNewestIndex;

    /**
     * Constructor of StorageNumberAndNewestIndexRecord.
     *
     * @param rawRxCmdList  raw data
     * @param user          user the numbers belong to
     * @param storageNumber number of stored records
     * @param newestIndex   index of the newest record
     */
    public StorageNumberAndNewestIndexRecord(List<int[]> rawRxCmdList, PCLinkLibraryEnum.User user,
                                             int storageNumber, int newestIndex) {
        super(rawRxCmdList);
        mUser = user;
        mStorageNumber = storageNumber;
        mNewestIndex = newestIndex;
    }

    /**
     * Get the number of stored records.
     *
     * @return number of stored records
     */
    public int getStorageNumber() {
        return mStorageNumber;
    }
}
