package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.elvador.flirgwapp.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeStandaloneGateway {
    final int PORT = 27787;
    final String TAG = "FakeStandaloneGateway";
    private ServerSocket serverSocket;
    private Socket socket;
    static FakeStandaloneGateway gateway;

    List<String> installList = new ArrayList<>();
    List<String> notInstallList = new ArrayList<>();

    public static void run() {
        if (gateway != null) return;
        gateway = new FakeStandaloneGateway();
    }


    FakeStandaloneGateway() {
        installList.add("ABCDE0");
        notInstallList.add("ABCDE0");
        notInstallList.add("ABCDE1");
        notInstallList.add("ABCDE2");
        notInstallList.add("ABCDE3");

        HandlerThread thread = new HandlerThread("MyHandlerThread");
        thread.start();
        msgHandler = new Handler(thread.getLooper());

        Thread savePhotoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serverThreadLoop();
            }
        });
        savePhotoThread.start();
    }


    Handler msgHandler;

    void serverThreadLoop() {
        try {
            serverSocket = new ServerSocket(PORT);
            Log.e(TAG, "TCP server created, port:" + PORT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (!Thread.currentThread().isInterrupted()) {
            try {
                socket = serverSocket.accept();
                Thread savePhotoThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readSocketLoop();
                    }
                });
                savePhotoThread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void readSocketLoop() {
        final DataInputStream dis;
        try {
            dis = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getInputStream failed:" + e.toString());
            return;
        }
        byte[] tempRecvBuffer = new byte[8192];
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        while (true) {

            int recvLength = 0;
            try {
                recvLength = dis.read(tempRecvBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "e:" + e.toString());
                return;
            }
            if (recvLength <= 0) {
                break;
            }
            os.write(tempRecvBuffer, 0, recvLength);

            if (os.size() < 6) {
                Log.e(TAG, "receive too less bytes");
                continue;
            }

            // packet layout: 4-byte big-endian content length followed by the TLV content
            byte[] tempBytes = os.toByteArray();
            ByteBuffer lengthTmpBytes = ByteBuffer.wrap(tempBytes, 0, 4).order(ByteOrder.BIG_ENDIAN);
            int contentLength = lengthTmpBytes.getInt();


            if (tempBytes.length - 4 < contentLength) {
                Log.e(TAG, String.format("byte length < contentLength, continue read data, %d < %d", tempBytes.length - 4, contentLength));
                continue;
            }
            byte[] subBytes = Arrays.copyOfRange(tempBytes, 4, 4 + contentLength);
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
            }

            final GW_TLV tlv = GW_TLV.from(subBytes, null);
            if (tlv == null) {
                Log.e(TAG, "Parse tlv from buffer failed:" + Arrays.toString(subBytes));
                continue;
            }

            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    packetReceived(tlv);
                }
            });
        }

        Log.e(TAG, "socket close");

    }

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
        }
    }

    void handleProtocolCheck() {
        GW_TLV respTlv = new GW_TLV();
        respTlv.type = GW_TLV.CMD_TYPE.CMD_RSP_PROTOCOL_CHECK;
        final JSONObject obj = new JSONObject();
        try {
            obj.put("version", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        respTlv.payload = obj.toString().getBytes();
        doWrite(respTlv.toBytes());
    }

    void handleSearchSensors() {
        GW_TLV respTlv = new GW_TLV();
        respTlv.type = GW_TLV.CMD_TYPE.CMD_RSP_SEARCH_SENSROS_RESULT;

        ByteBuffer buffer = ByteBuffer.allocate(notInstallList.size() * 8);
        for (String name : notInstallList) {
            buffer.put(name.getBytes());
            buffer.put((byte) 15);
            buffer.put((byte) 0x9f);
        }
        byte[] bytes = buffer.array();
        respTlv.payload = bytes;

        doWrite(respTlv.toBytes());
    }

    void handleSetInstallSensors(GW_TLV tlv) {
        byte[] data = tlv.payload;
        int cnt = 0;
        if (data != null) {
            int sensorCount = data.length / 6;
            cnt = sensorCount;
        }
        installList.clear();

        for (int i = 0; i < cnt; ++i) {
            byte[] sensorBytes = Arrays.copyOfRange(data, i * 6, i * 6 + 6);
            String s = StrUtil.toUTF8String(sensorBytes);
            installList.add(s);
            notInstallList.remove(s);
        }

        ByteBuffer buffer = ByteBuffer.allocate(installList.size() * 8);
        for (String name : installList) {
            buffer.put(name.getBytes());
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        byte[] bytes = buffer.array();

        tlv.type = GW_TLV.CMD_TYPE.CMD_RSP_SET_INSTALLED_SENSORS;
        tlv.payload = bytes;

        doWrite(tlv.toBytes());
    }

    void handleGetInstallSensors() {

        ByteBuffer buffer = ByteBuffer.allocate(installList.size() * 8);
        for (String name : installList) {
            buffer.put(name.getBytes());
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        byte[] bytes = buffer.array();

        GW_TLV tlv = new GW_TLV();
        tlv.type = GW_TLV.CMD_TYPE.CMD_RSP_GET_INSTALLED_SENSORS;
        tlv.payload = bytes;
        doWrite(tlv.toBytes());
    }

    void handleGetUpdatedSensorsData() {
        ByteBuffer buffer = ByteBuffer.allocate(26 * installList.size());

        for (String name : installList) {
            buffer.put(name.getBytes());
            long nowMs = System.currentTimeMillis();

            ByteBuffer tempBuf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            tempBuf.putLong(nowMs);
            buffer.put(tempBuf.array());

            // send fake xyz/temp data
            buffer.put(toXYZ(0.002));
            buffer.put(toXYZ(0.004));
            buffer.put(toXYZ(-1.5));
            buffer.put(toTemp(23.5));
            buffer.put((byte) 1);

            buffer.put((byte) 0x55);
            buffer.put((byte) 0xaa);
            buffer.put((byte) 0xca);
        }
        byte[] bytes = buffer.array();
        GW_TLV tlv = new GW_TLV();
        tlv.type = GW_TLV.CMD_TYPE.CMD_RSP_GET_UPDATED_SENSORS_DATA;
        tlv.payload = bytes;
        doWrite(tlv.toBytes());
    }

    // 单位是g
    byte[] toXYZ(double val) {
        val = val * 32768 / 8;
        int tempInt = (int) val;

        byte xH = (byte) (tempInt);
        byte xL = (byte) (tempInt >> 8);
        return new byte[]{xH, xL};
    }

    // 单位是摄氏度
    byte[] toTemp(double val) {
        val = val * 21760.0 / 85.0;
        int tempInt = (int) val;
        byte xH = (byte) (tempInt);
        byte xL = (byte) (tempInt >> 8);
        return new byte[]{xH, xL};
    }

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
