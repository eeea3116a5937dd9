import java.io.DataInputStream;

public final class DataFileLoader {
    /**
     * Only the first 26 bytes are read; one read call may also fill fewer.
     */
    private static byte[] data = new byte[26];

    public static final void load() {
        try {
            DataInputStream stream = Collision.openStream("ifeng.data");
            stream.read(data);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when opening or reading failed, parsing whatever the buffer then holds.
        parseRecords();
    }

    // Splits the data at '&' separators
    private static void parseRecords() {
        String record = "";

        for (int index = 0; index < data.length; ++index) {
            // Each byte becomes one char, so only single-byte text is kept intact.
            if (data[index] == '&') {
                // The finished record is dropped; nothing is stored or returned.
                record = "";
            } else {
                record = (new StringBuffer()).append(record).append(String.valueOf((char) data[index])).toString();
            }
        }

    }
}
