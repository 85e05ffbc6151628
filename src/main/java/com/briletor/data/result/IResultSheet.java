/*
 * Declares the contract for a stored result sheet. Implementations format their values with the
 * user's units, read and write themselves as binary, backup and CSV streams, and link to a Parse
 * object for syncing. They are tied to a vehicle sheet and setup, and can be shared to other apps.
 */
package com.briletor.data.result;

import android.app.Activity;
import android.content.Context;

import com.parse.ParseObject;
import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.SpecificCalibration;
import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;
import com.briletor.data.UnitsManager;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Also an ISheet, and Comparable so collections of results can be sorted by whatever ordering
 * implementations define.
 */
public interface IResultSheet extends ISheet, Comparable<IResultSheet> {
    String formatSummary(UnitsManager units);

    String formatValues(UnitsManager units);

    void clearCache();

    void exportTo(Context context, FileOutputStream out);

    byte getFlags();

    String getDisplayName();

    File getFile();

    ParseObject getParseObject();

    void reload();

    AResultSheet.ResultType getResultType();

    /**
     * ShareResultCallback multiplies this by 1000 to build a Date, so callers treat it as seconds
     * since the epoch.
     */
    long getTimestamp();

    byte getState();

    int getSheetId();

    int getSheetIndex();

    /** String resource id of the text shared with the result URL. */
    int getShareTextId();

    IVehicleSheet getVehicleSheet();

    VehicleSetup getVehicleSetup();

    boolean isComplete();

    boolean isLocked();

    boolean isShared();

    boolean isSynced();

    void readBackup(FileInputStream in) throws IOException;

    void readCsv(FileInputStream in) throws IOException;

    void readFrom(FileInputStream in) throws IOException;

    void readStream(FileInputStream in) throws IOException;

    void setFile(File file);

    void setParseObject(ParseObject parseObject);

    void setVehicleSheet(IVehicleSheet vehicleSheet);

    void setVehicleSetup(VehicleSetup vehicleSetup);

    /**
     * ShareResultCallback reads the timestamp, vehicle sheet and share text id when the settings
     * query completes, so these must be set before sharing.
     */
    void shareTo(Activity activity, String action);

    void writeCsv(Context context, FileWriter writer) throws IOException;

    void writeTo(FileOutputStream out) throws IOException;

    void setTimestamp(long timestamp);

    void load(LiveSpeedTracker speedTracker, SpecificCalibration calibration, AppStorage storage);

    void attachVehicleSheet(IVehicleSheet vehicleSheet);
}
