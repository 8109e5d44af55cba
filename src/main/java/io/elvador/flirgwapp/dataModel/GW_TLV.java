/*
 * Builds and parses the gateway's command frames: a two-byte command id followed by a payload,
 * which may be 3DES-encrypted through GwDataCompressHelper. toBytes puts a four-byte big-endian
 * length in front and takes the id from toCmdId. from expects that length already removed and maps
 * the id back with fromCmdId. Both directions apply the same test for encryption: a helper must be
 * set and the type must not be one of the two OTA commands or their two responses. That way both
 * ends agree on which frames carry the extra original-length field.
 */
package io.elvador.flirgwapp.dataModel;

import io.elvador.flirgwapp.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class GW_TLV {
    CMD_TYPE type;
    /**
     * Plain payload bytes, never the ciphertext. Null means the frame carries only the id; in the
     * encrypted form it carries the id plus a zero original length.
     */
    byte[] payload = null;
    /**
     * Null means frames are written and read in plain form. Set it through setDataCompressHelper
     * or pass it to from.
     */
    GwDataCompressHelper dataCompress= null;

    /**
     * Enum order has no effect on the wire. Ids come only from the switch in toCmdId and the chain
     * in fromCmdId, and both must be kept in step when a value is added.
     */
    enum CMD_TYPE{
        CMD_NONE,
        CMD_SEND_PROTOCOL_CHECK,
        CMD_SEND_TIME_SYNC,
        CMD_SEND_SEARCH_SENSORS,
        CMD_SEND_SET_INSTALLED_SENSORS,
        CMD_SEND_GET_INSTALLED_SENSORS,
        CMD_SEND_GET_UPDATED_SENSORS_DATA,
        CMD_SEND_MQTT_INFO,
        CMD_SEND_READ_HIS_LIST,
        CMD_SEND_READ_HIS_DATA,
        CMD_SETUP_OTA_FUNCTION,
        CMD_SEND_OTA_DATA,
        CMD_SEND_MQTT_DISCONNECT,

        CMD_RSP_PROTOCOL_CHECK,
        CMD_RSP_TIME_SYNC,
        CMD_RSP_SEARCH_SENSROS_RESULT,
        CMD_RSP_SET_INSTALLED_SENSORS,
        CMD_RSP_GET_INSTALLED_SENSORS,
        CMD_RSP_GET_UPDATED_SENSORS_DATA,
        CMD_RSP_MQTT_SET_RESULT,
        CMD_RSP_READ_HIS_LIST,
        CMD_RSP_READ_HIS_DATA,
        CMD_RSP_OTA_SETUP_RESULT,
        CMD_RSP_SEND_OTA_DATA_RESULT,
        CMD_RSP_SEND_MQTT_DISCONNECT_RESULT,
    }

    /**
     * Serialises as [4-byte big-endian length][2-byte id][body], where the length counts the id
     * and body but not itself. Plain example: a 5-byte payload gives length 7 and an 11-byte
     * array.
     */
    byte[] toBytes(){
        // OTA commands and their responses are always sent unencrypted
        boolean encrypted =dataCompress != null;
        boolean isOtaCommand = type == CMD_TYPE.CMD_SETUP_OTA_FUNCTION || type == CMD_TYPE.CMD_SEND_OTA_DATA;
        encrypted = isOtaCommand ? false :encrypted;
        boolean isOtaResponse = type == CMD_TYPE.CMD_RSP_OTA_SETUP_RESULT || type == CMD_TYPE.CMD_RSP_SEND_OTA_DATA_RESULT;
        encrypted = isOtaResponse ? false :encrypted;
        if(!encrypted){
            // A null payload still yields a valid frame of six bytes: length 2, then the id only.
            int payloadLength = payload!=null? payload.length:0;
            int length = (2+payloadLength);
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            lengthBuffer.putInt(length);
            ByteBuffer outputBuffer = ByteBuffer.allocate(length+4);
            outputBuffer.put(lengthBuffer.array());
            outputBuffer.put(toCmdId(type));
            if(payload!=null)
                outputBuffer.put(payload);
            return outputBuffer.array();
        }
        else{
            // The encrypted body is [2-byte original length][ciphertext]. encrypt zero-pads to
            // 8-byte blocks, so a 5-byte payload becomes 8 bytes of ciphertext, length = 2+2+8 =
            // 12, and the array is 16 bytes. The original length lets from cut the padding off
            // again.
            int originalLength = 0;
            byte[] encryptedData = null;
            if(payload!=null){
                encryptedData = dataCompress.encrypt(payload);
                originalLength  = payload.length;
            }
            int encryptedLength = encryptedData!= null?encryptedData.length:0;
            int length = 2+2+encryptedLength;
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            lengthBuffer.putInt(length);
            ByteBuffer outputBuffer = ByteBuffer.allocate(length+4);
            outputBuffer.put(lengthBuffer.array());
            outputBuffer.put(toCmdId(type));
            outputBuffer.put(ByteUtil.intTo2Bytes(originalLength));
            if(encryptedData!=null)
                outputBuffer.put(encryptedData);
            return outputBuffer.array();
        }
    }

    /**
     * Must be called before toBytes for the frame to be encrypted; passing null switches back to
     * plain form.
     */
    void setDataCompressHelper(GwDataCompressHelper dataCompress){
        this.dataCompress = dataCompress;
    }

    /**
     * Parses a frame whose four leading length bytes are already removed: bytes 0-1 are the id and
     * the rest is the body. An unknown id becomes CMD_NONE and is still decrypted when a helper is
     * given.
     */
    static GW_TLV from(byte[] data, GwDataCompressHelper dataCompress ){
        GW_TLV tlv = new GW_TLV();
        // Arrays.copyOfRange fills positions past the end with zeros, so a one-byte frame yields a
        // zero second id byte rather than an exception.
        tlv.type = fromCmdId(Arrays.copyOfRange(data,0,2));
        boolean isEncrypted = (dataCompress != null);
        boolean isOtaCommand = tlv.type == CMD_TYPE.CMD_SETUP_OTA_FUNCTION || tlv.type == CMD_TYPE.CMD_SEND_OTA_DATA;
        isEncrypted = isOtaCommand ? false :isEncrypted;
        boolean isOtaResponse = tlv.type == CMD_TYPE.CMD_RSP_OTA_SETUP_RESULT || tlv.type == CMD_TYPE.CMD_RSP_SEND_OTA_DATA_RESULT;
        isEncrypted = isOtaResponse ? false :isEncrypted;
        if(!isEncrypted) {
            // A frame of just the id leaves payload null.
            if (data.length > 2)
                tlv.payload = Arrays.copyOfRange(data, 2, data.length);
        }
        else{
            // Bytes 2-3 hold the plaintext length written by toBytes. It is used only to trim the
            // zero padding after decryption.
            int length = ByteUtil.toIntFrom2bytesB(Arrays.copyOfRange(data,2,4));
            // With no bytes after the length field, payload stays null.
            if(data.length>4) {
                byte[] decryptedData = dataCompress.decrypt(Arrays.copyOfRange(data, 4, data.length));
                // Example: original length 5 and 8 decrypted bytes keep the first 5. If decrypt
                // returns fewer bytes than stated, everything it returned is kept. It returns an
                // empty array on cipher errors, and the input unchanged when the length is not a
                // multiple of 8.
                if(decryptedData.length>=length)
                    tlv.payload = Arrays.copyOfRange(decryptedData, 0, length);
                else
                    tlv.payload = decryptedData;
            }
        }
        return tlv;
    }

    /**
     * Inverse of toCmdId. Request ids sit in the low byte (0x0001 to 0x0010) and response ids in
     * the high byte, the same number shifted left by 8, so 0x0100 answers 0x0001. Any other value,
     * including 0x0000, maps to CMD_NONE.
     */
    static CMD_TYPE fromCmdId(byte[] cmd){
        CMD_TYPE t = CMD_TYPE.CMD_NONE;
        int id = ((cmd[0]<<8) | cmd[1]);
        if(id == 1 ){
            t = CMD_TYPE.CMD_SEND_PROTOCOL_CHECK;
        }
        else if(id == 0x2){
            t = CMD_TYPE.CMD_SEND_TIME_SYNC;
        }
        else if(id == 0x3){
            t = CMD_TYPE.CMD_SEND_SEARCH_SENSORS;
        }
        else if(id == 0x4){
            t = CMD_TYPE.CMD_SEND_SET_INSTALLED_SENSORS;
        }
        else if(id == 0x5){
            t = CMD_TYPE.CMD_SEND_GET_INSTALLED_SENSORS;
        }
        else if(id == 0x6){
            t = CMD_TYPE.CMD_SEND_GET_UPDATED_SENSORS_DATA;
        }
        else if(id == 0xB){
            t = CMD_TYPE.CMD_SEND_MQTT_INFO;
        }
        else if(id == 0xC){
            t = CMD_TYPE.CMD_SEND_READ_HIS_LIST;
        }
        else if(id == 0xD){
            t = CMD_TYPE.CMD_SEND_READ_HIS_DATA;
        }
        else if(id == 0xE){
            t = CMD_TYPE.CMD_SETUP_OTA_FUNCTION;
        }
        else if(id == 0xF){
            t = CMD_TYPE.CMD_SEND_OTA_DATA;
        }
        else if(id == 0x10){
            t = CMD_TYPE.CMD_SEND_MQTT_DISCONNECT;
        }
        else if( id == 0x100){
            t = CMD_TYPE.CMD_RSP_PROTOCOL_CHECK;
        }
        else if( id == 0x200){
            t = CMD_TYPE.CMD_RSP_TIME_SYNC;
        }
        else if( id == 0x300){
            t = CMD_TYPE.CMD_RSP_SEARCH_SENSROS_RESULT;
        }
        else if( id == 0x400){
            t = CMD_TYPE.CMD_RSP_SET_INSTALLED_SENSORS;
        }
        else if( id == 0x500){
            t = CMD_TYPE.CMD_RSP_GET_INSTALLED_SENSORS;
        }
        else if( id == 0x600){
            t = CMD_TYPE.CMD_RSP_GET_UPDATED_SENSORS_DATA;
        }
        else if( id == 0xB00){
            t = CMD_TYPE.CMD_RSP_MQTT_SET_RESULT;
        }
        else if( id == 0xC00){
            t = CMD_TYPE.CMD_RSP_READ_HIS_LIST;
        }
        else if( id == 0xD00){
            t = CMD_TYPE.CMD_RSP_READ_HIS_DATA;
        }
        else if( id == 0xE00){
            t = CMD_TYPE.CMD_RSP_OTA_SETUP_RESULT;
        }
        else if( id == 0xF00){
            t = CMD_TYPE.CMD_RSP_SEND_OTA_DATA_RESULT;
        }
        else if( id == 0x1000){
            t = CMD_TYPE.CMD_RSP_SEND_MQTT_DISCONNECT_RESULT;
        }
        return t;
    }

    /**
     * Returns the two-byte id with byte 0 written first on the wire. CMD_NONE, and any type
     * without a case, gives 0x0000, which fromCmdId reads back as CMD_NONE.
     */
    static byte[] toCmdId(CMD_TYPE type){
        byte[] cmd = new byte[2];
        switch (type){
            case CMD_SEND_PROTOCOL_CHECK:
                cmd[0]=0x00;
                cmd[1]=0x01;
                break;
            case CMD_SEND_TIME_SYNC:
                cmd[0]=0x00;
                cmd[1]=0x02;
                break;
            case CMD_SEND_SEARCH_SENSORS:
                cmd[0]=0x00;
                cmd[1]=0x03;
                break;
            case CMD_SEND_SET_INSTALLED_SENSORS:
                cmd[0]=0x00;
                cmd[1]=0x04;
                break;
            case CMD_SEND_GET_INSTALLED_SENSORS:
                cmd[0]=0x00;
                cmd[1]=0x05;
                break;
            case CMD_SEND_GET_UPDATED_SENSORS_DATA:
                cmd[0]=0x00;
                cmd[1]=0x06;
                break;
            case CMD_SEND_MQTT_INFO:
                cmd[0]=0x00;
                cmd[1]=0xB;
                break;
            case CMD_SEND_READ_HIS_LIST:
                cmd[0]=0x00;
                cmd[1]=0xC;
                break;
            case CMD_SEND_READ_HIS_DATA:
                cmd[0]=0x00;
                cmd[1]=0xD;
                break;
            case CMD_SETUP_OTA_FUNCTION:
                cmd[0]=0x00;
                cmd[1]=0xE;
                break;
            case CMD_SEND_OTA_DATA:
                cmd[0]=0x00;
                cmd[1]=0xF;
                break;
            case CMD_SEND_MQTT_DISCONNECT:
                cmd[0]=0x00;
                cmd[1]=0x10;
                break;

            case CMD_RSP_PROTOCOL_CHECK:
                cmd[0]=0x01;
                cmd[1]=0x00;
                break;
            case CMD_RSP_TIME_SYNC:
                cmd[0]=0x02;
                cmd[1]=0x00;
                break;
            case CMD_RSP_SEARCH_SENSROS_RESULT:
                cmd[0]=0x03;
                cmd[1]=0x00;
                break;
            case CMD_RSP_SET_INSTALLED_SENSORS:
                cmd[0]=0x04;
                cmd[1]=0x00;
                break;
            case CMD_RSP_GET_INSTALLED_SENSORS:
                cmd[0]=0x05;
                cmd[1]=0x00;
                break;
            case CMD_RSP_GET_UPDATED_SENSORS_DATA:
                cmd[0]=0x06;
                cmd[1]=0x00;
                break;
            case CMD_RSP_MQTT_SET_RESULT:
                cmd[0]=0x0B;
                cmd[1]=0x00;
                break;
            case CMD_RSP_READ_HIS_LIST:
                cmd[0]=0x0C;
                cmd[1]=0x00;
                break;
            case CMD_RSP_READ_HIS_DATA:
                cmd[0]=0x0D;
                cmd[1]=0x00;
                break;
            case CMD_RSP_OTA_SETUP_RESULT:
                cmd[0]=0x0E;
                cmd[1]=0x00;
                break;
            case CMD_RSP_SEND_OTA_DATA_RESULT:
                cmd[0]=0x0F;
                cmd[1]=0x00;
                break;
            case CMD_RSP_SEND_MQTT_DISCONNECT_RESULT:
                cmd[0]=0x10;
                cmd[1]=0x00;
                break;
            default:
                cmd[0]=0x00;
                cmd[1]=0x00;
                break;
        }
        return cmd;
    }
}
