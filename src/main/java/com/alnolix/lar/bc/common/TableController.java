/*
 * Keeps the BC tables in a properties file in the app's files directory and runs a three-step load
 * against them. init parses the acquirer and timestamp and opens an empty staging list. Each load
 * call appends its parsed records to that list, and end replaces the acquirer's stored keys, then
 * writes the file. Keys are "ts.<acquirer>" for the timestamp and "rec.<acquirer>.<n>" for
 * records. timestamp and aids read from the same in-memory Properties. load and end return 10
 * unless init has run since the last end or stop.
 */
package com.alnolix.lar.bc.common;

import android.content.Context;

import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.Field;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BC tables (TLI, TLR, TLE, GTS), kept in the app's files so that they outlive a restart: a
 * load replaces the records of its acquirer ("00": all) and stamps them with its timestamp.
 */
public class TableController {

    private static final Logger LOG = LoggerFactory.getLogger("TableController");
    /**
     * Ten zeros, the width of an N10 timestamp, returned when neither the acquirer nor "00" has
     * one stored.
     */
    private static final String NO_TIMESTAMP = "0000000000";

    /** An AID record: N1 type "1", N2 acquirer, N2 index, N2 application type, N2 + H32 AID, A16 label. */
    public static final class Aid {
        public final String acquirer;
        public final String index;
        public final String applicationType;
        public final String aid;
        public final String label;

        Aid(String acquirer, String index, String applicationType, String aid, String label) {
            this.acquirer = acquirer;
            this.index = index;
            this.applicationType = applicationType;
            this.aid = aid;
            this.label = label;
        }
    }

    /**
     * Both the constructor's read and each successful end's write use this file.
     */
    private final File file;
    private final Properties tables = new Properties();
    /**
     * Set by init and read by end; stop leaves it as it is.
     */
    private String loadAcquirer;
    private String loadTimestamp;
    /**
     * Non-null only between init and end or stop; the other load steps test it to tell whether a
     * load is open.
     */
    private List<String> loading;

    public TableController(Context context, PinpadCallbacks callbacks) {
        file = new File(context.getFilesDir(), "bc_tables.properties");
        // With no file yet, the tables start empty and timestamp gives zeros.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                tables.load(in);
            } catch (IOException e) {
                // A read failure is only logged, so construction still completes.
                LOG.error("reading tables: ", e);
            }
        }
    }

    /** TLI: N2 acquirer + N10 timestamp starts a load. */
    public int init(String input) {
        DataNumber acquirer = DataNumber.N(2);
        DataNumber timestamp = DataNumber.N(10);
        try {
            // The input must be exactly 12 digits, for example "011234567890" gives acquirer "01"
            // and timestamp "1234567890"; anything else throws and returns 11.
            new Format(FixedField.field(acquirer), FixedField.field(timestamp)).feed(input);
        } catch (RuntimeException e) {
            return 11;
        }
        loadAcquirer = acquirer.getString();
        loadTimestamp = timestamp.getString();
        // A fresh list discards records staged by an earlier init that was never ended.
        loading = new ArrayList<>();
        return 0;
    }

    /** TLR: N2 count, then each record as N3 length + the record. */
    public int load(String input) {
        if (loading == null) return 10;
        RepeatedField records = new RepeatedField(DataNumber.N(2),
                new Format(new DynamicField(DataNumber.N(3), false)));
        try {
            new Format(records).feed(input);
        } catch (RuntimeException e) {
            // The parse fails before any record is added, so a bad TLR leaves the records staged
            // so far intact.
            return 11;
        }
        // toString gives the N3 length followed by the text, so substring(3) keeps only the
        // record: "02003ABC002XY" stages "ABC" and "XY".
        for (Field record : records.getFields()) loading.add(record.toString().substring(3));
        return 0;
    }

    /** TLE: commits the load. */
    public int end() {
        if (loading == null) return 10;
        // stringPropertyNames returns a separate set, so removing keys while looping over it is
        // allowed.
        for (String key : tables.stringPropertyNames()) {
            // Acquirer "00" clears every key, including other acquirers' timestamps and records;
            // any other acquirer clears only its own "ts." and "rec." keys.
            if (loadAcquirer.equals("00") || key.equals("ts." + loadAcquirer)
                    || key.startsWith("rec." + loadAcquirer + ".")) {
                tables.remove(key);
            }
        }
        tables.setProperty("ts." + loadAcquirer, loadTimestamp);
        for (int i = 0; i < loading.size(); i++) {
            // Records are numbered from 0 in the order they were staged, for example "rec.01.0"
            // and "rec.01.1".
            tables.setProperty("rec." + loadAcquirer + "." + i, loading.get(i));
        }
        // Cleared before the write, so a failed write still closes the load and keeps the new
        // tables in memory, though not on disk.
        loading = null;
        try (OutputStream out = new FileOutputStream(file)) {
            tables.store(out, "BC tables");
        } catch (IOException e) {
            LOG.error("writing tables: ", e);
            return 40;
        }
        return 0;
    }

    /** GTS: the N10 timestamp of the acquirer's tables, else of "00", else zeros. */
    public String timestamp(String acquirer) {
        // Tries "ts.<acquirer>" first, then "ts.00", then zeros.
        return tables.getProperty("ts." + acquirer, tables.getProperty("ts.00", NO_TIMESTAMP));
    }

    /** The AID records loaded. */
    public List<Aid> aids() {
        List<Aid> aids = new ArrayList<>();
        for (String key : tables.stringPropertyNames()) {
            // Skips the "ts." timestamp keys.
            if (!key.startsWith("rec.")) continue;
            // New data objects for each record, because feeding a Format writes into the objects
            // it holds.
            DataNumber type = DataNumber.N(1), acquirer = DataNumber.N(2), index = DataNumber.N(2);
            DataNumber applicationType = DataNumber.N(2), aidLength = DataNumber.N(2);
            DataHex aid = DataHex.H(32);
            DataAlphaNumeric label = DataAlphaNumeric.A(16);
            try {
                // The layout takes exactly 57 characters (1+2+2+2+2+32+16); a record of any other
                // length or character kind throws and is skipped.
                new Format(FixedField.field(type), FixedField.field(acquirer), FixedField.field(index),
                        FixedField.field(applicationType), FixedField.field(aidLength), FixedField.field(aid),
                        FixedField.field(label, ' ')).feed(tables.getProperty(key));
            } catch (RuntimeException e) {
                continue;
            }
            // Records that fit the layout but have a type other than 1 are not AIDs.
            if (type.getInt() != 1) continue;
            aids.add(new Aid(acquirer.getString(), index.getString(), applicationType.getString(),
                    aid.getString().substring(0, 2 * aidLength.getInt()), label.getString()));
        }
        return aids;
    }

    /** Drops a load that was not committed. */
    public void stop() {
        // Only the staging list is dropped; the stored tables and file stay as they are.
        loading = null;
    }
}
