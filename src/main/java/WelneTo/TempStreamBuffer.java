/*
 * Byte buffer that one side appends to and another reads back, held either in memory or in a temp
 * file as chosen once by the constructor. Reads and writes keep separate positions, readPos and
 * written, over the same storage, so data can be read while more is appended, and every written
 * byte also updates a running checksum. The cached input and output streams wrap this object, and
 * reset returns it to empty, closing and deleting any temp file.
 */
package WelneTo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 临时流缓冲区
 */
class TempStreamBuffer implements ReadableBuffer, WritableBuffer {
    /**
     * 校验对象
     */
    private RunningChecksum checksum = new RunningChecksum();
    /**
     * 已写入计数
     */
    private long written = 0;
    /**
     * 读取位置
     */
    private long readPos = 0;
    /**
     * 缓冲区
     */
    private ArrayUtil memBuffer = null;
    /**
     * 随机访问文件
     */
    private RandomAccessFile randomFile = null;
    /**
     * 临时文件
     */
    private File tempFile = null;
    /**
     * 固定大小
     */
    private long fixedSize;
    /**
     * 临时目录
     */
    private File tempDir = null;
    /**
     * 是否使用临时文件
     */
    private boolean useTempFile = false;
    /**
     * 临时输入流
     */
    private BufferInputStream inputStream = null;
    /**
     * 临时输出流
     */
    private BufferOutputStream outputStream = null;

    /**
     * 构造函数
     *
     * @param temppath 临时路径
     */
    public TempStreamBuffer(String temppath) {
        // A non-empty path selects file mode, but the file itself is only created on first access
        // through getRandomFile.
        if (temppath != null && temppath.length() > 0) {
            tempDir = new File(temppath);
            useTempFile = true;
        } else {
            memBuffer = new ArrayUtil();
            useTempFile = false;
        }
    }

    /**
     * 获取临时文件, 需要时创建
     *
     * @return RandomAccessFile
     */
    public RandomAccessFile getRandomFile() {
        // In memory mode this returns null.
        if (useTempFile)
            if (randomFile == null)
                randomFile = openTempFile(tempDir);
        return randomFile;
    }

    /**
     * 在目录中创建临时文件
     *
     * @param dir 目录
     * @return RandomAccessFile
     */
    private RandomAccessFile openTempFile(File dir) throws EncryptionException {
        try {
            // The file name gets the given prefix and suffix around a unique part; only reset
            // deletes it.
            tempFile = File.createTempFile("sevenzTemp", "tmpfile", dir);
            return new RandomAccessFile(tempFile, "rw");
        } catch (IOException ex) {
            throw new EncryptionException(ex);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws EncryptionException {
        // Starting at -1 makes memory mode return the -1 end marker when nothing is left to read.
        long len = -1;

        if (useTempFile) {
            try {
                // The file pointer is shared with writes, so each read seeks to readPos first.
                getRandomFile().seek(readPos);
                len = getRandomFile().read(buffer, offset, length);
            } catch (IOException ex) {
                throw new EncryptionException(ex);
            }
        } else {
            // E.g. 10 bytes stored, readPos 7, length 5: remaining is 3, len is 3, bytes 7 to 9
            // are copied and readPos becomes 10; the next call finds 0 remaining and returns -1.
            long remaining = memBuffer.size() - readPos;
            if (remaining > 0) {
                len = Math.min(remaining, length);

                if (len > 0) {
                    byte[] temp = memBuffer.copyRange((int) readPos, (int) (readPos + len));

                    for (int i = 0; i < len; i++) {
                        buffer[offset + i] = temp[i];
                    }
                }
            }
        }

        if (len > 0)
            readPos += len;

        return (int) len;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        if (useTempFile) {
            try {
                // Writes always append at offset written, whatever readPos is.
                getRandomFile().seek(written);
                getRandomFile().write(buffer, offset, length);
            } catch (IOException ex) {
                throw new EncryptionException(ex);
            }
        } else {
            try {
                memBuffer.appendRange(buffer, offset, offset + length);
            } catch (Exception ex) {
                // Any failure to grow the memory buffer is reported as error 153, pointing to the
                // TempPath setting.
                throw new EncryptionException(153, "Out of memory, please set TempPath config.");
            }
        }
        // The count and checksum are updated only after the bytes are stored.
        written += length;
        checksum.update(buffer, offset, length);
    }

    /**
     * 读取一个字节
     *
     * @return int
     */
    int readByte() throws EncryptionException {
        int ret = -1;

        if (useTempFile) {
            try {
                getRandomFile().seek(readPos);
                ret = getRandomFile().read();
            } catch (IOException ex) {
                throw new EncryptionException(ex);
            }
        } else {
            if (readPos >= 0 && readPos < memBuffer.size())
                ret = memBuffer.byteAt((int) readPos) & 0xff;
            else
                ret = -1;
        }

        if (ret > -1) {
            readPos += 1;
        }

        return ret;
    }

    /**
     * write
     *
     * @param bt byte
     */
    void writeByte(int bt) throws EncryptionException {
        if (useTempFile) {
            try {
                getRandomFile().seek(written);
                getRandomFile().write(bt);
            } catch (IOException ex) {
                throw new EncryptionException(ex);
            }
        } else {
            memBuffer.append((byte) bt);
        }
        written += 1;
        checksum.update(bt);
    }

    @Override
    public long getWrittenCount() {
        return written;
    }

    /**
     * 重置, 关闭并删除临时文件
     */
    public void reset() throws EncryptionException {
        if (randomFile != null) {
            try {
                randomFile.close();
                randomFile = null;
                // The next access through getRandomFile creates a fresh temp file.
                tempFile.delete();
                tempFile = null;
            } catch (IOException ex) {
                throw new EncryptionException(ex);
            }
        }
        if (memBuffer != null) {
            memBuffer.clear();
        }
        // fixedSize is left as it was.
        readPos = 0;
        written = 0;
        checksum.reset();
    }

    /**
     * CRC-32 of the bytes written since the last reset
     */
    public long getChecksum() {
        return checksum.getValue();
    }

    @Override
    public long getLength() {
        // A positive fixed size overrides the written count; e.g. fixed size 100 with 40 bytes
        // written reports 100.
        if (fixedSize > 0)
            return fixedSize;
        return written;
    }

    /**
     *
     * @methodtype set
     */
    @Override
    public void setFixedSize(long fixedSize) {
        this.fixedSize = fixedSize;
    }

    /**
     *
     * @return byte[]
     */
    public byte[] getBuffer() throws EncryptionException {
        // The raw byte array exists only in memory mode.
        if (useTempFile)
            throw new EncryptionException("Not to support get buffer when it uses temp file.");

        return memBuffer.toArray();
    }

    @Override
    public InputStream getInputStream() {
        // Each stream is created once and cached, and both share this object's read and write
        // positions.
        if (inputStream == null)
            inputStream = new BufferInputStream(this);
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        if (outputStream == null)
            outputStream = new BufferOutputStream(this);
        return outputStream;
    }
}
