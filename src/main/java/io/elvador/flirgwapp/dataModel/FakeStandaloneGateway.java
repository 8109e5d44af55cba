/*
 * Serves a gateway over loopback TCP. An accept thread spawns one reader thread per connection.
 * Each reader reassembles length-prefixed frames, decodes them as GW_TLV with the id-keyed helper
 * and posts them to msgHandler. On that single thread, packetReceived points socket at the
 * requesting connection and dispatches by command type. The handlers change installList,
 * notInstallList, records, mqttInfo, version and otaLength, then answer through doWrite. Sample
 * records come from the static produceRecord, which FakeMqttHandler also calls. Every record is
 * kept in records, and historyFiles groups them by hour for the history commands.
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.elvador.flirgwapp.util.ByteUtil;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a gateway device: serves the gateway GATEWAY_ID on 127.0.0.1:27787 with the
 * app's framing (GW_TLV, 3DES through GwDataCompressHelper keyed by the id; OTA commands plain).
 * Its sensors' samples are computed (sines with noise); every record it produces is also kept as
 * its history, one file an hour.
 */
public class FakeStandaloneGateway {
    final int PORT = 27787;
    final String TAG = "FakeStandaloneGateway";
    /** Starts with GwBleScanner's prefix, so a BLE stand-in can advertise it. */
    public static final String GATEWAY_ID = "GW650001";
    private static final int SAMPLE_COUNT = 160;
    /**
     * Header of 3 magic + 6 name + 8 ts + 2 temperature + 1 power + 2 signal + 2 count = 24 bytes,
     * plus 160 × 6 sample bytes, gives 984.
     */
    private static final int RECORD_SIZE = 24 + SAMPLE_COUNT * 6;
    private static final long HOUR_MS = 3600 * 1000;
    private ServerSocket serverSocket;
    private Socket socket;
    /**
     * Set once by run(). getMqttInfo reads it, so run() must come first.
     */
    static FakeStandaloneGateway gateway;

    final GwDataCompressHelper dataCompressHelper = new GwDataCompressHelper(GATEWAY_ID);
    static final Random random = new Random();
    /** Every record produced so far, oldest first. */
    final List<byte[]> records = new ArrayList<>();
    /**
     * Reported by the protocol check. It becomes 109 once OTA data reaches otaLength.
     */
    int version = 108;
    /**
     * Total image size from the last OTA setup command. handleOtaData compares offsets against it.
     */
    int otaLength;
    /** "ip:port user" from the last MQTT_INFO, null once cleared. */
    String mqttInfo;

    /**
     * Names currently installed, 6 characters each. Sample requests and the start-up history
     * iterate over it.
     */
    List<String> installList = new ArrayList<>();
    /**
     * Names a search reports. It starts out including the installed ones.
     */
    List<String> notInstallList = new ArrayList<>();

    public static void run() {
        if (gateway != null) return;
        gateway = new FakeStandaloneGateway();
    }

    public static String getMqttInfo() {
        return gateway.mqttInfo;
    }


    /**
     * The lists are filled first because the history loop below iterates over installList.
     */
    FakeStandaloneGateway() {
        installList.add("ABCDE0");
        installList.add("ABCDE1");
        notInstallList.add("ABCDE0");
        notInstallList.add("ABCDE1");
        notInstallList.add("ABCDE2");
        notInstallList.add("ABCDE3");

        // the past eight hours, one record every ten minutes
        long now = System.currentTimeMillis();
        // 8 h at 10-minute steps gives 48 timestamps × 2 installed sensors = 96 records, oldest
        // first.
        for (long ts = now - 8 * HOUR_MS; ts < now; ts += 10 * 60 * 1000) {
            for (String name : installList) {
                records.add(produceRecord(name, ts));
            }
        }

        // msgHandler is assigned before the server thread starts, so no reader can post to a null
        // handler.
        HandlerThread thread = new HandlerThread("MyHandlerThread");
        thread.start();
        msgHandler = new Handler(thread.getLooper());

        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serverThreadLoop();
            }
        });
        serverThread.start();
    }


    Handler msgHandler;

    void serverThreadLoop() {
        try {
            serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            Log.e(TAG, "TCP server created, port:" + PORT);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Each client gets its own reader thread. Accept errors are logged and the loop keeps
        // accepting.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final Socket client = serverSocket.accept();
                client.setTcpNoDelay(true);
                Thread readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readSocketLoop(client);
                    }
                });
                readThread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void readSocketLoop(final Socket client) {
        final DataInputStream dis;
        try {
            dis = new DataInputStream(client.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getInputStream failed:" + e.toString());
            return;
        }
        byte[] tempRecvBuffer = new byte[8192];
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // a packet left after the one taken out may be whole already: it goes before the next read
        boolean packetLeft = false;
        while (true) {

            int recvLength = 0;
            try {
                // When a leftover is pending, nothing is read. A length of 0 appends nothing, and
                // the loop goes straight to parsing.
                recvLength = packetLeft ? 0 : dis.read(tempRecvBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "e:" + e.toString());
                break;
            }
            packetLeft = false;
            // -1 means the peer closed the stream, so the loop ends and the socket is closed
            // below.
            if (recvLength < 0) {
                break;
            }
            os.write(tempRecvBuffer, 0, recvLength);

            // Fewer than 6 bytes cannot yet hold the 4-byte length plus content, so the bytes stay
            // buffered and the loop reads more.
            if (os.size() < 6) {
                Log.e(TAG, "receive too less bytes");
                continue;
            }

            // packet layout: 4-byte big-endian content length followed by the TLV content
            byte[] tempBytes = os.toByteArray();
            // For example, bytes 00 00 00 10 give contentLength 16, so a whole frame needs 20
            // bytes.
            ByteBuffer lengthBuffer = ByteBuffer.wrap(tempBytes, 0, 4).order(ByteOrder.BIG_ENDIAN);
            int contentLength = lengthBuffer.getInt();


            // The frame is incomplete. os is not reset, so the next read appends to what is
            // already buffered.
            if (tempBytes.length - 4 < contentLength) {
                Log.e(TAG, String.format("byte length < contentLength, continue read data, %d < %d", tempBytes.length - 4, contentLength));
                continue;
            }
            byte[] subBytes = Arrays.copyOfRange(tempBytes, 4, 4 + contentLength);
            // Bytes past this frame belong to the next one. They are put back into os and parsed
            // before any further read.
            os.reset();
            if (tempBytes.length > 4 + contentLength) {
                byte[] leftBytes = Arrays.copyOfRange(tempBytes, 4 + contentLength, tempBytes.length);
                try {
                    os.write(leftBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "e:" + e.toString());
                    return;
                }
                packetLeft = true;
            }

            final GW_TLV tlv = GW_TLV.from(subBytes, dataCompressHelper);
            // A frame that does not decode is dropped, but the connection stays open for the next
            // one.
            if (tlv == null) {
                Log.e(TAG, "Parse tlv from buffer failed:" + Arrays.toString(subBytes));
                continue;
            }

            // Processing happens on msgHandler in arrival order, so all state changes happen on
            // one thread.
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    // replies go to the connection the request came on
                    socket = client;
                    packetReceived(tlv);
                }
            });
        }

        Log.e(TAG, "socket close");
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command types not listed here get no reply.
     */
    void packetReceived(GW_TLV tlv) {
        Log.e(TAG, "packetReceived:" + tlv.type);

        if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_PROTOCOL_CHECK) {
            handleProtocolCheck();
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_SEARCH_SENSORS) {
            handleSearchSensors();
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_SET_INSTALLED_SENSORS) {
            handleSetInstallSensors(tlv);
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_GET_INSTALLED_SENSORS) {
            handleGetInstallSensors();
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_GET_UPDATED_SENSORS_DATA) {
            handleGetUpdatedSensorsData();
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_TIME_SYNC) {
            // The request payload is not read. The reply is always a single 1 byte.
            reply(GW_TLV.CMD_TYPE.CMD_RSP_TIME_SYNC, new byte[]{1});
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_MQTT_INFO) {
            handleMqttInfo(tlv.payload);
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_MQTT_DISCONNECT) {
            // getMqttInfo returns null from now on.
            mqttInfo = null;
            reply(GW_TLV.CMD_TYPE.CMD_RSP_SEND_MQTT_DISCONNECT_RESULT, new byte[]{1});
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_READ_HIS_LIST) {
            handleReadHisList();
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_READ_HIS_DATA) {
            handleReadHisData(tlv.payload);
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SETUP_OTA_FUNCTION) {
            // Reads the total length from payload bytes 2..5, big-endian. Bytes 0..1 are not read.
            otaLength = ByteUtil.toIntFrom4bytesB(Arrays.copyOfRange(tlv.payload, 2, 6));
            reply(GW_TLV.CMD_TYPE.CMD_RSP_OTA_SETUP_RESULT, new byte[]{1});
        } else if (tlv.type == GW_TLV.CMD_TYPE.CMD_SEND_OTA_DATA) {
            handleOtaData(tlv.payload);
        }
    }

    void reply(GW_TLV.CMD_TYPE type, byte[] payload) {
        doWrite(frame(type, payload));
    }

    /**
     * Kept separate from reply so that handleGetUpdatedSensorsData can join several frames into
     * one write. The helper is attached so that toBytes encodes with the gateway id's key.
     */
    byte[] frame(GW_TLV.CMD_TYPE type, byte[] payload) {
        GW_TLV respTlv = new GW_TLV();
        respTlv.type = type;
        respTlv.payload = payload;
        respTlv.setDataCompressHelper(dataCompressHelper);
        return respTlv.toBytes();
    }

    // [ip 4][port u16 BE][user length][user][password length][password]
    void handleMqttInfo(byte[] data) {
        int userLength = data[6] & 0xFF;
        mqttInfo = String.format("%d.%d.%d.%d:%d %s", data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF,
                ByteUtil.toIntFrom2bytesB(Arrays.copyOfRange(data, 4, 6)),
                StrUtil.toUTF8String(Arrays.copyOfRange(data, 7, 7 + userLength)));
        reply(GW_TLV.CMD_TYPE.CMD_RSP_MQTT_SET_RESULT, new byte[]{1});
    }

    // history files: the records of each hour, named by the hour's start
    TreeMap<Long, List<byte[]>> historyFiles() {
        // Rebuilt from records on every call. A TreeMap keeps the hours in ascending order.
        TreeMap<Long, List<byte[]>> files = new TreeMap<>();
        for (byte[] record : records) {
            // The timestamp sits at offset 9, after 3 magic bytes and the 6-byte name.
            long ts = ByteBuffer.wrap(record, 9, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // Rounds down to the hour start. For example, ts 7,300,000 minus 7,300,000 % 3,600,000
            // = 100,000 gives 7,200,000.
            long name = ts - ts % HOUR_MS;
            if (!files.containsKey(name)) files.put(name, new ArrayList<byte[]>());
            files.get(name).add(record);
        }
        return files;
    }

    // [count][count x (name u64 BE)(size u32 BE)]
    void handleReadHisList() {
        TreeMap<Long, List<byte[]>> files = historyFiles();
        // One count byte plus 12 bytes per file. ByteBuffer's default big-endian order writes the
        // name and size.
        ByteBuffer buffer = ByteBuffer.allocate(1 + files.size() * 12);
        buffer.put((byte) files.size());
        for (Long name : files.keySet()) {
            buffer.putLong(name);
            // Size in bytes. For example, an hour holding 12 records reports 12 × 984 = 11,808.
            buffer.putInt(files.get(name).size() * RECORD_SIZE);
        }
        reply(GW_TLV.CMD_TYPE.CMD_RSP_READ_HIS_LIST, buffer.array());
    }

    // request [name 8][offset u32 BE][length u16 BE]; reply [name 8][offset u32 BE][record]
    void handleReadHisData(byte[] data) {
        // Big-endian by ByteBuffer default. The requested length at bytes 12..13 is not read, and
        // exactly one record is returned.
        long name = ByteBuffer.wrap(data, 0, 8).getLong();
        int offset = ByteUtil.toIntFrom4bytesB(Arrays.copyOfRange(data, 8, 12));
        List<byte[]> file = historyFiles().get(name);
        // The offset picks a record by integer division: 1968 / 984 = index 2. An unknown name or
        // an index past the end sends no reply at all.
        if (file == null || offset / RECORD_SIZE >= file.size()) {
            Log.e(TAG, "no history record at " + name + "/" + offset);
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(12 + RECORD_SIZE);
        // The reply echoes the request's name and offset so the reader can match it.
        buffer.put(data, 0, 12);
        buffer.put(file.get(offset / RECORD_SIZE));
        reply(GW_TLV.CMD_TYPE.CMD_RSP_READ_HIS_DATA, buffer.array());
    }

    // [offset u32 BE][crc u16 BE][chunk]; the reply names the next offset, the same one again
    // when the chunk fails its check
    void handleOtaData(byte[] data) {
        int offset = ByteUtil.toIntFrom4bytesB(Arrays.copyOfRange(data, 0, 4));
        int crc = ByteUtil.toIntFrom2bytesB(Arrays.copyOfRange(data, 4, 6));
        byte[] chunk = Arrays.copyOfRange(data, 6, data.length);
        int nextOffset = offset;
        // On a CRC mismatch, nextOffset stays at offset, which asks for the same chunk again.
        if (ByteUtil.genCrc16(chunk) == crc) {
            nextOffset = offset + chunk.length;
        }
        // For example, with otaLength 1000, a valid 100-byte chunk at offset 900 gives 1000. The
        // version switches to 109, and the next protocol check reports it.
        if (nextOffset >= otaLength) {
            version = 109;
        }
        reply(GW_TLV.CMD_TYPE.CMD_RSP_SEND_OTA_DATA_RESULT, ByteUtil.intTo4BytesB(nextOffset));
    }

    /**
     * One sample packet as FLIRVSensorData.fillData reads it: 55 AA CA, the 6-character id, ts
     * (int64 LE), temperature (int16 LE, 1/128 C), power, signal (int16 LE), the sample count
     * (int16 LE), then x, y, z (int16 LE, 0.00098 g) for each sample at 1600 Hz.
     */
    static byte[] produceRecord(String name, long ts) {
        // Picks one of four phases and frequency sets from the name, so each sensor's waveform is
        // stable across calls.
        int n = Math.abs(name.hashCode()) % 4;
        // level swings between 0.5 and 1.5 over a 3-hour period.
        double level = 1 + 0.5 * Math.sin(2 * Math.PI * ts / (3 * HOUR_MS) + n);
        ByteBuffer buffer = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0x55).put((byte) 0xaa).put((byte) 0xca);
        // The layout assumes a 6-byte name, such as the 6-character ASCII names used here.
        buffer.put(name.getBytes());
        buffer.putLong(ts);
        // With level 1, the temperature is 26 C, stored as 26 × 128 = 3328, plus Gaussian noise of
        // σ 0.2 C.
        buffer.putShort((short) Math.round((24 + 2 * level + random.nextGaussian() * 0.2) * 128));
        buffer.put((byte) 34);
        buffer.putShort((short) -50);
        buffer.putShort((short) SAMPLE_COUNT);
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            // 160 samples at 1/1600 s cover 0.1 s. x runs at 50·(n+1) Hz, y at 100 Hz and z at
            // 25·(n+2) Hz.
            double t = i / 1600.0;
            buffer.putShort(toCounts(0.2 * level * Math.sin(2 * Math.PI * 50 * (n + 1) * t)));
            buffer.putShort(toCounts(0.15 * level * Math.sin(2 * Math.PI * 100 * t + n)));
            buffer.putShort(toCounts(0.1 * level * Math.sin(2 * Math.PI * 25 * (n + 2) * t)));
        }
        return buffer.array();
    }

    static short toCounts(double g) {
        // Adds σ 0.01 g noise and converts at 0.00098 g per count, so 0.2 g becomes about 204
        // counts.
        return (short) Math.round((g + random.nextGaussian() * 0.01) / 0.00098);
    }

    /**
     * Replies with JSON such as {"version":108}, or 109 after a completed OTA.
     */
    void handleProtocolCheck() {
        GW_TLV respTlv = new GW_TLV();
        respTlv.type = GW_TLV.CMD_TYPE.CMD_RSP_PROTOCOL_CHECK;
        final JSONObject object = new JSONObject();
        try {
            object.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        respTlv.payload = object.toString().getBytes();
        respTlv.setDataCompressHelper(dataCompressHelper);
        doWrite(respTlv.toBytes());
    }

    void handleSearchSensors() {
        GW_TLV respTlv = new GW_TLV();
        respTlv.type = GW_TLV.CMD_TYPE.CMD_RSP_SEARCH_SENSROS_RESULT;

        // 8 bytes per entry: the 6-byte name, then two fixed bytes.
        ByteBuffer buffer = ByteBuffer.allocate(notInstallList.size() * 8);
        for (String name : notInstallList) {
            buffer.put(name.getBytes());
            buffer.put((byte) 15);
            buffer.put((byte) 0x9f);
        }
        respTlv.payload = buffer.array();
        respTlv.setDataCompressHelper(dataCompressHelper);

        doWrite(respTlv.toBytes());
    }

    void handleSetInstallSensors(GW_TLV tlv) {
        byte[] data = tlv.payload;
        int sensorCount = 0;
        if (data != null) {
            // The payload is read as consecutive 6-byte names; trailing bytes short of a full name
            // are ignored. A null payload installs nothing.
            sensorCount = data.length / 6;
        }
        // sensors taken off the gateway can be found by a search again
        for (String name : installList) {
            if (!notInstallList.contains(name)) notInstallList.add(name);
        }
        installList.clear();

        for (int i = 0; i < sensorCount; ++i) {
            byte[] sensorBytes = Arrays.copyOfRange(data, i * 6, i * 6 + 6);
            String name = StrUtil.toUTF8String(sensorBytes);
            installList.add(name);
            notInstallList.remove(name);
        }

        ByteBuffer buffer = ByteBuffer.allocate(installList.size() * 8);
        for (String name : installList) {
            buffer.put(name.getBytes());
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }

        // The request TLV object is reused for the reply, with the installed list in the same
        // 8-byte-per-entry form as handleGetInstallSensors.
        tlv.type = GW_TLV.CMD_TYPE.CMD_RSP_SET_INSTALLED_SENSORS;
        tlv.payload = buffer.array();
        tlv.setDataCompressHelper(dataCompressHelper);

        doWrite(tlv.toBytes());
    }

    void handleGetInstallSensors() {

        ByteBuffer buffer = ByteBuffer.allocate(installList.size() * 8);
        for (String name : installList) {
            buffer.put(name.getBytes());
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }

        GW_TLV tlv = new GW_TLV();
        tlv.type = GW_TLV.CMD_TYPE.CMD_RSP_GET_INSTALLED_SENSORS;
        tlv.payload = buffer.array();
        tlv.setDataCompressHelper(dataCompressHelper);
        doWrite(tlv.toBytes());
    }

    // one record a frame, each also kept as history; the frames go out together, in one write
    void handleGetUpdatedSensorsData() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String name : installList) {
            // All records in one poll get the current time. Each record is added to the history
            // before it is sent.
            byte[] record = produceRecord(name, System.currentTimeMillis());
            records.add(record);
            byte[] frame = frame(GW_TLV.CMD_TYPE.CMD_RSP_GET_UPDATED_SENSORS_DATA, record);
            frames.write(frame, 0, frame.length);
        }
        doWrite(frames.toByteArray());
    }

    /**
     * Writes to the connection that sent the most recent request. The stream is not closed,
     * because closing it would close the socket. Write failures are only logged.
     */
    void doWrite(byte[] bytes) {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getOutputStream failed:" + e.toString());
            return;
        }
        try {
            dos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
