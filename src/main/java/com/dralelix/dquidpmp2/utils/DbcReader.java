package com.dralelix.dquidpmp2.utils;

import android.content.res.Resources;

import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.datastructures.Dbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbcReader {

    static final String TAG = "DbcReader";

    /**
     * Returns null when the resource id is not found or when reading fails.
     */
    public static Dbc importFromResources(int id) {
        InputStream inputStream;
        try {
            inputStream = SharedUtils.getInstance().getContext().getResources().openRawResource(id);
        } catch (Resources.NotFoundException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return null;
        }
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputreader);
        Dbc d;
        try {
            d = parseDbc(br);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                DQPMP2Log.error(TAG, e.getMessage());
            }
        }
        return d;
    }

    /**
     * A frame is added to the Dbc only when it ends, that is when the next matching BO_ line
     * starts or when input runs out.
     */
    private static Dbc parseDbc(BufferedReader reader) {
        Dbc dbc = new Dbc();
        Dbc.CANFrame frame = null;
        try {
            String line = reader.readLine();
            // regex to read CANFrame data
            String regex = "^BO\\_ (\\w+) (\\w+) *: (\\w+) (\\w+)"; // sorry, not safe for spaces in signal names
            Pattern framePattern = Pattern.compile(regex);
            // regex to read SignalData
            regex = "^SG\\_ (\\w+) : (\\d+)\\|(\\d+)@(\\d+)([\\+|\\-]) \\(([0-9.+\\-eE]+),([0-9.+\\-eE]+)\\) \\[([0-9.+\\-eE]+)\\|([0-9.+\\-eE]+)\\] \\\"(.*)\\\" (.*)";
            Pattern signalPattern = Pattern.compile(regex);
            // loop for each line read
            while (line != null) {
                // sanitize input by removing edge spaces and TABs
                line = line.trim();
                // Lines are trimmed first, so indented SG_ lines still match the anchored
                // patterns. Lines starting with neither prefix are skipped.
                if (line.startsWith("BO_ ")) {
                    // match with regex pattern
                    // if matched
                    Matcher frameMatcher = framePattern.matcher(line);
                    // A BO_ line that fails to match leaves the previous frame current, so the
                    // signals that follow attach to it.
                    if (frameMatcher.find()) {
                        // save frame in Dbc object
                        if (frame!=null)
                            dbc.addFrame(frame);
                        // build internal temp object
                        frame = new Dbc.CANFrame.Builder()
                                .setId((int) Long.parseLong(frameMatcher.group(1)))// these could be safely casted because they respect the pattern defined above
                                .setName(frameMatcher.group(2))
                                .setDlc(Integer.valueOf(frameMatcher.group(3)))
                                .setTransmitter(frameMatcher.group(4))
                                .build();
                    }
                } else if (line.startsWith("SG_ ")) {
                    Matcher signalMatcher = signalPattern.matcher(line);
                    // Non-matching SG_ lines are dropped. Any byte-order digit other than 1 is
                    // read as big endian.
                    if (signalMatcher.find()) {
                        // build signal obj
                        Dbc.CANSignal signal = new Dbc.CANSignal.Builder()
                                .setName(signalMatcher.group(1))
                                .setStartBit(Integer.valueOf(signalMatcher.group(2))) // these could be safely casted because they respect the pattern defined above
                                .setSignalSize(Integer.valueOf(signalMatcher.group(3)))
                                .setIsLittleEndian(Integer.valueOf(signalMatcher.group(4)) == 1)// 1 = little endian
                                .setIsSigned(signalMatcher.group(5).equals("-"))
                                .setFactor(Double.valueOf(signalMatcher.group(6))) // these could be safely casted because they respect the pattern defined above
                                .setOffset(Double.valueOf(signalMatcher.group(7)))
                                .setMin(Double.valueOf(signalMatcher.group(8)))
                                .setMax(Double.valueOf(signalMatcher.group(9)))
                                .setUnit(signalMatcher.group(10))
                                .setReceiver(signalMatcher.group(11))
                                .build();
                        // add signal object to current frame
                        if (frame != null) {
                            // SG_ lines before the first matched BO_ are discarded.
                            frame.addSignal(signal);
                        }
                    }
                }
                // read next line.
                line = reader.readLine();
            }
            // Flushes the last frame, which no following BO_ line would add.
            if (frame != null)
                dbc.addFrame(frame);
        } catch (IOException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            // Everything parsed so far is discarded when reading fails.
            return null;
        }
        return dbc;
    }
}
