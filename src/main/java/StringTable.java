/*
 * Holds a fixed-size table of strings in parallel with short ids and int priorities. It is built
 * either from bytes or from caller arrays that get ids 1 to n. The byte form, as toBytes writes
 * it, is a count byte, then per entry a short id, a UTF string and an int priority. insert places
 * a string before the first entry of lower priority without changing the length, so the last entry
 * drops off.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StringTable {

    public StringTable(final byte[] data)
    {
        try {
            final DataInputStream _dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            readFrom(_dataInputStream, false);
            _dataInputStream.close();
        } catch(Exception e) {  }
    }

    public final void readFrom(final DataInputStream in, final boolean flag)
    {
        try {
            // readByte is signed, so counts above 127 come back negative. That throws on array
            // creation, and the catch leaves the arrays unset.
            final int _count = in.readByte();
            ids = new short[_count];
            strings = new String[_count];
            priorities = new int[_count];
            for(int i = 0; i < _count; ++i) {
                ids[i] = in.readShort();
                strings[i] = in.readUTF();
                priorities[i] = in.readInt();
            }
        } catch(Exception e) { }
    }

    public StringTable(final String[] strs, final int[] prios)
    {
        final int _count = strs.length;
        // The caller's arrays are kept, not copied, so later inserts change them too.
        strings = strs;
        priorities = prios;
        ids = new short[_count];
        for(int i = 0; i < _count; ++i) {
            ids[i] = (short)(i + 1);
        }
    }

    // Moves entries from index i to index j in all three arrays; the tail falls off.
    private final void shiftEntries(final int i, final int j) {
        final int _diff = Math.min(ids.length - i, ids.length - j);
        System.arraycopy(ids, i, ids, j, _diff);
        System.arraycopy(strings, i, strings, j, _diff);
        System.arraycopy(priorities, i, priorities, j, _diff);
    }

    public final int insert(final String s, final int priority) {
        return insertByPriority(s, priority);
    }
    /**
     * Equal priority does not displace, so a new string goes after ties. Example: priorities 50,
     * 30, 10 with ids 1, 2, 3, inserting 40. i is 1, the ids become 1, 3, 4, the shift moves entry
     * 1 to slot 2 and drops the 10, and slot 1 gets the saved id 2. That gives ids 1, 2, 3 and
     * priorities 50, 40, 30. Returns the slot, or the length when nothing is lower.
     */
    private int insertByPriority(final String str, final int priority) {
        for(int i = 0; i < strings.length; ++i) {
            if(priority <= priorities[i]) {
                continue;
            }
            final short id = ids[i];
            for(int m = i; m < strings.length; ++m) {
                ++ids[m];
            }
            shiftEntries(i , i + 1);
            ids[i] = id;
            strings[i] = str;
            priorities[i] = priority;
            return i;
        }
        return strings.length;
    }

    public final byte[] toBytes() {
        final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        final DataOutputStream _out = new DataOutputStream(_bytes);
        try {
            _out.writeByte(strings.length);
            for(int i = 0; i < strings.length; ++i) {
                _out.writeShort(ids[i]);
                _out.writeUTF(strings[i]);
                _out.writeInt(priorities[i]);
            }
            _out.close();
        } catch(Exception e) {  }
        return _bytes.toByteArray();
    }

    public String[] strings;
    public short[] ids;
    public int[] priorities;
}
