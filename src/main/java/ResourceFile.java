/*
 * Keeps one resource file in memory as a byte array and reads typed values from it at a cursor.
 * load records the name and size, drops any old bytes and reads the whole file. seek places the
 * cursor at an offset taken from LookupTable.values, and the read methods parse big-endian counts
 * and elements from there, moving the cursor forward. For any id, its bytes run from the table
 * entry at id up to the entry at id + 1. readImage reads the file again if unload has cleared it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ResourceFile
{
    private byte[] data = null;
    private String fileName;
    private int dataSize;
    private int position;
    /**
     * A load failure is thrown on to the caller.
     */
    final void load(String name, int size)
    {
        new StringBuffer().append("loading file: ").append(name).append(", ").append(size).toString();
        try
        {
            this.dataSize = size;
            // The old bytes are cleared so that ensureLoaded reads the new file instead of keeping
            // the previous data.
            this.data = null;
            unload();
            this.fileName = name;
            ensureLoaded();
        }
        catch (Exception e) { throw e; }
    }
    final void seek(int id)
    {
        this.position = LookupTable.values[id];
    }
    static int readUnsignedShort(byte[] b, int off)
    {
        // Big-endian: the bytes 0x01 then 0x02 give 258.
        return (b[(off + 1)] & 0xFF) | (b[off] & 0xFF) << 8 ;
    }
    final short[] readShortArray(int elementSize)
    {
    	//读取数组元素个数 
        int count = readUnsignedShort(this.data, this.position);
        this.position += 2;
        //从data的position位置开始读取
        short[] array = count > 0 ? new short[count] : null;
        if (elementSize == 1)
        {
        	//每个元素1B
            for (int i = 0; i < count; i++)
            {
            
                // One-byte elements are sign-extended, so 0xFF reads as -1; two-byte values above
                // 32767 also wrap negative in the cast to short.
                array[i] = ((short)this.data[this.position]);
                this.position += 1;
            }
        }
        else
        {
            for (int i = 0; i < count; i++)
            {
                array[i] = ((short)readUnsignedShort(this.data, this.position));
                this.position += 2;
            }
        }
        return array;
    }

    final byte[][] readByteMatrix(int mode)
    {
        // Reads the matrix with one-byte elements and narrows each back to a byte; a null matrix
        // or a null row becomes an empty array.
        short[][] mat = readShortMatrix(1);
        byte[][] array = new byte[mat == null ? 0 : mat.length][];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = new byte[mat[i] == null ? 0 : mat[i].length];
            for (int j = 0; j < array[i].length; j++)
            {
                array[i][j] = ((byte)mat[i][j]);
            }
        }
        return array;
    }
    
  //读取short[][]类型的数据，该二维数组有N行
    final short[][] readShortMatrix(int elementSize)
    {
    	 
        // The row count is one signed byte, so a value above 127 reads as negative and yields null
        // with no rows read.
        int count = this.data[this.position];
        this.position += 1;
        short[][] array = count > 0 ? new short[count][] : null;
        for (int i = 0; i < count; i++) 
        {
            array[i] = readShortArray(elementSize);
           
        }
        return array;
    }
    private void ensureLoaded()
    {
        DataInputStream in = null;
        try
        {
            if (this.data == null)
            {
            	//读取资源文件
                in = new DataInputStream(getClass().getResourceAsStream(this.fileName));
                this.data = readFully(this.dataSize, in);
                in.close();
            }
            GameUtil.collectGarbage();
            // The cursor is reset to 0 on every call, even when the data was already in memory.
            this.position = 0;
        }
        catch (Throwable t)
        {
            try { if (in != null) in.close(); } catch (IOException closing) { }
            // On failure the stream is closed and the original throwable is thrown on unchanged.
            throw ResourceFile.<RuntimeException>rethrow(t);
        }
    }
    final void unload()
    {
        this.data = null;
        GameUtil.collectGarbage();
    }
    
    // 从流中读取指定长度的数据
    private byte[] readFully(int size, InputStream stream)
    throws IOException
{
    byte[] buf = new byte[size];
    int read = 0;
    // Stops when size bytes are in or read returns -1; a short stream leaves the rest of buf as
    // zeros.
    for (int off = 0; (off < size) && (read >= 0); off += read)
    {
        read = stream.read(buf, off, size - off);
        
        
    }
    this.position += size;
    return buf;
}

    
    
    final byte[] readBytes(int id)
    {
        // The size is the gap to the next table entry; e.g. entries 100 and 160 copy 60 bytes from
        // offset 100. This method does not reload the data first.
        int size = LookupTable.values[(id + 1)] - LookupTable.values[id];
        int off = LookupTable.values[id];
        byte[] out = new byte[size];
        System.arraycopy(this.data, off, out, 0, out.length);
        return out;
    }
    final Image readImage(int id)
    {
        ensureLoaded();
        int size = LookupTable.values[(id + 1)] - LookupTable.values[id];
        int off = LookupTable.values[id];
        Image img = Image.createImage(this.data, off, size);
        // The cursor is left just past the image bytes.
        this.position = (off + size);
        return img;
    }

    // 不声明地重新抛出任意异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
