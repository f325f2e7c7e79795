/*
 * Holds a parsed JSON configuration in memory as a tree. A JSONStructure lists ObjectProperty
 * entries, and each entry has a unit, a name, a PropertyReadConf and a Channel. A PropertyReadConf
 * holds ConversionFormula entries, and each formula holds a FirstOperand and a SecondOperand.
 * Every node's constructor takes the matching builder from this package and reads its getters
 * once. No node has setters, so the values stay as the builder held them at that moment, and lists
 * are kept by reference rather than copied.
 */
package com.dralelix.dquidpmp2.datastructures;

import java.util.ArrayList;
import java.util.List;

public class JSONStructure {
    /**
     * Kept in insertion order. addObjectProperty does no duplicate or null check.
     */
    private List<ObjectProperty> mListOfObjectProperties;


    public JSONStructure() {
        mListOfObjectProperties = new ArrayList<>();
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<ObjectProperty> getObjectProperties() {
        return this.mListOfObjectProperties;
    }


    public void addObjectProperty(ObjectProperty op) {
        mListOfObjectProperties.add(op);
    }


    public static class ObjectProperty {
        private String mPropertyUm;
        private String mPropertyName;
        private PropertyReadConf mPropertyReadConf;
        private Channel mChannel;

        /**
         * Protected, so code outside this package and its subclasses goes through
         * ObjectPropertyBuilder.createObjectProperty. Nothing is checked here, so a null read
         * configuration or channel is stored as null.
         */
        protected ObjectProperty(ObjectPropertyBuilder builder){
            this.mPropertyUm  = builder.getPropertyUm();
            this.mPropertyName = builder.getmPropertyName();
            this.mPropertyReadConf = builder.getmPropertyReadConf();
            this.mChannel = builder.getmChannel();
        }

        public String getPropertyUm() {
            return mPropertyUm;
        }

        public String getPropertyName() {
            return mPropertyName;
        }

        public PropertyReadConf getPropertyReadConf() {
            return mPropertyReadConf;
        }

        public Channel getChannel() {
            return mChannel;
        }

        public static class Channel {
            private short mEndian;
            private short mType;
            private short mId;
            private int mLen;
            private short mIsSigned;
            private int mMessageId;
            private int mStartBit;

            /**
             * mStartBit receives whatever ChannelBuilder holds at this moment. Through
             * createChannel that is the translated value; when this constructor is called directly
             * it is the raw one.
             */
            public Channel(ChannelBuilder builder) {
                this.mEndian = builder.getEndian();
                this.mType = builder.getType();
                this.mId = builder.getId();
                this.mLen = builder.getLen();
                this.mIsSigned = builder.getIsSigned();
                this.mMessageId = builder.getMessageId();
                this.mStartBit = builder.getStartBit();
            }

            public short getEndian() {
                return mEndian;
            }

            public short getType() {
                return mType;
            }

            public short getId() {
                return mId;
            }

            public int getLen() {
                return mLen;
            }

            public short getIsSigned() {
                return mIsSigned;
            }

            public int getMessageId() {
                return mMessageId;
            }

            public int getStartBit() {
                return mStartBit;
            }
        }


        public static class PropertyReadConf {
            private String mPropertyVisibility;
            private List<ConversionFormula> mConversionFormulas;
            private short mPayloadLen;
            private short mIdentifier;
            private short mDataType;

            /**
             * The formulas list is stored by reference, so later changes to the list given to
             * PropertyReadConfBuilder also show up here.
             */
            public PropertyReadConf(PropertyReadConfBuilder builder) {
                this.mPropertyVisibility = builder.getPropertyVisibility();
                this.mConversionFormulas = builder.getConversionFormulas();
                this.mPayloadLen = builder.getPayloadLen();
                this.mIdentifier = builder.getIdentifier();
                this.mDataType = builder.getDataType();
            }

            public String getPropertyVisibility() {
                return mPropertyVisibility;
            }

            public List<ConversionFormula> getConversionFormulas() {
                return mConversionFormulas;
            }

            public short getPayloadLen() {
                return mPayloadLen;
            }

            public short getIdentifier() {
                return mIdentifier;
            }

            public short getDataType() {
                return mDataType;
            }

            public static class ConversionFormula {
                private FirstOperand mFirstOperand;
                private short mOperator;
                private SecondOperand mSecondOperand;
                private String mResultKey;

                /**
                 * Either operand may be null, since ConversionFormulaBuilder does not check them.
                 */
                public ConversionFormula(ConversionFormulaBuilder builder) {
                    this.mFirstOperand = builder.getFirstOperand();
                    this.mOperator = builder.getOperator();
                    this.mSecondOperand = builder.getSecondOperand();
                    this.mResultKey = builder.getResultKey();
                }

                public FirstOperand getFirstOperand() {
                    return mFirstOperand;
                }

                public short getOperator() {
                    return mOperator;
                }

                public SecondOperand getSecondOperand() {
                    return mSecondOperand;
                }

                public String getResultKey() {
                    return mResultKey;
                }

                public static class SecondOperand {
                    private short mType;
                    private int mValue;

                    /**
                     * mType is 1 when the builder's setType succeeded and 0 if setType was never
                     * called.
                     */
                    public SecondOperand(SecondOperandBuilder builder) {
                        this.mType = builder.getType();
                        this.mValue = builder.getValue();
                    }

                    public short getType() {
                        return mType;
                    }

                    public int getValue() {
                        return mValue;
                    }
                }

                public static class FirstOperand {
                    private short mType;
                    private String mValue;

                    /**
                     * mValue is null if setValue was never called. Otherwise it is one of the two
                     * strings FirstOperandBuilder accepts.
                     */
                    public FirstOperand(FirstOperandBuilder builder) {
                        this.mType = builder.getType();
                        this.mValue = builder.getValue();
                    }

                    public short getType() {
                        return mType;
                    }

                    public String getValue() {
                        return mValue;
                    }
                }
            }
        }
    }
}
