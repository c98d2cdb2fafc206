package ppt.cam.UI;

import java.util.Comparator;

import ppt.cam.Data.DevInfo;

/**
 * Orders devices with nulls last, status 1 first and status 2 last, and otherwise by name.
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
                // Status 0 (not known yet) sits between 1 and 2, so the order stays the same
                // whatever order the rows are compared in. Equal status falls through to the name.
                if (object1.getStatus() == 1 && object2.getStatus() != 1 || object1.getStatus() != 2 && object2.getStatus() == 2) {
                    v = -1;
                }
                else if (object2.getStatus() == 1 && object1.getStatus() != 1 || object2.getStatus() != 2 && object1.getStatus() == 2) {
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
