package ppt.cam.UI;

import java.util.Comparator;

import ppt.cam.Data.DevInfo;

/**
 * Orders devices with nulls last, status 1 before status 2, and otherwise by name.
 */
public final class TerminalGroupComparator implements Comparator<DevInfo>
{

    @Override
    public int compare(DevInfo object1, DevInfo object2)
    {
        int v = 0;
        if (object1 == null && object2 != null) {
            v = 1;
        }
        else if (object1 != null && object2 == null) {
            v = -1;
        }
        else if (object1 != null && object2 != null) {
            if (object1 != null && object2 != null) {
                // Status decides only the 1-versus-2 pair. For example, status 0 against status 1
                // falls through to the name comparison.
                if (object1.getStatus() == 1 && object2.getStatus() == 2) {
                    v = -1;
                }
                else if (object1.getStatus() == 2 && object2.getStatus() == 1) {
                    v = 1;
                }
                else {
                    v = object1.getName().compareTo(object2.getName());
                }
            }
        }
        return v;
    }

}
