// Stand-in for the unserved ChipCloud library (com.adroitandroid:chipcloud): told when the chip at
// an index is selected or deselected.
package com.adroitandroid.chipcloud;

public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
