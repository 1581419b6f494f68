/*
 * Drives a serial ID card reader. openIDCardSerialPort powers the reader for a board code and
 * opens the port. readSFZReturnData runs readCard on a new thread. closeIDCardSerialPort closes
 * the port and then cuts power. readCard sends the three COMMANDS through transceive, which frames
 * each one, waits for the framed answer and checks its XOR byte; the last answer goes to parse.
 * The port reference is the only state shared between the caller's thread and the worker. Every
 * result is posted through mHandler, so the listener runs on the constructor's Looper.
 */
package com.cw.idcardsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cw.serialportsdk.USBCombinationKeysManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import android_serialport_api.SerialPort;

/**
 * Powers the ID card reader per device model, opens its serial port and reads the card on a
 * worker thread in the second-generation ID card SAM frame format. Results reach the listener on
 * the Looper given to the constructor.
 */
public class AsyncParseSFZ {
    private static final String TAG = "AsyncParseSFZ";
    // U3/U8/U5 身份证模块 供电节点、串口与波特率
    private static String STM32_GPIO = "/sys/class/gpio_power/stm32power/enable";
    private static String IdCard_Serialport_Path = "/dev/ttyHSL1";
    private static final int IdCard_Baudrate = 115200;
    /**
     * The single ASCII digit written to the power node: UP switches the reader on and DOWN
     * switches it off.
     */
    private static final byte[] UP = {0x31};
    private static final byte[] DOWN = {0x30};

    /**
     * Every frame, in either direction, starts with these five bytes; transceive rejects an answer
     * whose first five bytes differ.
     */
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    // 找卡 20 01 (应答 00 00 9F), 选卡 20 02 与读文字照片 30 01 (应答 00 00 90)
    private static final byte[][] COMMANDS = {{0x20, 0x01}, {0x20, 0x02}, {0x30, 0x01}};
    /**
     * status() packs all three status bytes into one int, so an answer matches only when its first
     * two status bytes are zero; for example 00 00 9F gives 0x9F.
     */
    private static final int[] EXPECTED = {0x9F, 0x90, 0x90};
    private static final String[] FAILURES = {"找卡失败", "选卡失败", "读卡失败"};
    /**
     * One budget covers a whole answer, header and body together, counted from just after the
     * command is written.
     */
    private static final long TIMEOUT_MS = 2000;
    // 文字信息各字段的字节长度(共220): 姓名 性别 民族 出生 住址 身份证号 签发机关 有效期起 有效期止
    private static final int[] TEXT_FIELDS = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    // 无消息的失败码: 串口未打开、应答超时、帧或校验错误、读写异常
    public static final int ERROR_NOT_OPEN = -1;
    public static final int ERROR_TIMEOUT = -2;
    public static final int ERROR_FRAME = -3;
    public static final int ERROR_IO = -4;

    private final Handler mHandler;
    /**
     * It is volatile because readCard reads it on the worker thread while open and close set it on
     * the caller's thread.
     */
    private volatile SerialPort mSerialPort;
    /**
     * Every posted result calls this on mHandler's Looper, so it must be set before
     * readSFZReturnData.
     */
    private OnReadSFZListener mListener;

    public interface OnReadSFZListener {
        void onReadSuccess(Object obj);

        void onReadFail(int error, String message);
    }

    /**
     * The card's text fields, trimmed of their padding, and the photo as the reader sends it.
     */
    public static class People {
        public String name;
        public String sex;
        public String nation;
        public String birthday;
        public String address;
        public String idNumber;
        public String department;
        public String startDate;
        public String endDate;
        public byte[] photo;
    }

    public AsyncParseSFZ(Looper looper, Context context) {
        mHandler = new Handler(looper);
    }

    public void setOnReadSFZListener(OnReadSFZListener listener) {
        mListener = listener;
    }

    /**
     * Powers the reader for the model, then opens its serial port. Throws when the port can't be
     * opened.
     */
    public void openIDCardSerialPort(int deviceModel) {
        // Power is switched before the port is opened.
        powerReader(deviceModel, true);
        try {
            mSerialPort = new SerialPort(new File(IdCard_Serialport_Path), IdCard_Baudrate, 0);
        } catch (IOException e) {
            // The failure surfaces as an unchecked exception with the IOException as its cause,
            // and mSerialPort keeps its previous value.
            throw new IllegalStateException("open " + IdCard_Serialport_Path + " failed", e);
        }
    }

    /**
     * Closes the serial port, then powers the reader off.
     */
    public void closeIDCardSerialPort(int deviceModel) {
        // The field is cleared before the port is closed, so a read started after this point fails
        // with ERROR_NOT_OPEN. A second close finds null and only switches the power off again.
        SerialPort port = mSerialPort;
        mSerialPort = null;
        if (port != null) {
            port.close();
        }
        powerReader(deviceModel, false);
    }

    /**
     * Models 11, 12 and 14 switch the reader on the STM32 node; model 15 through the combination
     * keys hub's SFZ flag; other models switch nothing.
     */
    private void powerReader(int deviceModel, boolean on) {
        // These are the board codes cw.getDeviceModel returns; codes 13 and 0 fall through here
        // and switch nothing.
        if (deviceModel == 11 || deviceModel == 12 || deviceModel == 14) {
            setGpio(STM32_GPIO, on ? UP : DOWN);
        } else if (deviceModel == 15) {
            // USBSwitchTest shows the hub's closeUSB powering down only after both this flag and
            // the fingerprint flag are off, so the flag has to change before openUSB or closeUSB
            // is called.
            USBCombinationKeysManager.getInstance().setOpenSFZ(on);
            if (on) {
                USBCombinationKeysManager.getInstance().openUSB();
            } else {
                USBCombinationKeysManager.getInstance().closeUSB();
            }
        }
    }

    /**
     * Finds, selects and reads the card on a worker thread.
     */
    public void readSFZReturnData() {
        // Each call starts its own thread, and two overlapping reads would share one port, so wait
        // for a result before calling again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readCard();
            }
        }, TAG).start();
    }

    private void readCard() {
        // The local copy keeps the whole read on one port object even if closeIDCardSerialPort
        // clears the field in the meantime.
        SerialPort port = mSerialPort;
        if (port == null) {
            postFail(ERROR_NOT_OPEN, null);
            return;
        }
        try {
            // After the loop this holds the answer to the read command, which is the one parse
            // needs.
            byte[] answer = null;
            for (int i = 0; i < COMMANDS.length; i++) {
                answer = transceive(port, COMMANDS[i]);
                // On a mismatch the packed status itself becomes the error code, which is never
                // negative and so never collides with the ERROR_ codes. With no card, for example,
                // the find step gives 0x80 together with the first FAILURES message.
                if (status(answer) != EXPECTED[i]) {
                    postFail(status(answer), FAILURES[i]);
                    return;
                }
            }
            final People people = parse(answer);
            if (people == null) {
                postFail(ERROR_FRAME, null);
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onReadSuccess(people);
                }
            });
        } catch (FrameException e) {
            Log.e(TAG, "readCard: " + e.getMessage());
            postFail(e.code, null);
        } catch (IOException e) {
            Log.e(TAG, "readCard: " + e.toString());
            // This also covers an interrupted wait, which readFully turns into an
            // InterruptedIOException.
            postFail(ERROR_IO, null);
        }
    }

    /**
     * Failures are posted rather than called directly, so they reach the listener on the same
     * Looper as successes.
     */
    private void postFail(final int error, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onReadFail(error, message);
            }
        });
    }

    /**
     * Sends one command frame and returns the answer from its length bytes up to its check byte.
     */
    private byte[] transceive(SerialPort port, byte[] command) throws IOException {
        // The frame is the preamble, two big-endian length bytes counting the command plus the
        // check byte, the command, and the XOR of everything after the preamble. For 20 01 this
        // gives AA AA AA 96 69 00 03 20 01 22, since 00^03^20^01 = 22.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(PREAMBLE);
        frame.write(0);
        frame.write(command.length + 1);
        frame.write(command);
        frame.write(xor(frame.toByteArray(), PREAMBLE.length, frame.size()));
        InputStream in = port.getInputStream();
        // Waiting bytes, such as a late answer to an earlier command, are dropped so that the next
        // bytes read belong to this command.
        while (in.available() > 0) {
            in.skip(in.available());
        }
        OutputStream out = port.getOutputStream();
        out.write(frame.toByteArray());
        out.flush();

        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        byte[] head = readFully(in, PREAMBLE.length + 2, deadline);
        if (!Arrays.equals(Arrays.copyOf(head, PREAMBLE.length), PREAMBLE)) {
            throw new FrameException(ERROR_FRAME, "bad preamble");
        }
        // This is the big-endian count of the bytes that follow: three status bytes, the data, and
        // the check byte.
        int length = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
        // Below 4 there is no room for the three status bytes plus the check byte that status()
        // and the XOR check index.
        if (length < 4) {
            throw new FrameException(ERROR_FRAME, "bad length " + length);
        }
        // The two length bytes stay at the front so that the status sits at indexes 2 to 4 and the
        // data starts at 5, as status() and parse expect; the XOR covers them too.
        byte[] answer = new byte[2 + length];
        answer[0] = head[5];
        answer[1] = head[6];
        System.arraycopy(readFully(in, length, deadline), 0, answer, 2, length);
        // The check byte must equal the XOR of the length bytes through the last data byte; for
        // example, for 00 04 00 00 9F it must be 9B.
        if (xor(answer, 0, answer.length - 1) != answer[answer.length - 1]) {
            throw new FrameException(ERROR_FRAME, "bad check byte");
        }
        return answer;
    }

    /**
     * It polls available() every 10 ms instead of blocking, so the deadline shared by both reads
     * of one answer can end the wait. A short read keeps its bytes and loops for the rest.
     */
    private static byte[] readFully(InputStream in, int count, long deadline) throws IOException {
        byte[] buffer = new byte[count];
        int got = 0;
        while (got < count) {
            if (in.available() > 0) {
                int n = in.read(buffer, got, count - got);
                if (n < 0) {
                    throw new IOException("end of stream");
                }
                got += n;
            } else if (System.currentTimeMillis() >= deadline) {
                throw new FrameException(ERROR_TIMEOUT, "no answer in time");
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // readCard reports this as ERROR_IO.
                    throw new InterruptedIOException();
                }
            }
        }
        return buffer;
    }

    /**
     * XOR of bytes from index from up to, but not including, index to; an empty range gives 0.
     */
    private static byte xor(byte[] bytes, int from, int to) {
        byte check = 0;
        for (int i = from; i < to; i++) {
            check ^= bytes[i];
        }
        return check;
    }

    /**
     * Packs answer[2..4] big-endian; for example 00 00 90 gives 0x90 and 00 00 80 gives 0x80.
     * transceive guarantees at least six bytes, so these indexes exist.
     */
    private static int status(byte[] answer) {
        return ((answer[2] & 0xFF) << 16) | ((answer[3] & 0xFF) << 8) | (answer[4] & 0xFF);
    }

    /**
     * The read answer's data: text length, photo length, the UCS-2 text, the photo.
     */
    private static People parse(byte[] answer) {
        // end is the index of the check byte, so the data runs from 9 up to end. Bytes 5 to 8 hold
        // the text and photo lengths, which don't all exist when end is below 9.
        int end = answer.length - 1;
        if (end < 9) {
            return null;
        }
        int textLength = ((answer[5] & 0xFF) << 8) | (answer[6] & 0xFF);
        int photoLength = ((answer[7] & 0xFF) << 8) | (answer[8] & 0xFF);
        // The text must hold at least the 220 bytes TEXT_FIELDS reads, and the two lengths must
        // fill the data exactly up to the check byte. For example, text 256 and photo 1024 need
        // end 1289, an answer of 1290 bytes; text beyond 220 bytes is skipped.
        if (textLength < 220 || 9 + textLength + photoLength != end) {
            return null;
        }
        String[] fields = new String[TEXT_FIELDS.length];
        // at walks the text from index 9, with the name at 9 to 38, sex at 39 to 40, and so on.
        // UTF-16LE uses two bytes per character, so the 30-byte name holds 15; padding NULs become
        // spaces and trim drops them from the ends.
        for (int i = 0, at = 9; i < TEXT_FIELDS.length; at += TEXT_FIELDS[i++]) {
            fields[i] = new String(answer, at, TEXT_FIELDS[i], StandardCharsets.UTF_16LE).replace('\0', ' ').trim();
        }
        People people = new People();
        people.name = fields[0];
        people.sex = fields[1];
        people.nation = fields[2];
        people.birthday = fields[3];
        people.address = fields[4];
        people.idNumber = fields[5];
        people.department = fields[6];
        people.startDate = fields[7];
        people.endDate = fields[8];
        // The photo is everything after the whole text, up to but not including the check byte.
        people.photo = Arrays.copyOfRange(answer, 9 + textLength, end);
        return people;
    }

    private void setGpio(String gpio, byte[] value) {
        // Errors are only logged, so openIDCardSerialPort still goes on to open the port when the
        // node is missing.
        try (FileOutputStream fw = new FileOutputStream(gpio)) {
            fw.write(value);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "setGpio FileNotFoundException " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "setGpio IOException " + e.toString());
        }
    }

    /**
     * Carries an ERROR_ code through transceive's IOException signature to readCard.
     */
    private static class FrameException extends IOException {
        final int code;

        FrameException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
