/*
 * Holds a list of CAN frames, each carrying a list of signals. Frames and signals are made through
 * their nested Builders: the signal constructor is private and the frame constructor is
 * package-private. A CANSignal rewrites its start bit during construction when it is not little
 * endian, using the same arithmetic as ChannelBuilder.calculateStartBit. Lists are handed over by
 * reference, so whatever a getter returns is the stored list itself.
 */
package com.dralelix.dquidpmp2.datastructures;

import java.util.ArrayList;
import java.util.List;

public class Dbc {
    /**
     * Kept in insertion order. addFrame does no duplicate or null check.
     */
    private List<CANFrame> mFrameList;

    public Dbc() {
        mFrameList = new ArrayList<>();
    }

    public void addFrame(CANFrame frame) {
        this.mFrameList.add(frame);
    }

    /**
     * Returns the live list, so callers can add or remove frames without going through addFrame.
     */
    public List<CANFrame> getFrameList() {
        return mFrameList;
    }

    public static class CANFrame {
        private final String mName;
        private final int mId;
        private final int mDlc;
        private final String mTransmitter;
        private final List<CANSignal> mSignals;

        /**
         * The signals list is stored as given, not copied, so the frame and the code that passed
         * the list share one list.
         */
        CANFrame(String name, int id, int dlc, String transmitter, List<CANSignal> signals) {
            this.mName = name;
            this.mId = id;
            this.mDlc = dlc;
            this.mTransmitter = transmitter;
            this.mSignals = signals;
        }

        /**
         * Appends to that shared list. A frame built after setSignals(null) throws
         * NullPointerException here.
         */
        public void addSignal(CANSignal signal){
            this.mSignals.add(signal);
        }

        public List<CANSignal> getSignals(){
            return mSignals;
        }

        public String getName() {
            return mName;
        }

        public int getId() {
            return mId;
        }

        public int getDlc() {
            return mDlc;
        }

        public String getTransmitter() {
            return mTransmitter;
        }

        /**
         * Fields default to null and 0, and build does no validation. Every call to build passes
         * the same signals list, so two frames built from one Builder share their signals.
         */
        public static class Builder{
            private String mName;
            private int mId;
            private int mDlc;
            private String mTransmitter;

            private List<CANSignal> mSignals;

            /**
             * Creates the empty list up front so a frame built without setSignals can still accept
             * addSignal calls.
             */
            public Builder(){
                this.mSignals = new ArrayList<>();
            }

            public Builder setName(String Name) {
                this.mName = Name;
                return this;
            }

            public Builder setId(int id) {
                this.mId = id;
                return this;
            }

            public Builder setDlc(int dlc) {
                this.mDlc = dlc;
                return this;
            }

            public Builder setTransmitter(String transmitter) {
                this.mTransmitter = transmitter;
                return this;
            }

            public Builder setSignals(List<CANSignal> signals) {
                this.mSignals = signals;
                return this;
            }

            public CANFrame build(){
                return new CANFrame(mName, mId, mDlc, mTransmitter, mSignals);
            }
        }

    }


    public static class CANSignal {
        private final String mName;
        private final int mStartBit;
        private final int mSignalSize;
        private final boolean mIsLittleEndian;
        private final boolean mIsSigned;
        private final double mFactor;
        private final double mOffset;
        private final double mMin;
        private final double mMax;
        private final String mUnit;
        private final String mReceiver;

        /**
         * Private, so signals can only come from Builder.build.
         */
        private CANSignal(String name, int startBit, int signalSize, boolean isLittleEndian, boolean isSigned, double factor, double offset, double min, double max, String unit, String receiver) {
            this.mName = name;
            this.mSignalSize = signalSize;
            this.mIsLittleEndian = isLittleEndian;
            this.mIsSigned = isSigned;
            this.mFactor = factor;
            this.mOffset = offset;
            this.mMin = min;
            this.mMax = max;
            this.mUnit = unit;
            this.mReceiver = receiver;
            // Must come after the assignments above, because calculateStartBit reads
            // mIsLittleEndian and mSignalSize, which are false and 0 until those lines have run.
            this.mStartBit = calculateStartBit(startBit);
        }

        /**
         * Example with startBit 7 and size 8: lastBit = 0+7 = 7, so 7-8+1 = 0 is returned. Example
         * with startBit 15 and size 16: lastBit = 15, so 0+8+8 = 16 is returned.
         */
        private int calculateStartBit(int startBit) {
            if(!mIsLittleEndian) {
                int lastBit = 7 - (startBit % 8) + (this.mSignalSize-1);
                if(lastBit < 8) {
                    return startBit - this.mSignalSize + 1;
                } else {
                    //Min val is 8, right value is 15
                    //Max val is 15, right value is 8
                    return 7 - (lastBit % 8) + ((lastBit / 8) * 8) + ((startBit / 8) * 8);
                }
            }
            return startBit;
        }

        public String getName() {
            return mName;
        }

        public int getStartBit() {
            // Returns the translated value, which for non-little-endian signals differs from the
            // one given to Builder.setStartBit.
            return mStartBit;
        }

        public int getSignalSize() {
            return mSignalSize;
        }

        public boolean isLittleEndian() {
            return mIsLittleEndian;
        }

        public boolean isSigned() {
            return mIsSigned;
        }

        public double getFactor() {
            return mFactor;
        }

        public double getOffset() {
            return mOffset;
        }

        public double getMin() {
            return mMin;
        }

        public double getMax() {
            return mMax;
        }

        public String getUnit() {
            return mUnit;
        }

        public String getReceiver() {
            return mReceiver;
        }

        /**
         * mIsLittleEndian defaults to false, so a signal built without setIsLittleEndian(true) has
         * its start bit translated. No field is validated.
         */
        public static class Builder{
            private String mName;
            private int mStartBit;
            private int mSignalSize;
            private boolean mIsLittleEndian;
            private boolean mIsSigned;
            private double mFactor;
            private double mOffset;
            private double mMin;
            private double mMax;
            private String mUnit;
            private String mReceiver;

            public Builder setName(String mName) {
                this.mName = mName;
                return this;
            }

            public Builder setStartBit(int mStartBit) {
                this.mStartBit = mStartBit;
                return this;
            }

            public Builder setSignalSize(int mSignalSize) {
                this.mSignalSize = mSignalSize;
                return this;
            }

            public Builder setIsLittleEndian(boolean mIsLittleEndian) {
                this.mIsLittleEndian = mIsLittleEndian;
                return this;
            }

            public Builder setIsSigned(boolean mIsSigned) {
                this.mIsSigned = mIsSigned;
                return this;
            }

            public Builder setFactor(double mFactor) {
                this.mFactor = mFactor;
                return this;
            }

            public Builder setOffset(double mOffset) {
                this.mOffset = mOffset;
                return this;
            }

            public Builder setMin(double mMin) {
                this.mMin = mMin;
                return this;
            }

            public Builder setMax(double mMax) {
                this.mMax = mMax;
                return this;
            }

            public Builder setUnit(String mUnit) {
                this.mUnit = mUnit;
                return this;
            }

            public Builder setReceiver(String mReceiver) {
                this.mReceiver = mReceiver;
                return this;
            }

            public CANSignal build(){
                return new CANSignal(mName, mStartBit, mSignalSize, mIsLittleEndian, mIsSigned, mFactor, mOffset,
                       mMin, mMax, mUnit, mReceiver);
            }

        }
    }

}
