/*
 * Tests DFUFile.open on raw resources. The bundled BT-40 firmware parses into one target with two
 * elements. A resource that is not DfuSe data, or resource id 0, raises an IOException.
 */
package com.epson.moverio.updatetool.dfu;

import static org.junit.Assert.assertEquals;

import com.epson.moverio.updatetool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DFUFileTest {

    @Test
    public void opensTheBundledFirmware() throws IOException {
        DFUFile file = new DFUFile();
        file.open(R.raw.data_40);
        assertEquals(1, file.targets.size());
        DFUTarget target = file.targets.get(0);
        assertEquals("Target", target.signature);
        assertEquals(0, target.alternateSetting);
        assertEquals(2, target.elements.size());
        assertEquals(0x08000000, target.elements.get(0).startAddress);
        // endAddress is exclusive: the start address plus the element's byte count.
        assertEquals(0x08000000 + target.elements.get(0).bytes.length, target.elements.get(0).endAddress);
    }

    @Test(expected = IOException.class)
    public void refusesAResourceThatIsNoDfuSeFile() throws IOException {
        // The resource exists, but its content is not in the DfuSe format.
        new DFUFile().open(R.mipmap.ic_info);
    }

    @Test(expected = IOException.class)
    public void refusesAMissingResource() throws IOException {
        // Id 0 names no resource at all.
        new DFUFile().open(0);
    }
}
