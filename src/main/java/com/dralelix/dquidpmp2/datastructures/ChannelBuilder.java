/*
 * Collects the fields of one channel entry, checks each one, and turns them into a JSONStructure
 * Channel. Each setter throws JsonFileisNotValidException when it rejects a value and returns the
 * builder so calls can be chained. createChannel first rewrites the start bit for any endian value
 * other than 1, using the current len, and then lets the Channel constructor copy every getter. So
 * setEndian and setLen must run before createChannel if the start bit translation is to use them.
 * Fields that are never set stay 0.
 */
package com.dralelix.dquidpmp2.datastructures;

import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;

public class ChannelBuilder {
    private short endian;
    private short type;
    private short id;
    private int len;
    private short isSigned;
    private int messageId;
    private int startBit;

    public short getEndian() {
        return endian;
    }

    public short getType() {
        return type;
    }

    public short getId() {
        return id;
    }

    public int getLen() {
        return len;
    }

    public short getIsSigned() {
        return isSigned;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getStartBit() {
        return startBit;
    }

    /**
     * Only 0 and 1 are accepted. The stored value also decides the start bit translation: 1 leaves
     * the start bit as given, and 0 rewrites it.
     */
    public ChannelBuilder setEndian(int endian) throws JsonFileisNotValidException {
        if(endian == 0 || endian == 1) {
            this.endian = (short) endian;
        } else {
            throw new JsonFileisNotValidException("Channel endian is not valid!" + "Value: " + endian);
        }
        return this;
    }

    /**
     * Only 0 passes, so a successful call always stores 0. Any other value throws and leaves the
     * field as it was.
     */
    public ChannelBuilder setType(int type) throws JsonFileisNotValidException {
        if(type == 0) {
            this.type = (short) type;
        } else {
            throw new JsonFileisNotValidException("Channel type is not valid!" + "Value: " + type);
        }
        return this;
    }

    /**
     * Like setType, only 0 passes.
     */
    public ChannelBuilder setId(int id) throws JsonFileisNotValidException {
        if(id == 0) {
            this.id = (short) id;
        } else {
            throw new JsonFileisNotValidException("Channel id is not valid!" + "Value: " + id);
        }
        return this;
    }

    /**
     * Zero is accepted and negative lengths throw. The stored length feeds calculateStartBit.
     */
    public ChannelBuilder setLen(int len) throws JsonFileisNotValidException {
        if(len >= 0) {
            this.len = len;
        } else {
            throw new JsonFileisNotValidException("Channel len is not valid!" + "Value: " + len);
        }
        return this;
    }

    public ChannelBuilder setIsSigned(int isSigned) throws JsonFileisNotValidException {
        if(isSigned == 0 || isSigned == 1) {
            this.isSigned = (short) isSigned;
        } else {
            throw new JsonFileisNotValidException("Channel isSigned is not valid!" + "Value: " + isSigned);
        }
        return this;
    }

    public ChannelBuilder setMessageId(int messageId) throws JsonFileisNotValidException {
        if(messageId >= 0) {
            this.messageId = messageId;
        } else {
            throw new JsonFileisNotValidException("Channel messageID is not valid!" + "Value: " + messageId);
        }
        return this;
    }

    public ChannelBuilder setStartBit(int startBit) throws JsonFileisNotValidException {
        if(startBit >= 0) {
            this.startBit = startBit;
        } else {
            throw new JsonFileisNotValidException("Channel startBit is not valid!" + "Value: " + startBit);
        }
        return this;
    }

    public JSONStructure.ObjectProperty.Channel createChannel() {
        // Overwrites the builder's own startBit before the Channel copies it through getStartBit.
        // A second call would therefore translate the already translated value again.
        startBit = calculateStartBit(startBit);
        return new JSONStructure.ObjectProperty.Channel(this);
    }

    /**
     * Calculate/translate the startBit if endian != 1
     * @param startBit the start bit as read from the configuration
     * @return the right startBit value
     */
    private int calculateStartBit(int startBit) {
        if(this.endian != 1) {
            // Example with startBit 3 and len 4: lastBit = 7-3+3 = 7, which is below 8, so 3-4+1 =
            // 0 is returned.
            int lastBit = 7 - (startBit % 8) + (this.len-1);
            // Example with startBit 7 and len 16: lastBit = 0+15 = 15, so the else branch returns
            // 7-7+8+0 = 8.
            if(lastBit < 8) {
                return startBit - this.len + 1;
            } else {
                //Min val is 8, right value is 15
                //Max val is 15, right value is 8
                return 7 - (lastBit % 8) + ((lastBit / 8) * 8) + ((startBit / 8) * 8);
            }
        }
        return startBit;
    }
}
