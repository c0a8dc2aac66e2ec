// Stands in for the Lorvevel SDK's NV file reader (com.lorvevel.libfota, served by no registry), in its plainest form: the
// file is a run of entries, each a key and a value length (little-endian u16 each) and the value.
package com.lorvevel.libfota.nvr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NvrBinParser {
    private final String mPath;
    private List<NvrDescriptor> mList;

    public NvrBinParser(String path) {
        mPath = path;
    }

    /** Leaves the list null if the file can't be read. */
    public void startParse() {
        try {
            byte[] b = Files.readAllBytes(Paths.get(mPath));
            List<NvrDescriptor> list = new ArrayList<>();
            for (int i = 0; i + 4 <= b.length; ) {
                int key = (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8, len = (b[i + 2] & 0xFF) | (b[i + 3] & 0xFF) << 8;
                byte[] value = new byte[Math.min(len, b.length - i - 4)];
                System.arraycopy(b, i + 4, value, 0, value.length);
                list.add(new NvrDescriptor(key, value));
                i += 4 + len;
            }
            mList = list;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<NvrDescriptor> getListNvrDescriptor() {
        return mList;
    }
}
