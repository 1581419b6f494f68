/*
 * STAND-IN, not the vendor's library. It replaces the serial-port API that the terminals' vendors
 * ship (a native library that can't run here) and the ID card reader module wired to the port.
 * It serves /dev/ttyHSL1 only, hears nothing at a baud rate other than 115200, and answers each
 * command frame in the second-generation ID card SAM frame format from the card laid on it with
 * setCard. On a real terminal the vendor's serial-port library takes its place.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Serves canned reader replies from memory: written bytes are buffered, and each time a whole
 * preamble-led command frame arrives, a reply frame built from the static card is appended to the
 * buffer that the input stream drains.
 */
public class SerialPort {
    private static final String READER_PATH = "/dev/ttyHSL1";
    private static final int READER_BAUDRATE = 115200;
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final int[] TEXT_FIELDS = {30, 2, 4, 16, 70, 36, 30, 16, 16};
    private static final int TEXT_LENGTH = 256;
    private static final int PHOTO_LENGTH = 1024;

    private static volatile String[] card;

    private final boolean hears;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private int answered;
    private boolean closed;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (SerialPort.this) {
                checkOpen();
                // When no reply is waiting this returns 0 at once, whereas an InputStream read is
                // specified to block until at least one byte is available unless len is 0.
                int n = Math.min(len, available());
                System.arraycopy(answers.toByteArray(), answered, b, off, n);
                answered += n;
                return n;
            }
        }

        @Override
        public int available() throws IOException {
            synchronized (SerialPort.this) {
                checkOpen();
                return answers.size() - answered;
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            synchronized (SerialPort.this) {
                checkOpen();
                if (hears) {
                    heard.write(b);
                    answerFrames();
                }
            }
        }
    };

    /**
     * The flags argument is ignored here, while the public library passes it to the native open
     * call; any device path but the one constant fails with IOException instead of being opened.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!READER_PATH.equals(device.getPath())) {
            throw new IOException("cannot open " + device);
        }
        hears = baudrate == READER_BAUDRATE;
    }

    /**
     * Lays a card with these text fields on the reader (name, sex, nation, birth date, address,
     * ID number, issuing authority, valid from, valid until); with no fields, takes it off.
     */
    public static void setCard(String... textFields) {
        card = textFields.length == 0 ? null : textFields.clone();
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public synchronized void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("port closed");
        }
    }

    /** Answers every whole command frame heard so far; bytes before a preamble are dropped. */
    private void answerFrames() throws IOException {
        byte[] bytes = heard.toByteArray();
        int start = indexOfPreamble(bytes);
        if (start < 0 || bytes.length < start + PREAMBLE.length + 2) {
            return;
        }
        int lengthAt = start + PREAMBLE.length;
        int length = ((bytes[lengthAt] & 0xFF) << 8) | (bytes[lengthAt + 1] & 0xFF);
        int end = lengthAt + 2 + length;
        if (bytes.length < end) {
            return;
        }
        heard.reset();
        heard.write(bytes, end, bytes.length - end);
        if (length < 3 || xor(bytes, lengthAt, end - 1) != bytes[end - 1]) {
            answer(0x10, new byte[0]);
        } else {
            command(bytes[lengthAt + 2], bytes[lengthAt + 3]);
        }
        answerFrames();
    }

    private void command(byte cmd, byte para) throws IOException {
        String[] fields = card;
        if (cmd == 0x20 && para == 0x01) {
            answer(fields != null ? 0x9F : 0x80, new byte[0]);
        } else if (cmd == 0x20 && para == 0x02) {
            answer(fields != null ? 0x90 : 0x81, new byte[0]);
        } else if (cmd == 0x30 && para == 0x01 && fields != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(new byte[]{TEXT_LENGTH >> 8, (byte) TEXT_LENGTH, PHOTO_LENGTH >> 8, (byte) PHOTO_LENGTH});
            byte[] text = new byte[TEXT_LENGTH];
            int at = 0;
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                // UCS-2 characters are two bytes: pad with spaces to the field's width, cut what is longer
                String padded = String.format("%-" + TEXT_FIELDS[i] / 2 + "s", i < fields.length ? fields[i] : "");
                byte[] field = Arrays.copyOf(padded.getBytes(StandardCharsets.UTF_16LE), TEXT_FIELDS[i]);
                System.arraycopy(field, 0, text, at, field.length);
                at += field.length;
            }
            data.write(text);
            data.write(new byte[PHOTO_LENGTH]);
            answer(0x90, data.toByteArray());
        } else if (cmd == 0x30 && para == 0x01) {
            answer(0x41, new byte[0]);
        } else {
            answer(0x21, new byte[0]);
        }
    }

    private void answer(int status, byte[] data) throws IOException {
        int length = 3 + data.length + 1;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{(byte) (length >> 8), (byte) length, 0, 0, (byte) status});
        frame.write(data);
        byte[] body = frame.toByteArray();
        answers.write(PREAMBLE);
        answers.write(body);
        answers.write(xor(body, 0, body.length));
    }

    private static int indexOfPreamble(byte[] bytes) {
        for (int i = 0; i + PREAMBLE.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + PREAMBLE.length), PREAMBLE)) {
                return i;
            }
        }
        return -1;
    }

    private static byte xor(byte[] bytes, int from, int to) {
        byte check = 0;
        for (int i = from; i < to; i++) {
            check ^= bytes[i];
        }
        return check;
    }
}
